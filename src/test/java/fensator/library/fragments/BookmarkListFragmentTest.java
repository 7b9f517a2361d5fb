/*
 * Drives the app through its screens against a StandInServer that is started before and stopped
 * after each test. The helpers advance the main looper while drawing the window off-screen, send
 * taps and raw touch events in window coordinates, and read bookmark titles from the grid.
 * Bookmarks are either saved through the viewer's dialog or written straight into the secondary
 * database. The tests then check the state a bookmark restores, deletion from selection mode, and
 * that a dragged order survives a fresh start.
 */
package fensator.library.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.activities.ModulesActivity;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.storage.tables.BookmarkTable;
import fensator.library.views.DynamicGridView;
import fensator.library.views.SliceImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarks from the app's start: saved from the viewer, listed on the modules screen, reopened,
 * deleted and reordered. A phone at mdpi: the slice images keep one size when they are decoded
 * again, as on a device, so the viewer keeps the zoom it restores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-mdpi")
public class BookmarkListFragmentTest {

    private StandInServer server;

    @Before
    public void prepareDevice() throws Exception {
        // A new server for every test, so no state carries over between tests.
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ModulesActivity startApp() throws InterruptedException {
        ModulesActivity modules = Screens.startApp();
        // Lets the first layouts finish before any test looks up cells by their text.
        frames(modules);
        return modules;
    }

    /** Draws the window for half a second, so that layouts, animations and images settle. */
    private static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty steps of 16 ms each, about one 60 Hz frame apiece, advance the clock 640 ms in
        // total; drawing after each step lets work that waits on a draw pass run.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /** Taps the text in the activity's own window. */
    private static void click(Activity activity, String text) {
        Screens.cell(activity, text).performClick();
        frames(activity);
    }

    /** The bookmark titles the list shows, in order. */
    private static List<String> titles(ModulesActivity modules) {
        List<String> titles = new ArrayList<>();
        // Throws a NullPointerException if the bookmark fragment is not attached under this tag.
        View list = modules.getSupportFragmentManager().findFragmentByTag("BOOKMARK_GRID_FRAGMENT_TAG").getView();
        ViewGroup grid = Screens.find(list, DynamicGridView.class, null);
        // Only children the grid has attached are read, so rows scrolled out of view would be
        // missing.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void touch(Activity activity, int action, long down, long time, float x, float y) {
        // Sent through the activity, so it reaches whichever view lies under x and y, just as a
        // real touch would.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Gives window coordinates, the same ones touch dispatches in.
        return new float[]{ at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f };
    }

    private static void toggleDrawer(Activity viewer) {
        ((Toolbar) viewer.findViewById(R.id.toolbar_action_bar)).getMenu().performIdentifierAction(R.id.right_drawer, 0);
        frames(viewer);
    }

    private static void insert(String... titles) throws Exception {
        for (String title : titles) {
            // Writes each row directly to storage, skipping the viewer; the rows differ only in
            // their titles.
            BookmarkTable.insertBookmark(FensaTorApplication.getSecondaryDatabase(), new BookmarkTable.Bookmark(
                null, title, 0, "knee_mri", 2, "contraste_", 0, 0, 448, 512, 0, 0, null, null));
        }
    }

    @Test
    public void aBookmarkKeepsTheViewAndTheListReopensItSo() throws Exception {
        ModulesActivity modules = startApp();
        Screens.click("Knee MRI");
        ViewerActivity viewer = (ViewerActivity) Screens.run(modules, 3000, a -> a instanceof ViewerActivity);
        frames(viewer);

        // Slice 3, zoomed in by a double tap, T2 weighting, turned right, muscles hidden.
        View next = viewer.findViewById(R.id.next_slice);
        // Two taps on next_slice; the reopened viewer is later expected on slice 3 of 10.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            // Sent to the button itself, so (1, 1) is in its own coordinates, inside its bounds.
            next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            next.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            frames(viewer);
        }
        SliceImageView slice = viewer.findViewById(R.id.slice_image_view);
        float[] c = centre(slice);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the image centre, the second starting 120 ms after the first, which
        // is well inside Android's default double-tap timeout.
        touch(viewer, MotionEvent.ACTION_DOWN, t, t, c[0], c[1]);
        touch(viewer, MotionEvent.ACTION_UP, t, t + 40, c[0], c[1]);
        touch(viewer, MotionEvent.ACTION_DOWN, t + 120, t + 120, c[0], c[1]);
        touch(viewer, MotionEvent.ACTION_UP, t + 120, t + 160, c[0], c[1]);
        frames(viewer);
        toggleDrawer(viewer);
        Screens.click("T2");
        Screens.click("⟳");
        Screens.click("Muscles");
        frames(viewer);
        // Copied so that later changes to the view cannot alter this snapshot of the zoom and pan.
        Matrix saved = new Matrix(slice.getImageMatrix());
        // mapRadius gives the matrix's scale factor; a zoom of 3, for example, maps 1 to 3, so
        // anything above 2 shows the double tap zoomed in.
        assertTrue(saved.mapRadius(1f) > 2f);

        // The dialog proposes the viewer's title.
        Screens.click(viewer.getString(R.string.drawer_bookmark));
        EditText title = null;
        // The dialog lives in its own window, so every window root is searched and the first match
        // is kept.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            title = (title != null) ? title : root.findViewById(R.id.bookmark_edit_title);
        }
        assertEquals("Midline - Patella", title.getText().toString());
        title.setText("My knee");
        Screens.click(viewer.getString(android.R.string.ok));

        // The user shows the muscles again and leaves the viewer.
        Screens.click("Muscles");
        viewer.finish();
        // Removing the finished viewer's window takes its views out of the list
        // WindowManagerGlobal reports.
        viewer.getWindowManager().removeViewImmediate(viewer.getWindow().getDecorView());

        click(modules, "Bookmarks");
        assertEquals(Arrays.asList("My knee"), titles(modules));
        assertNotNull(Screens.find(modules.getWindow().getDecorView(), TextView.class, "Knee MRI"));
        ImageView thumbnail = Screens.cell(modules, "My knee").findViewById(R.id.icon);
        // The thumbnail arrives later than the list, so the test waits until it has become a
        // bitmap.
        Screens.run(modules, 3000, a -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        click(modules, "My knee");
        ViewerActivity reopened = (ViewerActivity) Screens.run(modules, 3000, a -> a instanceof ViewerActivity);
        frames(reopened);
        assertEquals("3/10", ((TextView) reopened.findViewById(R.id.slice_index)).getText().toString().trim());
        assertEquals("Sagittal view - T2", reopened.getSupportActionBar().getSubtitle());
        SliceImageView reopenedSlice = reopened.findViewById(R.id.slice_image_view);
        assertEquals(SliceImageView.ORIENTATION.RIGHT, reopenedSlice.getCurrentOrientation());
        // One point is mapped through both the saved and the restored matrix, and the results must
        // agree within 2 px, which checks the pan. A scale of 3, for example, maps radius 100 to
        // 300, so the 1.5 tolerance allows 0.5 %.
        float[] before = { 224, 256, 0, 0 };
        // Cloned because mapPoints overwrites its array in place.
        float[] after = before.clone();
        saved.mapPoints(before);
        reopenedSlice.getImageMatrix().mapPoints(after);
        assertEquals(before[0], after[0], 2f);
        assertEquals(before[1], after[1], 2f);
        assertEquals(saved.mapRadius(100f), reopenedSlice.getImageMatrix().mapRadius(100f), 1.5f);
        toggleDrawer(reopened);
        View muscles = Screens.find(reopened.getWindow().getDecorView(), TextView.class, "Muscles");
        // The switch is found through the label's parent; it must be off because the bookmark was
        // saved with the muscles hidden.
        assertFalse(((SwitchCompat) ((View) muscles.getParent()).findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void selectionModeDeletesTheChosenBookmarksOnceConfirmed() throws Exception {
        ModulesActivity modules = startApp();
        insert("First", "Second", "Third");
        click(modules, "Bookmarks");

        // A long press starts the selection, a tap adds to it.
        float[] first = centre(Screens.cell(modules, "First"));
        long t = SystemClock.uptimeMillis();
        touch(modules, MotionEvent.ACTION_DOWN, t, t, first[0], first[1]);
        // Holding the press for 800 ms lets the long-press timeout, 500 ms by default, fire before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        touch(modules, MotionEvent.ACTION_UP, t, t + 800, first[0], first[1]);
        frames(modules);
        float[] third = centre(Screens.cell(modules, "Third"));
        t = SystemClock.uptimeMillis();
        touch(modules, MotionEvent.ACTION_DOWN, t, t, third[0], third[1]);
        touch(modules, MotionEvent.ACTION_UP, t, t + 40, third[0], third[1]);
        frames(modules);
        assertTrue(Screens.visibleTexts().contains("2 bookmarks selected"));

        // Delete only opens a confirmation dialog, and idling the looper lets its fragment
        // transaction run.
        modules.getActionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DeleteBookmarksDialog dialog = (DeleteBookmarksDialog) modules.getSupportFragmentManager().findFragmentByTag("DeleteBookmarksDialog");
        assertTrue(Screens.visibleTexts().contains(modules.getString(R.string.delete_bookmarks_confirm)));
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(modules);

        assertEquals(Arrays.asList("Second"), titles(modules));
        // The selection count is gone, showing that deleting also ended the selection mode.
        assertFalse(Screens.visibleTexts().contains("1 bookmark selected"));
    }

    @Test
    public void organizeReordersTheBookmarksAndTheOrderStays() throws Exception {
        ModulesActivity modules = startApp();
        insert("First", "Second", "Third");
        click(modules, "Bookmarks");
        Toolbar toolbar = modules.findViewById(R.id.toolbar_action_bar);
        toolbar.showOverflowMenu();
        frames(modules);
        // The overflow menu pops up in a separate window, so every window is searched for a shown
        // list that holds the organize item; roots without a list are skipped.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView menu = Screens.find(root, ListView.class, null);
            for (int i = 0; menu != null && menu.isShown() && i < menu.getChildCount(); i++) {
                if (Screens.find(menu.getChildAt(i), TextView.class, modules.getString(R.string.organize_option_title)) != null) {
                    menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                }
            }
        }
        frames(modules);

        // First is dragged past Second.
        float[] from = centre(Screens.cell(modules, "First"));
        float[] onto = centre(Screens.cell(modules, "Second"));
        long t = SystemClock.uptimeMillis();
        touch(modules, MotionEvent.ACTION_DOWN, t, t, from[0], from[1]);
        for (int i = 1; i <= 10; i++) {
            // The drag moves in ten steps, each a tenth of 1.3 times the vertical gap, so it
            // overshoots Second by 30 %. With a 100 px gap, for example, the finger is at 13, 26,
            // and so on up to 130 px. Frames after each step let the grid animate the swap.
            touch(modules, MotionEvent.ACTION_MOVE, t, t + i * 20, from[0], from[1] + (onto[1] - from[1]) * 1.3f * i / 10);
            frames(modules);
        }
        touch(modules, MotionEvent.ACTION_UP, t, t + 300, from[0], from[1] + (onto[1] - from[1]) * 1.3f);
        frames(modules);
        assertEquals(Arrays.asList("Second", "First", "Third"), titles(modules));

        // A new start shows the order only if it was saved to storage, not just displayed.
        modules = startApp();
        click(modules, "Bookmarks");
        assertEquals(Arrays.asList("Second", "First", "Third"), titles(modules));
    }
}
