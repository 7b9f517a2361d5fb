/*
 * Robolectric tests with native graphics drive ViewerActivity on installed sample packs. Before
 * each test, Screens.startApp is run against a new StandInServer. The viewer is opened either by
 * clicking "Knee MRI" on the resulting screen or by building it directly with extras from
 * ModuleBundles. Gesture helpers build MotionEvents that share one down time and advance the main
 * looper between events, so held buttons, flings and double taps play out in simulated time. Read
 * helpers then inspect the viewer's fields, some through reflection, to check what a gesture or
 * drawer choice changed, including settings that must still hold at the next opening.
 */
package fensator.library.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.application.FensaTorApplication;
import fensator.library.fragments.PremiumContentDialogFragment;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;
import fensator.library.views.SliceImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer on the sample content, installed from the server stand-in by the app's start:
 * knee_mri (module 1, free: series Sagittal 1..5 and Axial 6..10) and lumbar_spine (module 4,
 * premium, so LIMITED for a guest). Native graphics: the viewer's views work as they are drawn (the
 * slice fits and schedules its overlays on a frame, view animations end on a frame).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * The activity that Screens.startApp returned. openKneeFromGrid follows on from it, so every
     * grid opening starts from that screen.
     */
    private Activity modules;

    @Before
    public void installThePacks() throws Exception {
        server = Screens.startServer();
        modules = Screens.startApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ViewerActivity openKneeFromGrid() throws InterruptedException {
        Screens.click("Knee MRI");
        // A ClassCastException here means that the run never reached a ViewerActivity.
        return (ViewerActivity) Screens.settle(Screens.run(modules, 5000, a -> a instanceof ViewerActivity));
    }

    private ActivityController<ViewerActivity> viewer(Bundle extras) throws InterruptedException {
        // Skips the grid and puts the extras straight into the start intent. The controller is
        // returned, not the activity, so a test can later deliver a new intent to the same
        // instance.
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class,
            new Intent(context, ViewerActivity.class).putExtras(extras)).setup();
        Screens.settle(controller.get());
        return controller;
    }

    /**
     * A finger put down on the first point of the view, moved through the others and lifted on
     * the last, one event every stepMillis, through the activity's window.
     */
    private static void stroke(Activity activity, View view, long stepMillis, float... xy) {
        long down = SystemClock.uptimeMillis();
        // The loop steps over x,y pairs. With five pairs, i takes 0, 2, 4, 6, 8, and i ==
        // xy.length - 2 (8) makes the last event UP. With a single pair, only DOWN is sent,
        // because the i == 0 test comes first.
        for (int i = 0; i < xy.length; i += 2) {
            touch(activity, view, i == 0 ? MotionEvent.ACTION_DOWN
                : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down, xy[i], xy[i + 1]);
            // The looper advances after every event, the last included, so a stroke lasts pairs ×
            // stepMillis. A smaller step moves the finger faster over the same distance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
    }

    private static void touch(Activity activity, View view, int action, long down, float x, float y) {
        int[] at = new int[2];
        // The view-local point is turned into screen coordinates and sent through the activity's
        // window. The event therefore reaches whatever view is on top at that point, which need
        // not be the view passed in.
        view.getLocationOnScreen(at);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0));
    }

    /** Drags vertically on the slice in 40 px steps until the viewer animates into another series. */
    private static void dragIntoSeries(ViewerActivity viewer, float y, int direction) throws InterruptedException {
        SliceImageView image = viewer.sliceView;
        float x = image.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(viewer, image, MotionEvent.ACTION_DOWN, down, x, y);
        // There are at most 39 moves of 40 px, about 1560 px in all. The loop stops as soon as
        // viewer.animating turns true, so the drag goes no further than needed to switch series.
        for (int step = 1; step < 40 && !viewer.animating; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            y += 40 * direction;
            touch(viewer, image, MotionEvent.ACTION_MOVE, down, x, y);
        }
        // The finger lifts at the last y reached. settle then lets the series animation finish
        // before the caller reads the position.
        touch(viewer, image, MotionEvent.ACTION_UP, down, x, y);
        Screens.settle(viewer);
    }

    /** A tap, then the double-tap timeout, after which a single tap is confirmed. */
    private static void tap(Activity activity, View view, float x, float y) {
        // DOWN and UP come 50 ms apart at the same point. The 400 ms idle is longer than Android's
        // default double-tap timeout of 300 ms.
        stroke(activity, view, 50, x, y, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Holds a button down for the time given. */
    private static void press(View button, long millis) {
        long down = SystemClock.uptimeMillis();
        // Unlike touch, the events go straight to the button at its local point (5, 5), not
        // through the window. Repeat callbacks posted while the button is held run during the
        // idle.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static ViewerActivity openDrawer(ViewerActivity viewer) throws InterruptedException {
        // Settling after the menu click lets the drawer finish opening, so its rows are laid out
        // before a test clicks them.
        shadowOf(viewer).clickMenuItem(R.id.right_drawer);
        return (ViewerActivity) Screens.settle(viewer);
    }

    /** The drawer row that shows the text, the last one when several do. */
    private static View drawerRow(ViewerActivity viewer, String text) {
        View found = null;
        for (int i = 0; i < viewer.drawerContent.getChildCount(); i++) {
            View row = viewer.drawerContent.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.title);
            // The loop keeps scanning after a match, so the last matching row wins. Rows without
            // an R.id.title view are skipped.
            if (title != null && text.contentEquals(title.getText())) {
                found = row;
            }
        }
        assertNotNull(text, found);
        return found;
    }

    private static String position(ViewerActivity viewer) {
        // Reads as index over count, for example "2/10" for the second of ten slices.
        return viewer.sliceIndexText.getText().toString().trim();
    }

    private static Set<String> pins(ViewerActivity viewer) {
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < viewer.pointsLayout.getChildCount(); i++) {
            // Each pin view carries a ViewerActivity.Marker tag. The set drops order and repeated
            // labels.
            labels.add(((ViewerActivity.Marker) viewer.pointsLayout.getChildAt(i).getTag()).label);
        }
        return labels;
    }

    private static List<TextView> labels(ViewerActivity viewer) {
        List<TextView> labels = new ArrayList<>();
        for (int i = 0; i < viewer.popupsLayout.getChildCount(); i++) {
            // Each popup child is expected to hold an R.id.label_text view.
            labels.add((TextView) viewer.popupsLayout.getChildAt(i).findViewById(R.id.label_text));
        }
        return labels;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    private static Set<String> texts(List<TextView> views) {
        Set<String> texts = new HashSet<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared on a
        // superclass throws NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static Set<String> overlays(ViewerActivity viewer) throws Exception {
        Set<String> texts = new HashSet<>();
        // The overlay texts are read from the private mTextOverlays list and from each overlay's
        // private "text" field.
        List<?> overlays = (List<?>) field(viewer.textOverlaysLayout, "mTextOverlays");
        for (Object overlay : overlays) {
            texts.add((String) field(overlay, "text"));
        }
        return texts;
    }

    private static Bitmap shown(View imageView) {
        // Throws ClassCastException unless the view is an ImageView that holds a BitmapDrawable.
        return ((BitmapDrawable) ((android.widget.ImageView) imageView).getDrawable()).getBitmap();
    }

    private static ViewerActivity labelsMode(ViewerActivity viewer) throws InterruptedException {
        openDrawer(viewer);
        Screens.click(viewer.getString(R.string.switch_pins));
        // Closing with animate false shuts the drawer at once, so the next settle only has to lay
        // out the labels.
        viewer.drawerLayout.closeDrawer(Gravity.RIGHT, false);
        return (ViewerActivity) Screens.settle(viewer);
    }

    /**
     * The first grid opening shows slice 1 of 10. Its image must equal the bitmap loaded for
     * module 1 with "contraste_", and it carries its pins, overlays, a layer image, a black canvas
     * and thumbnails tagged 1 to 10. The gallery cursor must be visible, have a width and match
     * the gallery's height, and the scroll hint toast must be shown.
     */
    @Test
    public void theModuleGridOpensTheFirstSliceWithItsImagePinsOverlaysAndThumbnails() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();

        assertEquals("Lateral part", viewer.getSupportActionBar().getTitle());
        assertEquals("Sagittal view - T1", viewer.getSupportActionBar().getSubtitle());
        assertEquals("1/10", position(viewer));
        assertTrue(shown(viewer.sliceView).sameAs(
            ModuleManager.loadBitmap(1, "knee_mri", "contraste_", "#images-", 1, ".jpg")));
        assertEquals(set("Femur", "Tibia", "Quadriceps femoris", "Gastrocnemius"), pins(viewer));
        assertEquals(set("A", "P", "Menisci"), overlays(viewer));
        assertNotNull(shown(viewer.layersImage));
        assertEquals(0xff000000, ((ColorDrawable) viewer.centralCanvas.getBackground()).getColor());
        assertEquals(1, viewer.gallery.getChildAt(0).getTag());
        assertEquals(10, viewer.gallery.getChildAt(viewer.gallery.getChildCount() - 1).getTag());
        View cursor = viewer.galleryCursor;
        assertTrue(cursor.isShown() && cursor.getWidth() > 0 && cursor.getHeight() == viewer.gallery.getHeight());
        assertTrue(ShadowToast.showedToast(context.getString(R.string.scroll_info)));
    }

    @Test
    public void theScrollHintShowsOnTheFirstOpeningOnly() throws Exception {
        // The first viewer is finished and the toast record is cleared, so any toast counted
        // afterwards can only come from the second opening.
        openKneeFromGrid().finish();
        ShadowToast.reset();
        openKneeFromGrid();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void previousAndNextStepOneSliceAndRepeatWhileHeld() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        // A 50 ms hold moves one slice, from 1/10 to 2/10.
        press(viewer.nextButton, 50);
        assertEquals("2/10", position(viewer));

        // A 1000 ms hold keeps repeating but stops at the last slice, 10/10, without wrapping
        // round.
        press(viewer.nextButton, 1000);
        Screens.settle(viewer);
        assertEquals("10/10", position(viewer));
        assertEquals(set("Femur", "Fibula", "Medial meniscus", "Lateral meniscus"), pins(viewer));

        press(viewer.previousButton, 50);
        assertEquals("9/10", position(viewer));
    }

    @Test
    public void aHeldButtonStepsOnlyByItsRepeatsAndACancelledPressStepsNone() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        // Repeats at 200 and 250 ms; the release adds none.
        press(viewer.nextButton, 275);
        assertEquals("3/10", position(viewer));

        // This press ends in ACTION_CANCEL after 50 ms, before the first repeat. It must leave the
        // position at 3/10.
        long down = SystemClock.uptimeMillis();
        viewer.nextButton.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        viewer.nextButton.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals("3/10", position(viewer));
    }

    @Test
    public void aDragOnTheThumbBarBeforeItsThumbsAreLaidOutAgainTurnsNoSlice() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        // reloadSlice rebuilds the thumbnails. The sweep right after it, from x 10 to the far
        // edge, must not change the slice, and thumbnails must be present again afterwards.
        viewer.reloadSlice();
        View gallery = viewer.gallery;
        float y = gallery.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(viewer, gallery, MotionEvent.ACTION_DOWN, down, 10, y);
        touch(viewer, gallery, MotionEvent.ACTION_MOVE, down, gallery.getWidth() - 10, y);
        touch(viewer, gallery, MotionEvent.ACTION_UP, down, gallery.getWidth() - 10, y);
        Screens.settle(viewer);
        assertEquals("1/10", position(viewer));
        assertTrue(viewer.gallery.getChildCount() > 0);
    }

    @Test
    public void aThumbnailShowsItsSlice() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        // The third thumbnail is tagged with its slice number. Tapping it must make both the
        // position text (tag + "/10") and currentImageIndex equal that tag.
        View thumb = viewer.gallery.getChildAt(2);
        tap(viewer, thumb, thumb.getWidth() / 2f, thumb.getHeight() / 2f);
        assertEquals(thumb.getTag() + "/10", position(viewer));
        assertEquals(thumb.getTag(), viewer.currentImageIndex);
        View cursor = viewer.galleryCursor;
        float thumbCentre = viewer.gallery.getX() + thumb.getLeft() + thumb.getWidth() / 2f;
        // The cursor's centre must lie within half a thumb width of the thumb's centre, measured
        // in the gallery parent's coordinates (gallery x + thumb left).
        assertEquals(thumbCentre, cursor.getX() + cursor.getWidth() / 2f, thumb.getWidth() / 2f);
    }

    @Test
    public void scrollingGoesThroughTheSlicesAndAFlingStepsOne() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        SliceImageView image = viewer.sliceView;
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 3f;
        // Drags 300 px down in 100 px moves every 20 ms. The last point repeats the one before it,
        // so the finger rests there before lifting.
        stroke(viewer, image, 20, x, y, x, y + 100, x, y + 200, x, y + 300, x, y + 300);
        int down = viewer.sliceIndex;
        assertTrue(position(viewer), down > 3);
        stroke(viewer, image, 20, x, y + 300, x, y + 200, x, y + 100, x, y + 100);
        assertTrue(position(viewer), viewer.sliceIndex < down);

        // Holding previous for 1000 ms returns to slice 1, and four single steps then put the
        // viewer on 5/10.
        press(viewer.previousButton, 1000);
        for (int i = 0; i < 4; i++) {
            press(viewer.nextButton, 50);
        }
        // Moves of 150 px every 10 ms to the left step exactly one slice forward, to 6/10. The
        // mirrored swipe then steps back to 5/10.
        stroke(viewer, image, 10, x + 300, y, x + 150, y, x, y, x - 150, y);
        assertEquals("6/10", position(viewer));
        stroke(viewer, image, 10, x - 150, y, x, y, x + 150, y, x + 300, y);
        assertEquals("5/10", position(viewer));
        // A fling that comes back where it began turns no slice either way.
        stroke(viewer, image, 10, x, y, x + 150, y, x + 300, y, x + 0.2f, y, x + 0.2f, y);
        assertEquals("5/10", position(viewer));
    }

    @Test
    public void draggingPastTheEndOfASeriesGoesIntoTheNextAndBack() throws Exception {
        // The Sagittal series has five slices, so holding next ends on 5/5.
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        Screens.click("Sagittal");
        viewer.drawerLayout.closeDrawer(Gravity.RIGHT, false);
        press(viewer.nextButton, 1000);
        Screens.settle(viewer);
        assertEquals("5/5", position(viewer));

        // Dragging down from y 100 past the series' last slice moves into series 2 at its first
        // slice.
        dragIntoSeries(viewer, 100, 1);
        assertEquals(Integer.valueOf(2), viewer.seriesId);
        assertEquals("1/5", position(viewer));
        assertEquals("Axial 1", viewer.getSupportActionBar().getTitle());

        // Dragging up from 100 px above the bottom returns to series 1 at its last slice.
        dragIntoSeries(viewer, viewer.sliceView.getHeight() - 100, -1);
        assertEquals(Integer.valueOf(1), viewer.seriesId);
        assertEquals("5/5", position(viewer));
    }

    @Test
    public void theDrawerPicksASeriesOrAllSeries() throws Exception {
        // Picking Axial limits the gallery to that series' five slices and titles the bar "Axial
        // 1".
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        Screens.click("Axial");
        assertEquals(Integer.valueOf(2), viewer.seriesId);
        assertEquals("1/5", position(viewer));
        assertEquals("Axial 1", viewer.getSupportActionBar().getTitle());
        assertEquals(5, viewer.gallery.getAdapter().getCount());

        // With no series chosen, the same slice is counted over the whole module. Axial's first
        // slice is 6 of 10, after the five sagittal slices.
        Screens.click(viewer.getString(R.string.all_series));
        assertNull(viewer.seriesId);
        assertEquals("6/10", position(viewer));
    }

    @Test
    public void theContrastControlShowsTheSlicesInTheContrastPicked() throws Exception {
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        // Picking T2 and then stepping to slice 2 must show the bitmap loaded with "contraste_t2"
        // for slice 2, with the T2 subtitle and eight pins.
        Screens.click("T2");
        press(viewer.nextButton, 50);
        Screens.settle(viewer);
        assertEquals("Sagittal view - T2", viewer.getSupportActionBar().getSubtitle());
        assertTrue(shown(viewer.sliceView).sameAs(
            ModuleManager.loadBitmap(1, "knee_mri", "contraste_t2", "#images-", 2, ".jpg")));
        assertEquals(8, viewer.pointsLayout.getChildCount());
    }

    @Test
    public void filtersAndTheirLevelsChooseThePinsAndStaySetForTheNextOpening() throws Exception {
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        // Switching Bones off drops Femur and Tibia from the pins of slice 1.
        Screens.click("Bones");
        Screens.settle(viewer);
        assertEquals(set("Quadriceps femoris", "Gastrocnemius"), pins(viewer));
        Screens.click("Ligaments");
        // The drawer's tag records its level. Clicking Ligaments goes down one level, and
        // onBackPressed comes back to the top.
        assertEquals(ViewerActivity.DrawerLevel.SUB_FILTER_LEVEL, viewer.drawerContent.getTag());
        Screens.click("Menisci");
        viewer.onBackPressed();
        assertEquals(ViewerActivity.DrawerLevel.TOP_LEVEL, viewer.drawerContent.getTag());
        viewer.finish();

        // Filter choices must survive finish and reopen: Bones stays off with the same pins.
        // Inside Ligaments, Menisci stays off while Patellar ligament stays on.
        viewer = openDrawer(openKneeFromGrid());
        assertFalse(((SwitchCompat) drawerFilter(viewer, "Bones")).isChecked());
        assertEquals(set("Quadriceps femoris", "Gastrocnemius"), pins(viewer));
        ((View) drawerFilter(viewer, "Ligaments").getParent()).performClick();
        assertFalse(((SwitchCompat) drawerFilter(viewer, "Menisci")).isChecked());
        assertTrue(((SwitchCompat) drawerFilter(viewer, "Patellar ligament")).isChecked());
    }

    @Test
    public void theAllFiltersSwitchOfALevelSwitchesEveryFilterOfThatLevel() throws Exception {
        // On slice 2, the top-level all-filters switch turns on a filter that shows Popliteal
        // artery.
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        press(viewer.nextButton, 50);
        Screens.click(viewer.getString(R.string.all_filters));
        Screens.settle(viewer);
        assertTrue(pins(viewer).contains("Popliteal artery"));

        // Inside Ligaments, the same switch turns every ligament filter off, so only the
        // non-ligament pins remain.
        Screens.click("Ligaments");
        Screens.click(viewer.getString(R.string.all_filters));
        Screens.settle(viewer);
        assertFalse(((SwitchCompat) drawerFilter(viewer, "Cruciate ligaments")).isChecked());
        assertEquals(set("Femur", "Patella", "Tibia", "Quadriceps femoris", "Gastrocnemius",
            "Popliteal artery"), pins(viewer));
        // Back at the top level, the all-filters switch must read unchecked after the ligament
        // filters were turned off.
        viewer.onBackPressed();
        assertFalse(((SwitchCompat) drawerFilter(viewer, viewer.getString(R.string.all_filters))).isChecked());
    }

    /** The switch on the drawer row that names the filter. */
    private static View drawerFilter(ViewerActivity viewer, String name) {
        List<View> rows = new ArrayList<>();
        // findViewsWithText matches any text containing the name, ignoring case. The assert allows
        // exactly one match, so a name that is part of another row's text fails here. The cast is
        // only needed because the method takes an ArrayList.
        viewer.drawerContent.findViewsWithText((ArrayList<View>) (List<?>) rows, name, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(name, 1, rows.size());
        // The switch is looked up as R.id.toggle in the parent of the matched text view.
        return ((View) rows.get(0).getParent()).findViewById(R.id.toggle);
    }

    @Test
    public void thePinsSwitchShowsLabelsInsteadAndTheChoiceIsKept() throws Exception {
        // In labels mode, the four pins of slice 1 appear as labels.
        ViewerActivity viewer = labelsMode(openKneeFromGrid());
        assertEquals(set("Femur", "Tibia", "Quadriceps femoris", "Gastrocnemius"),
            texts(labels(viewer)));
        viewer.finish();

        viewer = openKneeFromGrid();
        // The mode chosen before finish must still be MODE_LABELS at the next opening.
        assertEquals(ViewerActivity.ViewMode.MODE_LABELS, viewer.mode);
        assertEquals(4, labels(viewer).size());
    }

    @Test
    public void theViewZoneLabelsThePointsInsideItAndCloses() throws Exception {
        // Once the view zone is on, it is visible and labels nothing until it covers a point.
        ViewerActivity viewer = openDrawer(labelsMode(openKneeFromGrid()));
        Screens.click(viewer.getString(R.string.switch_viewzone));
        viewer.drawerLayout.closeDrawer(Gravity.RIGHT, false);
        Screens.settle(viewer);
        assertEquals(View.VISIBLE, viewer.viewZone.getVisibility());
        assertEquals(set(), texts(labels(viewer)));
        // The zone draws its outline over the slice.
        Bitmap drawn = Bitmap.createBitmap(viewer.centralCanvas.getWidth(), viewer.centralCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.centralCanvas.draw(new Canvas(drawn));
        int padding = (Integer) field(viewer.viewZone, "mRectPadding");
        assertEquals(0xff00796b, drawn.getPixel((int) viewer.viewZone.getX() + padding,
            Math.round(viewer.viewZone.getY() + viewer.viewZone.getHeight() / 4f)));

        // Dragged over the femur's point, the zone labels that point alone.
        View zone = viewer.viewZone;
        View femur = viewer.pointsLayout.findViewById(pinOf(viewer, "Femur"));
        float x = zone.getX() + zone.getWidth() / 2f;
        float y = zone.getY() + zone.getHeight() / 2f;
        float toX = femur.getX() + femur.getWidth() / 2f;
        float toY = femur.getY() + femur.getHeight() / 2f;
        // Moves the zone's centre onto the femur pin's centre by way of the midpoint. After that,
        // only Femur is labelled.
        stroke(viewer, viewer.centralCanvas, 20, x, y, (x + toX) / 2, (y + toY) / 2, toX, toY, toX, toY);
        Screens.settle(viewer);
        assertEquals(set("Femur"), texts(labels(viewer)));

        ((View) field(viewer.viewZone, "mCloseButton")).performClick();
        Screens.settle(viewer);
        // The close button, reached through the private mCloseButton field, hides the zone as
        // INVISIBLE and unchecks the drawer toggle.
        assertEquals(View.INVISIBLE, viewer.viewZone.getVisibility());
        assertFalse(viewer.viewZoneToggle.isChecked());

        // Holding the slice for 700 ms (DOWN, then UP 700 ms later) brings the zone back.
        stroke(viewer, viewer.sliceView, 700, x, y, x, y);
        assertEquals(View.VISIBLE, viewer.viewZone.getVisibility());
    }

    @Test
    public void theCrossReferencePanelShowsTheSliceLinesAndJumpsToTheLinkedSeries() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        // The first cross-reference entry has a white "Axial reference" title. Its line is a
        // horizontal Rect, with top equal to bottom, from x 20 to 236. It sits at y 60 on slice 1
        // and moves to y 94 after one step.
        View first = viewer.crossRefLayout.getChildAt(0);
        TextView title = (TextView) first.findViewById(R.id.cross_ref_title);
        assertEquals("Axial reference", title.getText().toString());
        assertEquals(0xffffffff, title.getCurrentTextColor());
        View image = first.findViewById(R.id.cross_ref_img);
        assertEquals(new Rect(20, 60, 236, 60), field(image, "mCrossReferenceLine"));
        press(viewer.nextButton, 50);
        assertEquals(new Rect(20, 94, 236, 94), field(image, "mCrossReferenceLine"));

        // Tapping the entry's centre jumps into the linked series at 6/10. The entry then refers
        // back to the sagittal series.
        tap(viewer, viewer.crossRefLayout, first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f);
        Screens.settle(viewer);
        assertEquals("6/10", position(viewer));
        assertEquals("Axial 1", viewer.getSupportActionBar().getTitle());
        assertEquals("Sagittal reference", ((TextView) first.findViewById(R.id.cross_ref_title)).getText().toString());

        openDrawer(viewer);
        Screens.click(viewer.getString(R.string.switch_cross_reference));
        // Switching the panel off hides it as GONE and stores false in FensaTorApplication.
        assertEquals(View.GONE, viewer.crossRefLayout.getVisibility());
        assertFalse(FensaTorApplication.getDisplayCrossReference());
    }

    @Test
    public void theImageRotatesMirrorsZoomsPansAndResets() throws Exception {
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        SliceImageView image = viewer.sliceView;
        // The rotate and mirror buttons are found by their symbol text. The orientation goes UP →
        // RIGHT → UP → UP_MIRRORED → DOWN.
        Screens.click("\u27f3");
        assertEquals(SliceImageView.ORIENTATION.RIGHT, image.getCurrentOrientation());
        Screens.click("\u27f2");
        assertEquals(SliceImageView.ORIENTATION.UP, image.getCurrentOrientation());
        Screens.click("\u21c6");
        assertEquals(SliceImageView.ORIENTATION.UP_MIRRORED, image.getCurrentOrientation());
        Screens.click("\u21c5");
        assertEquals(SliceImageView.ORIENTATION.DOWN, image.getCurrentOrientation());
        viewer.drawerLayout.closeDrawer(Gravity.RIGHT, false);
        Screens.settle(viewer);

        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        // Two quick strokes at the centre, each 50 ms from DOWN to UP, make a double tap that
        // zooms the image.
        stroke(viewer, image, 50, x, y, x, y);
        stroke(viewer, image, 50, x, y, x, y);
        Screens.settle(viewer);
        assertTrue(image.isZoomed());
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        // Indices 2 and 5 of the matrix values are the x and y translation. A 200, 100 px pan must
        // move them by the same amounts within 1 px, and must not change the slice.
        stroke(viewer, image, 60, x, y, x + 100, y + 50, x + 200, y + 100, x + 200, y + 100);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertEquals(before[2] + 200, after[2], 1);
        assertEquals(before[5] + 100, after[5], 1);
        assertEquals("1/10", position(viewer));

        viewer.findViewById(R.id.reset).performClick();
        assertFalse(image.isZoomed());
        assertEquals(SliceImageView.ORIENTATION.UP, image.getCurrentOrientation());
    }

    @Test
    public void anOrientationSetOnTheSliceShowsAtOnce() throws Exception {
        // Setting RIGHT directly must give the same matrix, within 0.01, as setting UP and then
        // calling rotateRight. No layout pass is needed in between.
        SliceImageView image = openKneeFromGrid().sliceView;
        image.setCurrentOrientation(SliceImageView.ORIENTATION.RIGHT);
        float[] set = new float[9];
        image.getImageMatrix().getValues(set);
        image.setCurrentOrientation(SliceImageView.ORIENTATION.UP);
        image.rotateRight();
        float[] turned = new float[9];
        image.getImageMatrix().getValues(turned);
        assertArrayEquals(turned, set, 0.01f);
    }

    @Test
    public void theLabelsLanguageNamesThePinsAndOverlays() throws Exception {
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        Spinner languages = null;
        // The language spinner is a direct Spinner child of the drawer content. If there are
        // several, the last one wins.
        for (int i = 0; i < viewer.drawerContent.getChildCount(); i++) {
            if (viewer.drawerContent.getChildAt(i) instanceof Spinner) {
                languages = (Spinner) viewer.drawerContent.getChildAt(i);
            }
        }
        // Choosing FR must set the anatomy language id to 2 and rename pins and overlays. The
        // action bar title must stay unchanged.
        languages.setSelection(FensaTorApplication.getLanguages().indexOf("FR"));
        Screens.settle(viewer);
        assertEquals(2, FensaTorApplication.getAnatomyLanguageId());
        assertTrue(pins(viewer).toString(), pins(viewer).contains("F\u00e9mur"));
        assertTrue(overlays(viewer).contains("M\u00e9nisques"));
        assertEquals("Lateral part", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void advancedSettingsSetTheOverlayOpacityAndTheSmallestLabelSize() throws Exception {
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        // The configure level holds the overlay opacity bar in child 1 and the minimum label size
        // bar in child 2. Progress values 51 and 14 must give an alpha of 0.2 and a 15 dp minimum.
        Screens.click(viewer.getString(R.string.configure));
        ((SeekBar) viewer.drawerContent.getChildAt(1).findViewById(R.id.seek)).setProgress(51);
        ((SeekBar) viewer.drawerContent.getChildAt(2).findViewById(R.id.seek)).setProgress(14);
        assertEquals(0.2f, viewer.layersImage.getAlpha(), 0.001f);
        assertEquals(15, FensaTorApplication.getMinLabelsFontSizeDp());
        viewer.finish();

        // The opacity must still be applied at the next opening.
        assertEquals(0.2f, openKneeFromGrid().layersImage.getAlpha(), 0.001f);
    }

    @Test
    public void resetPutsTheViewerSettingsBackOnceConfirmed() throws Exception {
        // Contrast, a filter, the cross-reference panel, the rotation and the opacity are all
        // changed before reset is chosen.
        ViewerActivity viewer = openDrawer(openKneeFromGrid());
        Screens.click("T2");
        Screens.click("Bones");
        Screens.click(viewer.getString(R.string.switch_cross_reference));
        Screens.click("\u27f3");
        Screens.click(viewer.getString(R.string.configure));
        ((SeekBar) viewer.drawerContent.getChildAt(1).findViewById(R.id.seek)).setProgress(51);
        viewer.onBackPressed();
        drawerRow(viewer, viewer.getString(R.string.reset)).performClick();
        Screens.settle(viewer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog must have been shown exactly once, not stacked twice.
        assertEquals(1, java.util.Collections.frequency(ShadowDialog.getShownDialogs(), dialog));
        assertTrue(Screens.visibleTexts().contains(viewer.getString(R.string.reset_confirm)));

        // After confirming, the viewer is back on T1 with Bones on, the panel visible, orientation
        // UP and full opacity, in labels mode.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(viewer);
        assertEquals("Sagittal view - T1", viewer.getSupportActionBar().getSubtitle());
        assertTrue(texts(labels(viewer)).contains("Femur"));
        assertEquals(set("Femur", "Tibia", "Quadriceps femoris", "Gastrocnemius"), pins(viewer));
        assertEquals(View.VISIBLE, viewer.crossRefLayout.getVisibility());
        assertEquals(SliceImageView.ORIENTATION.UP, viewer.sliceView.getCurrentOrientation());
        assertEquals(1f, viewer.layersImage.getAlpha(), 0.001f);
        assertEquals(ViewerActivity.ViewMode.MODE_LABELS, viewer.mode);
        assertTrue(((SwitchCompat) drawerFilter(viewer, "Bones")).isChecked());
    }

    @Test
    public void onAFreeModuleAPinOrALabelOpensTheStructureInformation() throws Exception {
        ViewerActivity viewer = openKneeFromGrid();
        View pin = viewer.pointsLayout.findViewById(pinOf(viewer, "Tibia"));
        // Tapping the centre of the tibia pin opens one popup for it. Clicking the popup adds the
        // info fragment, which appears once the looper idles.
        tap(viewer, viewer.sliceView, pin.getX() + pin.getWidth() / 2f, pin.getY() + pin.getHeight() / 2f);
        View popup = viewer.popupsLayout.getChildAt(0);
        assertEquals("Tibia", ((TextView) popup.findViewById(R.id.pin_text)).getText().toString());
        popup.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment info = viewer.getSupportFragmentManager().findFragmentByTag("StructureInfosFragmentTag");
        assertNotNull(info);
        ((DialogFragment) info).dismiss();

        // The Tibia label in labels mode also opens the info fragment, and on this free module no
        // premium dialog appears.
        labelsMode(viewer);
        TextView label = labelOf(viewer, "Tibia");
        tap(viewer, label, label.getWidth() / 2f, label.getHeight() / 2f);
        assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag("StructureInfosFragmentTag"));
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag(PremiumContentDialogFragment.TAG));
    }

    private static int pinOf(ViewerActivity viewer, String name) {
        for (int i = 0; i < viewer.pointsLayout.getChildCount(); i++) {
            View pin = viewer.pointsLayout.getChildAt(i);
            // Returns the view id so callers can find the pin with pointsLayout.findViewById. The
            // error lists the pins that are there.
            if (name.equals(((ViewerActivity.Marker) pin.getTag()).label)) {
                return pin.getId();
            }
        }
        throw new AssertionError(name + " not in " + pins(viewer));
    }

    private static TextView labelOf(ViewerActivity viewer, String name) {
        for (TextView label : labels(viewer)) {
            if (name.contentEquals(label.getText())) {
                return label;
            }
        }
        throw new AssertionError(name + " not in " + texts(labels(viewer)));
    }

    @Test
    public void onAPremiumModuleTheStructureControlsShowThePremiumDialog() throws Exception {
        // lumbar_spine is opened directly through sliceRangeArgs. Tapping a pin opens no popup and
        // shows the premium dialog instead.
        ViewerActivity viewer = viewer(ModuleBundles.sliceRangeArgs(4, "lumbar_spine")).get();
        FragmentManager fragments = viewer.getSupportFragmentManager();
        View pin = viewer.pointsLayout.getChildAt(0);
        tap(viewer, viewer.sliceView, pin.getX() + pin.getWidth() / 2f, pin.getY() + pin.getHeight() / 2f);
        assertEquals(0, viewer.popupsLayout.getChildCount());
        dismissPremiumDialog(viewer);

        labelsMode(viewer);
        // Every label reads non_premium_label. Neither a tap nor a long press may open structure
        // info or isolate slices, and each one brings the premium dialog back.
        assertEquals(set(viewer.getString(R.string.non_premium_label)), texts(labels(viewer)));
        TextView label = labels(viewer).get(0);
        tap(viewer, label, label.getWidth() / 2f, label.getHeight() / 2f);
        assertNull(fragments.findFragmentByTag("StructureInfosFragmentTag"));
        dismissPremiumDialog(viewer);
        label.performLongClick();
        assertNull(viewer.filteredIndexes);
        dismissPremiumDialog(viewer);
    }

    private static void dismissPremiumDialog(ViewerActivity viewer) {
        // Idling first lets the dialog fragment be added before the lookup. Idling after the
        // dismissal removes it, so the next gesture does not find the old one.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = viewer.getSupportFragmentManager().findFragmentByTag(PremiumContentDialogFragment.TAG);
        assertNotNull(dialog);
        ((DialogFragment) dialog).dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCanvasTakesTheBackgroundColourOfTheSeries() throws Exception {
        // The series opened from these arguments has a dark grey background, 0xff202020, and the
        // viewer is on its 2nd of 5 slices.
        ViewerActivity viewer = viewer(ModuleBundles.sliceArgs(4, "lumbar_spine", 8, 7, 6, 10, null, null)).get();
        assertEquals("2/5", position(viewer));
        assertEquals(0xff202020, ((ColorDrawable) viewer.centralCanvas.getBackground()).getColor());
    }

    @Test
    public void aLongPressOnALabelIsolatesItsStructure() throws Exception {
        ViewerActivity viewer = labelsMode(openKneeFromGrid());
        press(viewer.nextButton, 50);
        Screens.settle(viewer);
        // A long press on the Patella label on slice 2 keeps only the slices that contain it, { 2,
        // 3, 4, 6, 7, 8 }. Slice 2 becomes 1/6 and the query is set to Patella.
        labelOf(viewer, "Patella").performLongClick();
        Screens.settle(viewer);
        assertArrayEquals(new int[] { 2, 3, 4, 6, 7, 8 }, viewer.filteredIndexes);
        assertEquals("1/6", position(viewer));
        assertEquals("Patella", viewer.searchView.getQuery().toString());
        // Three steps move from entry 0 to entry 3 of the filtered list. That shows "4/6", and
        // currentImageIndex is filteredIndexes[3] = 6.
        press(viewer.nextButton, 50);
        press(viewer.nextButton, 50);
        press(viewer.nextButton, 50);
        assertEquals("4/6", position(viewer));
        assertEquals(6, viewer.currentImageIndex);
    }

    @Test
    public void aSearchResultOpensOnTheSlicesOfItsStructureWithItsPinShown() throws Exception {
        int[] patella = { 2, 3, 4, 6, 7, 8 };
        ViewerActivity viewer = viewer(ModuleBundles.searchArgs(1, "knee_mri", null, 3, patella, 4, "Patella", null,
            true, "000000", null)).get();
        // The search result opens on the 4th of the 6 Patella slices, slice 6. That is the first
        // axial slice, so the title is Axial 1.
        assertEquals("4/6", position(viewer));
        assertEquals("Axial 1", viewer.getSupportActionBar().getTitle());
        assertEquals("Patella", ((TextView) viewer.popupsLayout.getChildAt(0).findViewById(R.id.pin_text)).getText().toString());
        // Holding next stops at the last filtered slice: 6/6, which is slice 8.
        press(viewer.nextButton, 1000);
        assertEquals("6/6", position(viewer));
        assertEquals(8, viewer.currentImageIndex);
    }

    @Test
    public void aBookmarkOpensOnItsSliceContrastFiltersAndLabels() throws Exception {
        // Labels mode is set before the viewer starts, so the bookmark opens straight into it.
        FensaTorApplication.setViewerMode(ViewerActivity.ViewMode.MODE_LABELS);
        Bundle extras = ModuleBundles.sliceArgs(1, "knee_mri", null, 7, 1, 10, null, null);
        extras.putString("bookmark_json_data", "{\"name\":\"Knee\",\"module_imaioscode\":\"knee_mri\","
            + "\"slice_sortorder\":7,\"contrast_imaioscode\":\"contraste_t2\",\"translation\":{\"x\":0,"
            + "\"y\":0,\"w\":512,\"h\":448},\"filters\":[\"bones\"],\"points\":[3]}");
        ViewerActivity viewer = viewer(extras).get();
        // The bookmark puts the viewer on slice 7 in T2 with the bones filter. It shows two pins
        // and labels only Femur.
        assertEquals("7/10", position(viewer));
        assertEquals("Axial view - T2", viewer.getSupportActionBar().getSubtitle());
        assertEquals(2, viewer.pointsLayout.getChildCount());
        assertEquals(set("Femur"), texts(labels(viewer)));
    }

    /** The list or grid row that shows the text, clicked as a tap on it. */
    private static void clickItem(android.widget.AbsListView list, String text) {
        // Only rows that are currently laid out are searched, and the first row containing the
        // text wins. The click goes through performItemClick with that row's adapter position and
        // id, and idling then runs what the click posted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static android.widget.AbsListView list(Activity activity, int fragmentId) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(fragmentId);
        // The fragment's root view must itself be the AbsListView.
        return (android.widget.AbsListView) fragment.getView();
    }

    @Test
    public void theGalleryButtonListsTheSeriesThenTheirSlicesAndAPickedSliceShowsInTheViewer() throws Exception {
        // The full-screen button leads to SeriesActivity, and picking Axial leads to
        // SlicesActivity. Picking "Axial - 3" there returns a ViewerActivity intent with
        // FLAG_ACTIVITY_CLEAR_TOP.
        ActivityController<ViewerActivity> controller = viewer(ModuleBundles.sliceRangeArgs(1, "knee_mri"));
        ViewerActivity viewer = controller.get();
        viewer.fullScreenButton.performClick();
        Activity series = Screens.settle(Screens.run(viewer, 3000, a -> a instanceof SeriesActivity));
        assertEquals("Knee MRI", ((SeriesActivity) series).getSupportActionBar().getTitle());
        clickItem(list(series, R.id.series_list_fragment), "Axial");

        Activity slices = Screens.settle(Screens.run(series, 3000, a -> a instanceof SlicesActivity));
        assertEquals("Axial", ((SlicesActivity) slices).getSupportActionBar().getTitle());
        clickItem(list(slices, R.id.slice_grid_fragment), "Axial - 3");
        Intent back = shadowOf(slices).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The intent goes to the same viewer instance through newIntent. The viewer moves to
        // series 2, 3/5, which is module slice 8 (6, 7, 8).
        controller.newIntent(back);
        Screens.settle(viewer);
        assertEquals(Integer.valueOf(2), viewer.seriesId);
        assertEquals("3/5", position(viewer));
        assertEquals(8, viewer.currentImageIndex);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void onATabletTheSeriesScreenShowsTheSlicesBesideTheSeries() throws Exception {
        // With the tablet qualifiers, the series screen also holds the slice grid. The grid lists
        // all 10 slices at first and the 5 axial ones once Axial is picked, without starting
        // SlicesActivity.
        ViewerActivity viewer = openKneeFromGrid();
        viewer.fullScreenButton.performClick();
        Activity series = Screens.settle(Screens.run(viewer, 3000, a -> a instanceof SeriesActivity));
        assertEquals(10, list(series, R.id.slice_grid_fragment).getCount());

        clickItem(list(series, R.id.series_list_fragment), "Axial");
        Screens.settle(series);
        assertNull(shadowOf(series).getNextStartedActivity());
        assertEquals(5, list(series, R.id.slice_grid_fragment).getCount());
        clickItem(list(series, R.id.slice_grid_fragment), "Axial - 3");
        // The slice pick starts the viewer directly, with slice_index 8 and series_id 2 as extras.
        Intent picked = shadowOf(series).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(8, picked.getIntExtra("slice_index", 0));
        assertEquals(2, picked.getIntExtra("series_id", 0));
    }

    @Test
    public void upGoesBackAsEachScreenSays() throws Exception {
        // Up from the viewer must return to ModulesActivity with exactly CLEAR_TOP and SINGLE_TOP
        // set.
        ViewerActivity viewer = openKneeFromGrid();
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ModulesActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());

        viewer.fullScreenButton.performClick();
        Activity series = Screens.settle(Screens.run(viewer, 3000, a -> a instanceof SeriesActivity));
        clickItem(list(series, R.id.series_list_fragment), "Axial");
        Activity slices = Screens.settle(Screens.run(series, 3000, a -> a instanceof SlicesActivity));
        // Up from the series screen returns to the viewer with end_index 10.
        shadowOf(series).clickMenuItem(android.R.id.home);
        up = shadowOf(series).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(10, up.getIntExtra("end_index", 0));

        shadowOf(slices).clickMenuItem(android.R.id.home);
        // Up from the slices screen starts two activities. Their order is not relied on: the
        // SeriesActivity intent must carry series_id 2, and the other intent must be for
        // ModulesActivity.
        Intent first = shadowOf(slices).getNextStartedActivity();
        Intent second = shadowOf(slices).getNextStartedActivity();
        up = SeriesActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        assertEquals(ModulesActivity.class.getName(), (up == first ? second : first).getComponent().getClassName());
        assertEquals(SeriesActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(2, up.getIntExtra("series_id", 0));
    }
}
