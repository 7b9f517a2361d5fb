/*
 * Drives the image viewer's popups on a phone-sized screen. Each test reaches the viewer through
 * OlderScreens.viewer, opens a popup by its label or icon, picks a row, and checks what the viewer
 * then shows, mostly by counting the pins that OlderScreens.pins finds over the image. Every test
 * runs on a freshly prepared device with its own StandInServer, started before and stopped after
 * it, so no popup choice carries from one test to the next. The helpers openSeries and toggle hold
 * the two popup steps that need more than a text click.
 */
package net.ixrivan.fensator.ui;

import android.content.Context;
import android.view.View;
import android.view.WindowManagerGlobal;

import fensator.library.Screens;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImgRadioPopupsTest {

    /**
     * The application context resolves the app's own string resources, so popup labels are looked
     * up as the app shows them rather than typed in.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void installedDevice() throws Exception {
        // Runs before every test, so each one starts from a cleared app instance and a new server.
        server = OlderScreens.prepareDevice();
    }

    @After
    public void stopServer() {
        // Stopped after each test so that the next prepareDevice can start its own.
        server.stop();
    }

    @Test
    public void theStructuresPopupListsTheCategoriesAndOneTurnedOffHidesItsPinsAndStaysOff() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        Screens.click(context.getString(R.string.structures));
        assertTrue(Screens.visibleTexts().containsAll(List.of(context.getString(R.string.activeall), "Bones", "Ligaments", "Muscles", "Vessels")));
        toggle("Bones");
        // A touch outside closes the popup.
        viewer.popupMenu.dismiss();
        // Lets the viewer run for up to a second after the popup closes, so that the count
        // reflects the choice.
        Screens.run(viewer, 1000, null);
        // With Bones off, two pins remain on this first slice.
        assertEquals(2, OlderScreens.pins(viewer).size());

        // The series opened again reads the categories' states from their store.
        ImgRadioActivity again = openSeries(viewer, "Sagittal");
        // The new activity shows the same 2 pins, so Bones stays off after the viewer that turned
        // it off is gone.
        assertEquals(2, OlderScreens.pins(again).size());
    }

    @Test
    public void aCategorysSubcategoriesPopupTurnsOffOnlyThePinsOfTheSubcategory() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        // The right-arrow button steps to the next slice; the series test shows it going from 1/5
        // to 2/5.
        viewer.findViewById(R.id.fleche_droite).performClick();
        Screens.run(viewer, 1000, null);
        // Nine pins show on this second slice before any subcategory is turned off.
        assertEquals(9, OlderScreens.pins(viewer).size());
        Screens.click(context.getString(R.string.structures));
        Screens.click("Ligaments");
        assertTrue(Screens.visibleTexts().containsAll(List.of("Cruciate ligaments", "Menisci", "Patellar ligament")));
        // The subcategory list takes the place of the categories, so Bones is no longer shown.
        assertFalse(Screens.visibleTexts().contains("Bones"));
        toggle("Cruciate ligaments");
        viewer.popupMenu.dismiss();
        Screens.run(viewer, 1000, null);
        // Nine down to seven: two fewer pins once the single subcategory is turned off.
        assertEquals(7, OlderScreens.pins(viewer).size());
    }

    @Test
    public void theSeriesPopupListsTheModulesSeriesAndOneOpensOnItsFirstSlice() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        viewer.findViewById(R.id.fleche_droite).performClick();
        Screens.run(viewer, 500, null);
        // The counter reads current slice over slice count, so one step from the first of five
        // slices gives 2/5.
        assertTrue(Screens.visibleTexts().contains("2/5"));
        ImgRadioActivity axial = openSeries(viewer, "Axial");
        // The Axial series lives in another bundle, knee_mri_2, which the app now reports as its
        // current one.
        assertEquals("knee_mri_2", IxrivanApp.getInstance().getBundleName());
        // The new series starts again at its first slice, not at the second slice the previous
        // viewer was on.
        assertTrue(Screens.visibleTexts().contains("1/5"));
        assertEquals(5, OlderScreens.pins(axial).size());
    }

    /**
     * Robolectric's legacy graphics mode does not decode real pixel data, so the pixel comparisons
     * below need native mode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theContrastPopupListsTheBundlesContrastsAndOneShowsTheSliceFromItsFolder() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        // The folder of the first series' bundle on the device, where the splash install unpacked
        // its slices.
        String bundle = IxrivanApp.getInstance().getStorageDir() + ".ixrivan/knee_mri_1.bundle/";
        // Before any contrast is picked, the viewer shows the slice file at the bundle's top
        // level.
        assertEquals(OlderScreens.pixel(bundle + "knee_mri_1-images-0001.jpg"), OlderScreens.shownPixel(viewer));
        viewer.findViewById(R.id.icone_contrast).performClick();
        assertTrue(Screens.visibleTexts().containsAll(List.of("T1", "T2", "Proton density")));
        Screens.click("T2");
        Screens.run(viewer, 1000, null);
        // Picking a contrast closes the popup, so its other rows are gone.
        assertFalse(Screens.visibleTexts().contains("Proton density"));
        assertEquals(OlderScreens.pixel(bundle + "contraste_t2/knee_mri_1-images-0001.jpg"), OlderScreens.shownPixel(viewer));
        // Checking that the default file differs too shows the image really changed, because equal
        // sample points in both files would let the previous check pass anyway.
        assertNotEquals(OlderScreens.pixel(bundle + "knee_mri_1-images-0001.jpg"), OlderScreens.shownPixel(viewer));
        assertEquals(4, OlderScreens.pins(viewer).size());
    }

    @Test
    public void theLanguagePopupListsTheSevenLanguagesAndOneNamesThePinsInIt() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        Screens.click(context.getString(R.string.language));
        assertTrue(Screens.visibleTexts().containsAll(List.of("Latin", "English", "French", "Spanish", "Portuguese", "Japanese", "Russian")));
        Screens.click("French");
        // Picking a language closes the popup.
        assertFalse(Screens.visibleTexts().contains("Russian"));
        OlderScreens.pins(viewer).get(0).performClick();
        // Clicking a pin shows its name in the chosen language.
        assertTrue(Screens.visibleTexts().contains("Fémur"));
        // Without names in Spanish, the Latin ones.
        Screens.click(context.getString(R.string.language));
        Screens.click("Spanish");
        OlderScreens.pins(viewer).get(2).performClick();
        // The third pin's name appears in Latin.
        assertTrue(Screens.visibleTexts().contains("Musculus quadriceps femoris"));
    }

    /** Picks the series in the viewer's series popup; the viewer opened on it. */
    private static ImgRadioActivity openSeries(ImgRadioActivity viewer, String name) throws InterruptedException {
        viewer.findViewById(R.id.serieButton).performClick();
        // The series row shows the name, a line break and the app's ImageCount text for 5 images.
        // The click needs that whole text, so this only finds series of five slices.
        Screens.click(name + "\n" + viewer.getString(R.string.ImageCount, 5));
        // Waits up to 5 s for the current activity to stop being the viewer, and takes that new
        // activity as the opened series.
        ImgRadioActivity opened = (ImgRadioActivity) Screens.run(viewer, 5000, a -> a != viewer);
        // Allows a further second for the new viewer's labels, as OlderScreens.loaded does.
        Screens.run(opened, 1000, null);
        return opened;
    }

    /** Clicks the on/off box of the structures popup's row that shows the name. */
    private static void toggle(String name) {
        ArrayList<View> found = new ArrayList<>();
        // The popup has its own window outside the activity's view tree, so the root of every
        // window is searched.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // findViewsWithText matches text that contains the name, ignoring case, so a longer
            // label holding the name matches as well.
            root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        }
        ((View) found.get(0).getParent()).findViewById(R.id.checkboxReglagle).performClick();
    }
}
