/*
 * Checks the retry timer of a loading grid. A Grid still loading five seconds after
 * setLoading(true) gets exactly one reloadData call. It gets no further call in the next twenty
 * seconds, even though that reload puts it back into the loading state. Grid counts its reloads in
 * a package field that the test reads directly.
 */
package fensator.library.fragments;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DynamicGridFragmentTest {

    /** A grid whose reload shows its loading state at once. */
    public static class Grid extends DynamicGridFragment {
        int reloads = 0;

        @Override
        public void reloadData() {
            reloads++;
            // Going back into the loading state here is what would start a second timer if reloads
            // were retried, so the count staying at 1 checks that it does not.
            setLoading(true);
        }
    }

    @Test
    public void aLoadStillShownAfterFiveSecondsIsReloadedOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Grid grid = new Grid();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid).commitNow();
        grid.setLoading(true);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, grid.reloads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, grid.reloads);
    }
}
