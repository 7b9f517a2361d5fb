package fensator.library.session;

import android.database.Cursor;
import android.os.Bundle;

import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.SliceQueries;
import fensator.library.fragments.StructureInfosFragment;
import fensator.library.views.SliceImageView;

import java.util.ArrayList;

/**
 * Creates {@link Bundle} argument objects
 */
public class ModuleBundles {

    /**
     * Creates bundle arguments for a module
     *
     * @param moduleId module id
     * @param moduleCode module code
     * @return a bundle
     */
    public static Bundle moduleArgs(int moduleId, String moduleCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("module_id", moduleId);
        bundle.putString("module_code", moduleCode);
        return bundle;
    }

    /**
     * Creates bundle arguments for a module and a series
     *
     * @param moduleId module id
     * @param moduleCode module code
     * @param seriesId series id
     * @return a bundle
     */
    public static Bundle moduleSeriesArgs(int moduleId, String moduleCode, Integer seriesId) {
        Bundle bundle = new Bundle();
        bundle.putInt("module_id", moduleId);
        bundle.putString("module_code", moduleCode);
        // series_id is omitted rather than stored as a sentinel, so readers must check containsKey
        // before reading it.
        if(seriesId != null)
            bundle.putInt("series_id", seriesId);
        return bundle;
    }

    /**
     * Creates bundle arguments for a slice view
     *
     * @param moduleId module id
     * @param moduleCode module code
     * @param seriesId series id
     * @param sliceIndex slice index
     * @param minSlice minimum slice index
     * @param maxSlice maximum slice index
     * @param contrastCode selected contrast
     * @param orientation view mode orientation
     * @return a bundle
     */
    public static Bundle sliceArgs(
        int moduleId,
        String moduleCode,
        Integer seriesId,
        int sliceIndex,
        int minSlice,
        int maxSlice,
        String contrastCode,
        SliceImageView.ORIENTATION orientation) {

        Bundle bundle = new Bundle();
        bundle.putInt("module_id", moduleId);
        bundle.putString("module_code", moduleCode);

        if(seriesId != null)
            bundle.putInt("series_id", seriesId);

        bundle.putInt("slice_index", sliceIndex);

        bundle.putInt("start_index", minSlice);
        bundle.putInt("end_index", maxSlice);

        bundle.putString("selected_contrast", contrastCode);
        // The orientation is stored as its enum ordinal, so reordering the ORIENTATION constants
        // changes how existing bundles are read back.
        if(orientation != null)
            bundle.putInt("slice_orientation", orientation.ordinal());
        return bundle;
    }

    /**
     * Creates bundle arguments for a slice view, with the slice range of the module read from the database
     *
     * @param moduleId module id
     * @param moduleCode module code
     * @return a bundle
     */
    public static Bundle sliceRangeArgs(
            int moduleId,
            String moduleCode) {

        int minSlice, maxSlice;
        Cursor cursor = SliceQueries.moduleStartEnd(FensaTorApplication.getDatabase(), moduleId);
        // Only the first row is read and the result of moveToNext is not checked, so the module
        // must have a row in the slices query.
        cursor.moveToNext();
        minSlice = cursor.getInt(cursor.getColumnIndex("start_index"));
        maxSlice = cursor.getInt(cursor.getColumnIndex("end_index"));
        cursor.close();

        // Opens on slice 1 and sets no series, contrast or orientation keys.
        return sliceArgs(moduleId, moduleCode, null,
            1, minSlice, maxSlice, null, null);
    }

    /**
     * Creates bundle arguments for a filtered slice view
     *
     * @param moduleId module id
     * @param moduleCode module code
     * @param seriesId series id
     * @param sliceIndex slice index
     * @param sliceIndexes filtered slice indexes
     * @param structureId structure id
     * @param structureName structure name
     * @param contrastCode selected contrast
     * @param fullSearch full search flag
     * @param backgroundColor (optional) background color
     * @param orientation view mode orientation
     * @return a bundle
     */
    public static Bundle searchArgs(
        int moduleId,
        String moduleCode,
        Integer seriesId,
        int sliceIndex,
        int sliceIndexes[],
        int structureId,
        String structureName,
        String contrastCode,
        boolean fullSearch,
        String backgroundColor,
        SliceImageView.ORIENTATION orientation) {

        Bundle bundle = new Bundle();
        bundle.putInt("module_id", moduleId);
        bundle.putString("module_code", moduleCode);

        if(seriesId != null)
            bundle.putInt("series_id", seriesId);

        bundle.putInt("slice_index", sliceIndex);

        bundle.putIntArray("filtered_indexes", sliceIndexes);
        bundle.putInt("filtered_structure_id", structureId);
        bundle.putString("filtered_structure_name", structureName);

        bundle.putString("selected_contrast", contrastCode);
        bundle.putBoolean("full_search", fullSearch);
        // background_color is present only when a colour is given.
        if(backgroundColor != null)
            bundle.putString("background_color", backgroundColor);
        if(orientation != null)
            bundle.putInt("slice_orientation", orientation.ordinal());
        return bundle;
    }

    /**
     * Creates bundle arguments for search results in a hierarchy
     *
     * @param moduleId module id
     * @param structureId structure id
     * @param nodes all the hierarchy nodes for the result
     * @param startIndex the index of the returned result in the hierarchy
     * @return a bundle
     */
    public static Bundle searchHierarchyArgs(Integer moduleId, int structureId, java.util.ArrayList<StructureInfosFragment.HierarchyElement> nodes, int startIndex) {
        Bundle bundle = new Bundle();
        // Unlike the other builders, module_id is optional here.
        if(moduleId != null)
            bundle.putInt("module_id", moduleId);
        bundle.putInt("filtered_structure_id", structureId);
        // The position is stored only with the node list, so a bundle without search_hierarchy has
        // no position either.
        if(nodes != null) {
            bundle.putParcelableArrayList("search_hierarchy", nodes);
            bundle.putInt("search_hierarchy_position", startIndex);
        }
        return bundle;
    }
}
