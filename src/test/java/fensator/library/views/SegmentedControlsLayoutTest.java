/*
 * Lays out one to six segments at an exact width of 600 pixels and checks that each segment's
 * laid-out width is within one pixel of the width it was measured at.
 */
package fensator.library.views;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SegmentedControlsLayoutTest {

    @Test
    public void eachSegmentIsMeasuredAtTheWidthOfItsRow() {
        for (int count = 1; count <= 6; count++) {
            SegmentedControlsLayout layout = new SegmentedControlsLayout(RuntimeEnvironment.getApplication());
            List<SegmentedControlsLayout.SegmentedControlInfo> infos = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                infos.add(new SegmentedControlsLayout.SegmentedControlInfo("Contrast " + i, null, i));
            }
            layout.setSegmentedControlsInfo(infos);
            // A height spec of 0 is UNSPECIFIED with size 0, so the layout picks its own height,
            // which the layout call then uses.
            layout.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
            layout.layout(0, 0, 600, layout.getMeasuredHeight());
            for (int i = 0; i < count; i++) {
                View segment = layout.getChildAt(i);
                assertEquals(count + " segments, segment " + i, segment.getWidth(), segment.getMeasuredWidth(), 1);
            }
        }
    }
}
