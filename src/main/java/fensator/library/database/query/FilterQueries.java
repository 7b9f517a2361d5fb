/*
 * Reads and updates the filter table for one module. It gives raw cursors for filters and child
 * filters with translated names and icon names, builds Filter lists from them sorted by
 * sort_order, counts active filters per layer, and sets the active flag by category or restores it
 * from default_active. Values always go in as bound parameters. A method that returns a Cursor
 * leaves closing it to the caller.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterQueries {
    public static Cursor filtersQuery(DatabaseGateway gateway, int languageId, int moduleId) {
        // The translation is an inner join, so a filter with no name in the requested language is
        // skipped. The icon is a LEFT JOIN and can be null. Both top-level and child filters of
        // the module are returned.
        String qry = "SELECT f._id,t.value as name,f.sort_order,f.active,f.layer,f.parent_id,i.name AS icon FROM filter f,translation t " + "LEFT JOIN icon i ON (i._id = f.icon_id) " + "WHERE f.module_id = ? AND f.name_id = t.ixrivan_key AND t.lang_id = ?";
        String[] params = new String[]{String.valueOf(moduleId), String.valueOf(languageId)};
        return gateway.query(qry, params);
    }

    /**
     * Same columns as filtersQuery except parent_id, limited to the direct children of one filter.
     */
    public static Cursor childFiltersQuery(DatabaseGateway gateway, int languageId, int parentId) {
        String qry = "SELECT f._id,t.value as name,f.sort_order,f.active,f.layer,i.name AS icon FROM filter f,translation t " + "LEFT JOIN icon i ON (i._id = f.icon_id) " + "WHERE f.parent_id = ? AND f.name_id = t.ixrivan_key AND t.lang_id = ?";
        String[] params = new String[]{String.valueOf(parentId), String.valueOf(languageId)};
        return gateway.query(qry, params);
    }

    /**
     * Fills both caller-owned collections after clearing them. The first gets the ids of the
     * module's active filters. The second maps each layer name to the number of active filters
     * that list it.
     */
    public static void loadLayerCounts(DatabaseGateway gateway, int moduleId, java.util.Set<Integer> activeFilterIds, Map<String, Integer> layerCounts) {
        activeFilterIds.clear();
        layerCounts.clear();
        String qry = "SELECT _id,layer FROM filter WHERE module_id = ? AND active = 1";
        String[] params = new String[]{String.valueOf(moduleId)};
        Cursor cur = gateway.query(qry, params);
        final int filter_id_index = cur.getColumnIndex("_id");
        final int layer_index = cur.getColumnIndex("layer");
        while (cur.moveToNext()) {
            int filterId = cur.getInt(filter_id_index);
            activeFilterIds.add(filterId);
            if (!cur.isNull(layer_index)) {
                String layers = cur.getString(layer_index);
                // The layer column holds comma-separated names with no trimming. For example,
                // active filters with "a,b" and "b" give a=1 and b=2, while "a, b" would count "
                // b" as a separate name.
                for (String layer : layers.split(",")) {
                    Integer count = layerCounts.get(layer);
                    // A missing count, or a negative one, restarts at 1.
                    layerCounts.put(layer, count == null || count < 0 ? 1 : count + 1);
                }
            }
        }
        cur.close();
    }

    /**
     * Returns the category of every active filter in the module, in cursor order. Null categories
     * are skipped and duplicates are kept.
     */
    public static List<String> activeCategories(DatabaseGateway gateway, int moduleId) {
        String qry = "SELECT category FROM filter WHERE module_id = ? AND active = 1";
        String[] params = new String[]{String.valueOf(moduleId)};
        Cursor cur = gateway.query(qry, params);
        List<String> categories = new ArrayList<>();
        final int category_index = cur.getColumnIndex("category");
        while (cur.moveToNext()) {
            if (!cur.isNull(category_index)) {
                categories.add(cur.getString(category_index));
            }
        }
        cur.close();
        return categories;
    }

    public static void setActiveCategories(DatabaseGateway gateway, int moduleId, List<String> selectedCategories) {
        final String MODULE_ID = String.valueOf(moduleId);
        StringBuilder catParams = new StringBuilder();
        boolean addSep = false;
        // The array has one slot per category plus one for the module id, in the same order as the
        // placeholders. For ["x","y"] and module 5 the clause becomes IN (?,?) with parameters x,
        // y, 5.
        String[] selectedParams = new String[selectedCategories.size() + 1];
        int argc = 0;
        for (String cat : selectedCategories) {
            if (addSep) {
                catParams.append(",?");
            } else {
                addSep = true;
                catParams.append("?");
            }
            selectedParams[argc++] = cat;
        }
        selectedParams[argc++] = MODULE_ID;
        // Each filter of the module becomes active exactly when its category is in the list. With
        // an empty list the clause is IN (), which SQLite treats as false, so every filter of the
        // module is deactivated.
        String qry = "UPDATE filter SET active = CASE WHEN category IN (" + catParams.toString() + ") THEN 1 ELSE 0 END WHERE module_id = ?";
        Cursor cur = gateway.query(qry, selectedParams);
        // Run the query. It wont do anything unless we move to the first element, so do this "dummy" move.
        cur.moveToNext();
        cur.close();
    }

    /**
     * COUNT always returns one row, so a single step before getInt(0) is enough, and the result is
     * 0 when nothing matches.
     */
    public static int countInactiveFilters(DatabaseGateway gateway, int moduleId) {
        String qry = "SELECT COUNT(_id) FROM filter WHERE module_id = ? AND active = 0";
        String[] params = new String[]{String.valueOf(moduleId)};
        Cursor cur = gateway.query(qry, params);
        cur.moveToNext();
        int ret = cur.getInt(0);
        cur.close();
        return ret;
    }

    public static int countInactiveChildFilters(DatabaseGateway gateway, int parentId) {
        String qry = "SELECT COUNT(_id) FROM filter WHERE parent_id = ? AND active = 0";
        String[] params = new String[]{String.valueOf(parentId)};
        Cursor cur = gateway.query(qry, params);
        cur.moveToNext();
        int ret = cur.getInt(0);
        cur.close();
        return ret;
    }

    /**
     * Sets each filter of the module back to its default_active value.
     */
    public static void resetFilterActive(DatabaseGateway gateway, int moduleId) {
        String qry = "UPDATE filter SET active = default_active WHERE module_id = ?";
        String[] params = new String[]{String.valueOf(moduleId)};
        Cursor cur = gateway.query(qry, params);
        // As in setActiveCategories, the UPDATE takes effect only once the cursor is stepped.
        cur.moveToNext();
        cur.close();
    }

    /**
     * Returns only top-level filters, those with a null parent_id. Child rows are used only to
     * flag their parents.
     */
    public static List<Filter> loadFilters(DatabaseGateway gateway, int languageId, int moduleId) {
        List<Filter> filters = new ArrayList<Filter>();
        Set<Integer> selectedParentIdSet = new HashSet<>();
        Cursor cur = filtersQuery(gateway, languageId, moduleId);
        final int filter_id_index = cur.getColumnIndex("_id");
        final int filter_name_index = cur.getColumnIndex("name");
        final int sort_order_index = cur.getColumnIndex("sort_order");
        final int active_index = cur.getColumnIndex("active");
        final int layer_index = cur.getColumnIndex("layer");
        final int parent_id_index = cur.getColumnIndex("parent_id");
        final int icon_index = cur.getColumnIndex("icon");
        while (cur.moveToNext()) {
            int filterId = cur.getInt(filter_id_index);
            String filterName = cur.getString(filter_name_index);
            int sortOrder = cur.getInt(sort_order_index);
            // Only the value 1 counts as active. Any other value counts as inactive.
            boolean active = 1 == cur.getInt(active_index);
            String layer = null;
            if (!cur.isNull(layer_index)) {
                layer = cur.getString(layer_index);
            }
            Integer parentId = null;
            if (!cur.isNull(parent_id_index)) {
                parentId = cur.getInt(parent_id_index);
            }

            String ixrivanCode = cur.getString(icon_index);
            if (parentId == null) {
                filters.add(new Filter(filterId, filterName, sortOrder, active, layer, null, ixrivanCode, false));
            } else {
                // Records that this parent has at least one child row in the module.
                selectedParentIdSet.add(parentId);
            }
        }

        cur.close();

        // Sorts by ascending sortOrder. Collections.sort is stable, so ties keep their cursor
        // order.
        Collections.sort(filters, new Comparator<Filter>() {
            @Override
            public int compare(Filter lhs, Filter rhs) {
                return lhs.sortOrder - rhs.sortOrder;
            }
        });
        for (Filter filter : filters) {
            // A filter is marked selected when some filter in the query names it as parent. For
            // example, if filter 3 has child 8, filter 3 gets selected = true and child 8 is not
            // in the list.
            filter.selected = selectedParentIdSet.contains(filter.id);
        }

        return filters;
    }

    /**
     * Every child carries parentFilterId as its parent and starts with selected false. The list is
     * sorted the same way as in loadFilters.
     */
    public static List<Filter> loadChildFilters(DatabaseGateway gateway, int languageId, final int parentFilterId) {
        List<Filter> filters = new ArrayList<Filter>();
        Cursor cur = childFiltersQuery(gateway, languageId, parentFilterId);
        final int filter_id_index = cur.getColumnIndex("_id");
        final int filter_name_index = cur.getColumnIndex("name");
        final int sort_order_index = cur.getColumnIndex("sort_order");
        final int active_index = cur.getColumnIndex("active");
        final int layer_index = cur.getColumnIndex("layer");
        final int icon_index = cur.getColumnIndex("icon");
        while (cur.moveToNext()) {
            int filterId = cur.getInt(filter_id_index);
            String filterName = cur.getString(filter_name_index);
            int sortOrder = cur.getInt(sort_order_index);
            boolean active = 1 == cur.getInt(active_index);
            String layer = null;
            if (!cur.isNull(layer_index)) {
                layer = cur.getString(layer_index);
            }

            String iconCode = cur.getString(icon_index);
            filters.add(new Filter(filterId, filterName, sortOrder, active, layer, parentFilterId, iconCode, false));
        }

        cur.close();

        Collections.sort(filters, new Comparator<Filter>() {
            @Override
            public int compare(Filter lhs, Filter rhs) {
                return lhs.sortOrder - rhs.sortOrder;
            }
        });
        return filters;
    }

    /**
     * A mutable holder for one filter row. parentId is null for top-level filters. The loaders
     * write selected: loadFilters sets it from child rows, and loadChildFilters always leaves it
     * false.
     */
    public static class Filter {
        public int id;
        public String name;
        public int sortOrder;
        public boolean active;
        public String layer;
        public Integer parentId;
        public String icon;
        public boolean selected;

        public Filter(int id, String name, int sortOrder, boolean active, String layer, Integer parentId, String icon, boolean selected) {

            this.id = id;
            this.name = name;
            this.sortOrder = sortOrder;
            this.active = active;
            this.layer = layer;
            this.parentId = parentId;
            this.icon = icon;
            this.selected = selected;
        }
    }
}
