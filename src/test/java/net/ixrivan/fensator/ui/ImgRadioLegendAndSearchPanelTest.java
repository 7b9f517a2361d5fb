/*
 * Tests of the viewer's landscape legend and of its search panel. In landscape, names appear as
 * legend rows beside the dots. A picked search name filters the viewer down to the images that
 * show it and pages among them, and closing the filter returns to the full series at the matching
 * slice. Each test prepares the device in @Before, opens the Knee MRI viewer on its first slice,
 * and checks visible texts, legend rows and the drawn image.
 */
package net.ixrivan.fensator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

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

import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImgRadioLegendAndSearchPanelTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void installedDevice() throws Exception {
        server = OlderScreens.prepareDevice();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void inLandscapeAPhoneShowsDotsAndALegendOfTheirNames() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        for (String name : Arrays.asList("Femur", "Tibia", "Gastrocnemius", "Quadriceps femoris")) {
            // Each of the first slice's four names must appear in exactly one legend row.
            assertEquals(name, 1, OlderScreens.legendRows(viewer, name));
        }
        // In landscape, the dots take no taps, since their names are already in the legend.
        assertFalse(OlderScreens.pins(viewer).get(0).hasOnClickListeners());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void inLandscapeASearchLeavesTheSearchedNameInTheLegendWithItsLineDrawnOverTheWholeImageArea() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        viewer.findViewById(R.id.searchButton).performClick();
        Screens.click("Patella");
        Screens.run(viewer, 1000, null);
        assertEquals(1, OlderScreens.legendRows(viewer, "Patella"));
        // After the search, Patella has its row and Femur, shown before, has none.
        assertEquals(0, OlderScreens.legendRows(viewer, "Femur"));
        ViewGroup legend = viewer.findViewById(R.id.legendeRelativeLayout);
        // The lines from the names to the dots are drawn for the whole image area, which the search filter leaves whole.
        ImageView lines = (ImageView) legend.getChildAt(legend.getChildCount() - 1);
        // Its drawable height equals the full legend height, which shows the lines are drawn over
        // the whole image area.
        assertEquals(legend.getHeight(), lines.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void thePanelFindsATypedNameAndPagesThroughTheImagesThatShowIt() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        viewer.findViewById(R.id.searchButton).performClick();
        // Opening the panel already lists structure names, this ligament among them.
        assertTrue(Screens.visibleTexts().contains("Ligamentum cruciatum anterius"));
        AutoCompleteTextView field = viewer.findViewById(R.id.autocompletion);
        field.setText("Patel");
        Screens.run(viewer, 500, null);
        // The drop-down's list, holding the offers, as the field hands it to its listener.
        ListView offers = new ListView(viewer);
        offers.setAdapter(field.getAdapter());
        // Picking position 0 of the offers for "Patel" chooses Patella.
        field.getOnItemClickListener().onItemClick(offers, null, 0, 0);
        Screens.run(viewer, 500, null);
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.currentSearch, "Patella")));
        // Patella appears on three images, so the filtered numbering starts at 1/3.
        assertTrue(Screens.visibleTexts().contains("1/3"));
        viewer.findViewById(R.id.fleche_droite).performClick();
        Screens.run(viewer, 500, null);
        assertTrue(Screens.visibleTexts().contains("2/3"));
    }

    @Test
    public void closingTheFilterOfAPickedNameGoesBackToTheSeriesAtTheImageShown() throws Exception {
        ImgRadioActivity viewer = OlderScreens.viewer("Knee MRI", 0);
        viewer.findViewById(R.id.searchButton).performClick();
        Screens.click("Patella");
        Screens.run(viewer, 500, null);
        viewer.findViewById(R.id.fleche_droite).performClick();
        Screens.run(viewer, 500, null);
        assertTrue(Screens.visibleTexts().contains("2/3"));

        Screens.click(context.getString(R.string.close_button));
        assertEquals(View.GONE, viewer.findViewById(R.id.filtreSearch).getVisibility());
        // The second of the three filtered images is slice 3 of 5, and closing the filter stays on
        // it.
        assertTrue(Screens.visibleTexts().contains("3/5"));
        // The stored indices are cleared, so the viewer no longer pages through the filtered
        // images.
        assertNull(IxrivanApp.getInstance().getSelectedIndices());

        // The structures menu closed reloads the labels over the slice shown, not over a pin's picture.
        Screens.click(context.getString(R.string.structures));
        // The popup is dismissed in code so that its closing triggers the reload.
        viewer.popupMenu.dismiss();
        Screens.run(viewer, 1000, null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageRadio)).getDrawable()).getBitmap();
        Bitmap slice = BitmapFactory.decodeFile(IxrivanApp.getInstance().getStorageDir() + ".ixrivan/knee_mri_1.bundle/knee_mri_1-images-0003.jpg");
        // Comparing sizes with file 0003, the third slice, checks that the reloaded picture is
        // that slice and not a pin's picture.
        assertEquals(slice.getWidth() + "x" + slice.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    /** The legend's rows that show the name. */
}
