/*
 * Robolectric tests that drive the series list, the slice viewer, its settings, search, gallery
 * and help screens through their views and menus, then read the results from the views and from
 * the IxrivanApp singleton. That singleton holds the bundle name, categories, selected indices and
 * zoom level. Each test starts from a device prepared by OlderScreens.prepareDevice in the @Before
 * method and stops the returned server in the @After method. Settings tests change a value, finish
 * the settings screen, then start a new settings screen and a new viewer, so a passing check means
 * the value was stored rather than kept in a live view.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import fensator.library.Screens;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.ui.model.Serie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImgRadioActivityTest {

    /**
     * Application context, used only to resolve string resources and to build the intents that
     * start screens directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void installedDevice() throws Exception {
        // Kept in a field so the @After method can stop the same server this test prepared.
        server = OlderScreens.prepareDevice();
    }

    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so no server outlives its test.
        server.stop();
    }

    @Test
    public void theSeriesListShowsTheModulesSeriesAndASeriesOpensTheViewerOnIt() throws Exception {
        SerieMobileActivity list = OlderScreens.series("Knee MRI");
        assertEquals("Knee MRI", ((TextView) list.findViewById(R.id.titleBarText)).getText().toString());
        LinearLayout rows = list.findViewById(R.id.serie_LinearLayout);
        // The Knee MRI module is expected to list three rows.
        assertEquals(3, rows.getChildCount());
        // Clicking the third row (index 2) is what later sets the bundle name to knee_mri_2.
        rows.getChildAt(2).performClick();
        // The predicate makes Screens.run hand back the viewer started by the click, allowing up
        // to 5000 ms.
        ImgRadioActivity viewer = (ImgRadioActivity) Screens.run(list, 5000, a -> a instanceof ImgRadioActivity);
        assertEquals("knee_mri_2", IxrivanApp.getInstance().getBundleName());
        assertEquals("Knee MRI", ((TextView) viewer.findViewById(R.id.titleBarText)).getText().toString());
    }

    @Test
    public void aSeriesWithoutAnIconInTheAssetsShowsNoneInTheSeriesListRatherThanTheIconBeforeIt() throws Exception {
        OlderScreens.series("Knee MRI");
        Serie[] series = IxrivanApp.getInstance().getCategories();
        // Replaces the second series with a copy that differs only in its third constructor
        // argument, "serie9", for which the assertions below expect no image.
        IxrivanApp.getInstance().setCategories(new Serie[] { series[0], new Serie(series[1].getId(), series[1].getName(),
            "serie9", series[1].getImageCount(), series[1].getBundleName()) });
        // A new list screen is started so that it builds its rows from the replaced categories.
        LinearLayout rows = Screens.start(new Intent(context, SerieMobileActivity.class)).findViewById(R.id.serie_LinearLayout);
        assertNotNull(((ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getDrawable());
        // Row 0 keeps its drawable while row 2 gets none, so a missing image is left empty instead
        // of reusing the image of the row before it.
        assertNull(((ImageView) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).getDrawable());
    }

    @Test
    public void theViewerShowsTheSliceWithItsPinsWhoseNamesShowForAFreeModuleAndTheArrowsPage() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        // "1/5" is the numbering of the first of the series' five slices.
        assertTrue(Screens.visibleTexts().contains("1/5"));
        List<View> pins = OlderScreens.pins(viewer);
        // The first slice of this free module carries four pins, and tapping the first one shows
        // its name.
        assertEquals(4, pins.size());
        pins.get(0).performClick();
        assertTrue(Screens.visibleTexts().contains("Femur"));

        viewer.findViewById(R.id.fleche_droite).performClick();
        // A null predicate only gives the viewer time to finish paging before the numbering is
        // read.
        Screens.run(viewer, 1000, null);
        assertTrue(Screens.visibleTexts().contains("2/5"));
        viewer.findViewById(R.id.fleche_gauche).performClick();
        // Two left taps from 2/5 still end at 1/5, so paging stops at the first slice instead of
        // wrapping to the last.
        viewer.findViewById(R.id.fleche_gauche).performClick();
        Screens.run(viewer, 500, null);
        assertTrue(Screens.visibleTexts().contains("1/5"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theSettingsLabelDisplayAndCategoriesPersistAndTheViewerFollowsThem() throws Exception {
        ImgRadioActivity viewer = OlderScreens.tabletViewer("Knee MRI");
        int shown = OlderScreens.pins(viewer).size();
        shadowOf(viewer).clickMenuItem(R.id.reglages);
        Activity settings = Screens.run(viewer, 3000, a -> a instanceof ReglagesActivity);
        Screens.click(context.getString(R.string.popup));
        // Picks the second entry (index 1) of the label display dialog; the reopened settings must
        // then show R.string.toast as the current type.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((CheckBox) settings.findViewById(R.id.checkboxCategoriesActiveAll)).performClick();
        // Finishing without further steps means anything seen later must have been saved when the
        // value was chosen.
        settings.finish();

        Activity again = Screens.start(new Intent(context, ReglagesActivity.class));
        assertEquals(context.getString(R.string.toast), ((TextView) again.findViewById(R.id.currentTypeLabel)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.checkboxCategoriesActiveAll)).isChecked());
        // A new viewer instance reads the settings from scratch instead of reusing the first
        // viewer's state.
        ImgRadioActivity next = (ImgRadioActivity) Screens.start(new Intent(context, ImgRadioActivity.class));
        Screens.run(next, 500, null);
        assertEquals(4, shown);
        assertEquals(0, OlderScreens.pins(next).size());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theSettingsLabelLanguagePersistsAndTheViewerNamesThePinsInIt() throws Exception {
        ImgRadioActivity viewer = OlderScreens.tabletViewer("Knee MRI");
        shadowOf(viewer).clickMenuItem(R.id.reglages);
        Activity settings = Screens.run(viewer, 3000, a -> a instanceof ReglagesActivity);
        ArrayList<View> row = new ArrayList<>();
        // The language row is found through its label text, and its parent is clicked because the
        // label alone is not the clickable row.
        settings.getWindow().getDecorView().findViewsWithText(row, context.getString(R.string.language), View.FIND_VIEWS_WITH_TEXT);
        ((View) row.get(0).getParent()).performClick();
        Screens.click(context.getString(R.string.francais));
        settings.finish();

        Activity again = Screens.start(new Intent(context, ReglagesActivity.class));
        ArrayList<View> vessels = new ArrayList<>();
        // Exactly one view reading "Vaisseaux" shows that the category names are now listed in
        // French.
        again.getWindow().getDecorView().findViewsWithText(vessels, "Vaisseaux", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, vessels.size());
        ImgRadioActivity next = (ImgRadioActivity) Screens.start(new Intent(context, ImgRadioActivity.class));
        Screens.run(next, 500, null);
        OlderScreens.pins(next).get(0).performClick();
        // The first pin now names itself "Fémur" where it showed "Femur" before.
        assertTrue(Screens.visibleTexts().contains("Fémur"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSettingsContrastAndASubcategoryOffPersistAndTheViewerFollowsThem() throws Exception {
        ImgRadioActivity viewer = OlderScreens.tabletViewer("Knee MRI");
        viewer.findViewById(R.id.fleche_droite).performClick();
        Screens.run(viewer, 500, null);
        // The second slice carries nine pins before any subcategory is turned off.
        assertEquals(9, OlderScreens.pins(viewer).size());
        shadowOf(viewer).clickMenuItem(R.id.reglages);
        Activity settings = Screens.run(viewer, 3000, a -> a instanceof ReglagesActivity);
        Screens.click(context.getString(R.string.contrasts));
        // The contrast dialog's second entry (index 1) is the one the reopened settings title must
        // read as "T2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.click("Ligaments");
        // Opens the Ligaments subcategory dialog and turns off only Cruciate ligaments, leaving
        // Menisci on.
        subcategoryBox("Cruciate ligaments").performClick();
        settings.finish();

        Activity again = Screens.start(new Intent(context, ReglagesActivity.class));
        assertEquals("T2", ((TextView) again.findViewById(R.id.currentTitle)).getText().toString());
        Screens.cell(again, "Ligaments").performClick();
        assertFalse(subcategoryBox("Cruciate ligaments").isChecked());
        // Menisci stays ticked, so turning one subcategory off does not affect its siblings.
        assertTrue(subcategoryBox("Menisci").isChecked());
        ImgRadioActivity next = (ImgRadioActivity) Screens.start(new Intent(context, ImgRadioActivity.class));
        Screens.run(next, 500, null);
        String bundle = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/knee_mri_1.bundle/";
        // The new viewer, still at the second slice, must draw file 0002 from the contraste_t2
        // folder of the bundle.
        assertEquals(OlderScreens.pixel(bundle + "contraste_t2/knee_mri_1-images-0002.jpg"), OlderScreens.shownPixel(next));
        // Nine pins drop to seven, so the two pins removed belong to the Cruciate ligaments
        // subcategory.
        assertEquals(7, OlderScreens.pins(next).size());
    }

    @Test
    public void onAPhoneAnUnboughtModulesPinsSearchAndLandscapeLegendOfferItInsteadOfItsNames() throws Exception {
        // Head CT is the module these tests treat as not bought: its pins and search show the
        // not-available dialog.
        ImgRadioActivity viewer = OlderScreens.viewer("Head CT", 0);
        OlderScreens.pins(viewer).get(0).performClick();
        assertOffered();
        viewer.findViewById(R.id.searchButton).performClick();
        assertOffered();
        // The search panel must stay closed after the dialog.
        assertFalse(viewer.searchOpen);

        // Turned to landscape, each dot's legend row shows the not-available text in place of the name.
        RuntimeEnvironment.setQualifiers("+land");
        // The viewer is started again after the qualifier change so the landscape layout is
        // inflated.
        ImgRadioActivity turned = (ImgRadioActivity) Screens.start(new Intent(context, ImgRadioActivity.class));
        Screens.run(turned, 1000, null);
        // Each of the three legend rows shows the not-available text in place of a structure name.
        assertEquals(3, OlderScreens.legendRows(turned, context.getString(R.string.moduleNotAvailable)));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void onATabletTheMenusSearchOffersAnUnboughtModuleInstead() throws Exception {
        ImgRadioActivity viewer = OlderScreens.tabletViewer("Head CT");
        shadowOf(viewer).clickMenuItem(R.id.recherche);
        assertOffered();
        // No activity was started, so the search screen never opened behind the dialog.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theSearchOffersTheStructureNamesAndAPickedOneShowsItsImagesInTheViewer() throws Exception {
        ImgRadioActivity viewer = OlderScreens.tabletViewer("Knee MRI");
        shadowOf(viewer).clickMenuItem(R.id.recherche);
        // The search screen is used only once its adapter exists, which the predicate waits for up
        // to 3000 ms.
        SearchActivity search = (SearchActivity) Screens.run(viewer, 3000, a -> a instanceof SearchActivity && ((SearchActivity) a).adapter != null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(viewer);
        search.searchInput.setText("Fem");
        Screens.run(search, 500, null);
        // "Fem" is expected to match exactly two offers.
        assertEquals(2, search.searchInput.getAdapter().getCount());
        // The drop-down's list, holding the offers, as the field hands it to its listener.
        ListView offers = new ListView(search);
        offers.setAdapter(search.searchInput.getAdapter());
        // Picking position 0 chooses Femur and finishes the search screen.
        search.searchInput.getOnItemClickListener().onItemClick(offers, null, 0, 0);
        assertTrue(search.isFinishing());
        // The viewer under the search comes back, with the search's bar and its Close.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(viewer);
        Screens.run(viewer, 500, null);
        assertTrue(Screens.visibleTexts().containsAll(Arrays.asList(
            context.getString(R.string.currentSearch, "Femur"), context.getString(R.string.close_button))));
        int[] images = IxrivanApp.getInstance().getSelectedIndices();
        // Femur appears on five images, whose indices the app stores for the viewer.
        assertEquals(5, images.length);
        Screens.click(context.getString(R.string.close_button));
        assertEquals(View.GONE, viewer.filterSearchLayout.getVisibility());
        // After Close hides the filter bar, the zoom level is expected to equal the first of the
        // stored indices.
        assertEquals(images[0], IxrivanApp.getInstance().getZoomLevel());
    }

    @Test
    public void theGalleryShowsTheSlicesOfTheSeriesAndItsSeriesWithTheirIconsAndAPickedSliceOpens() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        Screens.click(context.getString(R.string.gallery));
        // The gallery is returned only once its grid view exists, so the adapter can be read.
        GalleryActivity gallery = (GalleryActivity) Screens.run(viewer, 3000, a -> a instanceof GalleryActivity && ((GalleryActivity) a).gridView != null);
        // The slice grid holds the series' five slices.
        assertEquals(5, gallery.gridView.getAdapter().getCount());
        gallery.onClickSeries(gallery.gridView);
        // Each series cell reads the series name, a line break, then R.string.ImageCount filled in
        // with 5.
        String axial = "Axial\n" + context.getString(R.string.ImageCount, 5);
        assertTrue(Screens.visibleTexts().contains(axial));
        gallery.gridView.performItemClick(null, 2, 0);
        assertTrue(gallery.isFinishing());
        // Picking grid position 2 finishes the gallery and sets the zoom level to 3.
        assertEquals(3, IxrivanApp.getInstance().getZoomLevel());
        Screens.click(axial);
        // Clicking the Axial series switches the bundle to knee_mri_2.
        assertEquals("knee_mri_2", IxrivanApp.getInstance().getBundleName());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theTabletMenuOpensTheHelpPage() throws Exception {
        ImgRadioActivity viewer = OlderScreens.tabletViewer("Knee MRI");
        shadowOf(viewer).clickMenuItem(R.id.aide);
        Screens.run(viewer, 1000, a -> a instanceof HelpActivity);
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.help_text)));
    }

    /** The module not available dialog shows; it is closed. */
    private void assertOffered() {
        // Idles the main looper so the dialog posted by the tap is showing before its text is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.moduleNotAvailable)));
        // Dismissed so the next step in the test starts with no dialog showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** The on/off box of the row that shows the name in the settings' subcategories dialog. */
    private static CheckBox subcategoryBox(String name) {
        ArrayList<View> row = new ArrayList<>();
        // Searches the latest dialog, the subcategories one, for views showing the name.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(row, name, View.FIND_VIEWS_WITH_TEXT);
        // The checkbox is taken as the third child (index 2) of the row that holds the name label.
        return (CheckBox) ((ViewGroup) row.get(0).getParent()).getChildAt(2);
    }
}
