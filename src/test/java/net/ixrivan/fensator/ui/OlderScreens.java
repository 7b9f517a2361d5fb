/*
 * Holds the shared path that the older screens' tests take into the app. prepareDevice clears the
 * app instance and starts a StandInServer. start launches the splash and waits for the catalogue
 * or for a given message. home, series, viewer and tabletViewer each build on the step before,
 * waiting with Screens.run for the next activity. The other helpers read what the viewer shows:
 * its pins, a sample pixel of its slice and its legend rows. Callers must stop the returned server
 * themselves.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensator.library.Screens;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** The steps the older screens' tests share: a device with space, the server stand-in, and the host's starts. */
final class OlderScreens {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private OlderScreens() {
    }

    /** A fresh process on a device with space, pointed at a new server stand-in (to stop after the test). */
    static StandInServer prepareDevice() throws IOException {
        IxrivanApp.clearInstance();
        return Screens.startServer();
    }

    /** The host starts the splash, which installs what is missing and opens the catalogue, or stops where the text shows. */
    static Activity start(String until) throws InterruptedException {
        // setup() takes the splash through create, start and resume, so its install work begins at
        // once.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)).setup().get();
        // Waits up to 60 s. Reaching HomeActivity ends the wait, and so does the until text
        // becoming visible; a caller that passes null expects the catalogue.
        return Screens.run(splash, 60000, a -> a instanceof HomeActivity || Screens.visibleTexts().contains(until));
    }

    /** The catalogue, with its delayed start work done. */
    static HomeActivity home() throws InterruptedException {
        Activity home = start(null);
        // Runs the main looper's work that falls due in the next 500 ms, which covers the
        // catalogue's delayed start work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A start that stopped on a message instead of the catalogue fails here with
        // ClassCastException.
        return (HomeActivity) home;
    }

    /** On a phone, the catalogue's row of the module opens its series. */
    static SerieMobileActivity series(String module) throws InterruptedException {
        HomeActivity home = home();
        Screens.click(module);
        // Waits up to 5 s for the series list that the module's row opens.
        return (SerieMobileActivity) Screens.run(home, 5000, a -> a instanceof SerieMobileActivity);
    }

    /** On a phone, the module's series (from 0) opened from its series list, its labels loaded. */
    static ImgRadioActivity viewer(String module, int series) throws InterruptedException {
        SerieMobileActivity list = series(module);
        LinearLayout rows = list.findViewById(R.id.serie_LinearLayout);
        // Series rows are every other child, so series n is child 2n: series 0 is child 0 and
        // series 1 is child 2.
        rows.getChildAt(2 * series).performClick();
        return loaded(Screens.run(list, 5000, a -> a instanceof ImgRadioActivity));
    }

    /** On a tablet, the catalogue's grid cell of the module opens the viewer on its first series, its labels loaded. */
    static ImgRadioActivity tabletViewer(String module) throws InterruptedException {
        HomeActivity home = home();
        clickCell(home, module);
        // The same 5 s wait as the phone path, but going from the catalogue straight to the
        // viewer.
        return loaded(Screens.run(home, 5000, a -> a instanceof ImgRadioActivity));
    }

    /** The viewer once its slice's labels, loaded in the background, are on it. */
    private static ImgRadioActivity loaded(Activity viewer) throws InterruptedException {
        // No end condition is given: the viewer simply runs for up to a second so that the labels
        // loaded in the background arrive.
        return (ImgRadioActivity) Screens.run(viewer, 1000, null);
    }

    /** Clicks the tablet catalogue's grid cell of the module. */
    static void clickCell(HomeActivity home, String module) {
        LinearLayout grids = home.findViewById(R.id.linearLayoutGridView);
        for (int i = 0; i < grids.getChildCount(); i++) {
            if (grids.getChildAt(i) instanceof GridView) {
                GridView grid = (GridView) grids.getChildAt(i);
                for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                    // The adapter's items are the cell views themselves, each a RelativeLayout
                    // whose second child holds the title.
                    View cell = (View) grid.getAdapter().getItem(j);
                    if (module.contentEquals(((TextView) ((RelativeLayout) cell).getChildAt(1)).getText())) {
                        // Clicks only the first cell whose title equals the module exactly, then
                        // stops.
                        grid.performItemClick(cell, j, 0);
                        return;
                    }
                }
            }
        }
        // Reached when no grid in the layout holds the module.
        throw new AssertionError("No cell " + module);
    }

    /** The pins the viewer put over the image (its first child). */
    static List<View> pins(ImgRadioActivity viewer) {
        RelativeLayout image = viewer.findViewById(R.id.imageRelativeLayout);
        List<View> pins = new ArrayList<>();
        // Starts at 1 to skip the image at child 0, and counts only ImageView children as pins.
        for (int i = 1; i < image.getChildCount(); i++) {
            if (image.getChildAt(i) instanceof ImageView) pins.add(image.getChildAt(i));
        }
        return pins;
    }

    /** A point of the slice's picture that no label layer covers. */
    private static int pixel(Bitmap slice) {
        // Samples at half the width and a fifth of the height; a 512 by 512 slice gives the point
        // (256, 102).
        return slice.getPixel(slice.getWidth() / 2, slice.getHeight() / 5);
    }

    /** The slice file's point that no label layer covers. */
    static int pixel(String file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // A file that BitmapFactory cannot decode yields null, and the sample then throws
            // NullPointerException.
            return pixel(BitmapFactory.decodeStream(in));
        }
    }

    /** The same point of the slice the viewer shows. */
    static int shownPixel(ImgRadioActivity viewer) {
        // Uses the same sample point on the shown bitmap, so it matches pixel(file) only when the
        // viewer shows the file's bitmap at its own size.
        return pixel(((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageRadio)).getDrawable()).getBitmap());
    }

    /** How many rows of the landscape legend show the text. */
    static int legendRows(ImgRadioActivity viewer, String text) {
        ArrayList<View> rows = new ArrayList<>();
        // Counts views within the legend layout whose text contains the given text, ignoring case.
        viewer.findViewById(R.id.legendeRelativeLayout).findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        return rows.size();
    }
}
