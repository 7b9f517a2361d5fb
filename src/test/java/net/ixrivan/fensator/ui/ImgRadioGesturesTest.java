/*
 * Gesture tests that feed hand-built MotionEvents through the viewer's window and check how the
 * image matrix, the pin positions, the slice numbering and the view zone square respond. The touch
 * helper advances the main looper's clock before each event, so the delays given to it make
 * gestures slow, fast or double. Every test opens the Knee MRI viewer on its first slice in
 * @Before. imageMatrix, pinLefts and numbering read back the state that each gesture should
 * change.
 */
package net.ixrivan.fensator.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensator.library.Screens;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ImgRadioGesturesTest {

    /**
     * ACTION_POINTER_DOWN with pointer index 1 in the index bits, meaning the second finger goes
     * down while the first stays.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    /**
     * The matching event for the second finger lifting while the first still touches.
     */
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private StandInServer server;
    private ImgRadioActivity viewer;
    /**
     * Down time of the current gesture, set on ACTION_DOWN and reused by every later event until
     * the next ACTION_DOWN.
     */
    private long downTime;

    @Before
    public void openViewer() throws Exception {
        server = OlderScreens.prepareDevice();
        viewer = OlderScreens.viewer("Knee MRI", 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A touch as the window hands it to the viewer, after the given time; xy holds each finger's x and y. */
    private void touch(long afterMillis, int action, float... xy) {
        // Idling the paused main looper for the delay also moves SystemClock forward, so event
        // times and pending callbacks see the elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // xy holds x,y pairs, so two pairs make a two-finger event whose pointer ids are 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state, button state, device id, edge flags, source and flags are all 0, with
        // precision 1 on both axes.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatching through the decor view lets the view tree decide which view receives the
        // event, as on a device.
        viewer.getWindow().getDecorView().dispatchTouchEvent(event);
        // Recycled at once, since dispatch has finished with the event.
        event.recycle();
    }

    /**
     * Values follow android.graphics.Matrix order: index 0 is the x scale, 2 the x translation, 5
     * the y translation.
     */
    private float[] imageMatrix() {
        float[] values = new float[9];
        ((ImageView) viewer.findViewById(R.id.imageRadio)).getImageMatrix().getValues(values);
        return values;
    }

    private int[] pinLefts() {
        List<View> pins = OlderScreens.pins(viewer);
        int[] lefts = new int[pins.size()];
        // Pins are placed by their RelativeLayout left margins, so those margins follow the image
        // when it zooms or pans.
        for (int i = 0; i < lefts.length; i++) lefts[i] = ((RelativeLayout.LayoutParams) pins.get(i).getLayoutParams()).leftMargin;
        return lefts;
    }

    private String numbering() {
        return ((TextView) viewer.findViewById(R.id.numImage)).getText().toString();
    }

    @Test
    public void aSlowVerticalSwipeOnTheImagePagesOneSliceAndAHorizontalOneNone() {
        // The viewer pages on vertical drags only.
        touch(0, MotionEvent.ACTION_DOWN, 600, 1000);
        // The finger moves left by 300 px over 550 ms with y fixed at 1000, and the numbering
        // stays 1/5.
        touch(100, MotionEvent.ACTION_MOVE, 500, 1000);
        touch(400, MotionEvent.ACTION_MOVE, 300, 1000);
        touch(50, MotionEvent.ACTION_UP, 300, 1000);
        assertEquals("1/5", numbering());
        // The finger moves down 40 px in half a second: a slow swipe, the next slice.
        touch(500, MotionEvent.ACTION_DOWN, 600, 1000);
        // From y 1000 to 1040 over 100 + 400 ms.
        touch(100, MotionEvent.ACTION_MOVE, 600, 1010);
        touch(400, MotionEvent.ACTION_MOVE, 600, 1040);
        touch(50, MotionEvent.ACTION_UP, 600, 1040);
        assertEquals("2/5", numbering());
    }

    @Test
    public void aPinchZoomsAPanMovesTheZoomedImageAndADoubleTapFitsItBackWithItsPins() {
        float[] fitted = imageMatrix();
        int[] pins = pinLefts();
        touch(0, MotionEvent.ACTION_DOWN, 500, 1200);
        // The fingers start 200 px apart (500 and 700) and end 280 px apart (460 and 740), a ratio
        // of 280 / 200 = 1.4.
        touch(50, SECOND_DOWN, 500, 1200, 700, 1200);
        touch(50, MotionEvent.ACTION_MOVE, 480, 1200, 720, 1200);
        touch(50, MotionEvent.ACTION_MOVE, 460, 1200, 740, 1200);
        touch(50, SECOND_UP, 460, 1200, 740, 1200);
        touch(50, MotionEvent.ACTION_UP, 460, 1200);
        float[] zoomed = imageMatrix();
        int[] zoomedPins = pinLefts();
        // The x scale grows by exactly that 1.4.
        assertEquals(fitted[0] * 1.4f, zoomed[0], 0.001f);
        // The point of the image between the fingers stays between them.
        int[] at = new int[2];
        viewer.findViewById(R.id.imageRadio).getLocationInWindow(at);
        // The fingers' midpoint is at window y 1200, or 1200 - at[1] in view coordinates; it stays
        // fixed when its distance to the image top, fitted[5], scales by 1.4.
        assertEquals(1200 - at[1] - (1200 - at[1] - fitted[5]) * 1.4f, zoomed[5], 0.01f);
        // Pin gaps scale by the same 1.4, with 2 px allowed for margins rounded to whole pixels.
        assertEquals(1.4f * (pins[1] - pins[0]), zoomedPins[1] - zoomedPins[0], 2);

        // Starting 500 ms later begins a new gesture rather than continuing the pinch.
        touch(500, MotionEvent.ACTION_DOWN, 600, 1200);
        touch(50, MotionEvent.ACTION_MOVE, 550, 1200);
        touch(50, MotionEvent.ACTION_MOVE, 500, 1200);
        touch(50, MotionEvent.ACTION_UP, 500, 1200);
        // A one-finger drag from x 600 to 500 moves the zoomed image 100 px left and leaves its y
        // translation alone.
        assertEquals(zoomed[2] - 100, imageMatrix()[2], 0.001f);
        assertEquals(zoomed[5], imageMatrix()[5], 0.001f);
        // Pins follow the pan, with 1 px allowed for rounding.
        assertEquals(zoomedPins[0] - 100, pinLefts()[0], 1);

        // Two taps 150 ms apart at the same point form a double tap.
        touch(500, MotionEvent.ACTION_DOWN, 600, 1200);
        touch(50, MotionEvent.ACTION_UP, 600, 1200);
        touch(100, MotionEvent.ACTION_DOWN, 600, 1200);
        touch(50, MotionEvent.ACTION_UP, 600, 1200);
        // After the double tap both the matrix and the pin margins are back to exactly their
        // fitted values.
        assertArrayEquals(fitted, imageMatrix(), 0.001f);
        assertArrayEquals(pins, pinLefts());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theViewZoneSquareShowsAndTheLegendListsTheDotsInItDraggedOverADotItListsThatOne() throws Exception {
        // The viewZone button adds the square as the last child of the image area.
        viewer.findViewById(R.id.viewZone).performClick();
        Screens.run(viewer, 1000, null);
        ViewGroup area = viewer.findViewById(R.id.imageAndNumerotationRelativeLayout);
        View zone = area.getChildAt(area.getChildCount() - 1);
        assertTrue(zone instanceof ViewZoneRelativeLayout);
        // Despite their names, getDensity and getScaleFactor are read here as the square's x and y
        // inside that area.
        float x = IxrivanApp.getInstance().getDensity();
        float y = IxrivanApp.getInstance().getScaleFactor();
        // A blue pixel 50 px right of the square's top-left corner marks its top edge.
        assertEquals(Color.BLUE, drawn(zone).getPixel((int) x + 50, (int) y));
        assertEquals(4, OlderScreens.pins(viewer).size());
        // With no dots under the square, the legend holds no text at all.
        assertEquals(List.of(), legendTexts(viewer.findViewById(R.id.legendeRelativeLayout), new ArrayList<>()));

        // The finger takes the square by its middle and drags it over the first dot, Femur's.
        RelativeLayout.LayoutParams dot = (RelativeLayout.LayoutParams) OlderScreens.pins(viewer).get(0).getLayoutParams();
        int[] at = new int[2];
        zone.getLocationInWindow(at);
        // The finger goes down 50 px right of and 50 px below the square's corner, its middle.
        touch(500, MotionEvent.ACTION_DOWN, at[0] + x + 50, at[1] + y + 50);
        touch(100, MotionEvent.ACTION_MOVE, at[0] + dot.leftMargin + 10, at[1] + dot.topMargin + 20);
        touch(100, MotionEvent.ACTION_MOVE, at[0] + dot.leftMargin + 30, at[1] + dot.topMargin + 30);
        // The finger ends at the dot's left + 30 and top + 30, so the corner lands at left + 30 -
        // 50 = left - 20 and top + 30 - 50 = top - 20.
        touch(50, MotionEvent.ACTION_UP, at[0] + dot.leftMargin + 30, at[1] + dot.topMargin + 30);
        Screens.run(viewer, 500, null);
        assertEquals(dot.leftMargin - 20, IxrivanApp.getInstance().getDensity(), 0.001f);
        assertEquals(dot.topMargin - 20, IxrivanApp.getInstance().getScaleFactor(), 0.001f);
        Bitmap moved = drawn(zone);
        // The top edge is now drawn at the moved corner's y, 50 px right of its x.
        assertEquals(Color.BLUE, moved.getPixel(dot.leftMargin + 30, dot.topMargin - 20));
        // Where the edge was before, the pixel is fully transparent (0).
        assertEquals(0, moved.getPixel((int) x + 50, (int) y));
        assertEquals(List.of("Femur"), legendTexts(viewer.findViewById(R.id.legendeRelativeLayout), new ArrayList<>()));
        // Dragging the square must not page the slice.
        assertEquals("1/5", numbering());
    }

    /**
     * Depth-first walk that collects the text of every TextView under view into texts, including
     * the view itself.
     */
    private static List<String> legendTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            legendTexts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private static Bitmap drawn(View view) {
        // Renders the view into an ARGB bitmap of its own size; the native graphics mode on the
        // test that calls it makes the pixels real.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
