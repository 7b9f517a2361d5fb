package fensator.library;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric, as on a device: Robolectric's default shadow
 * keeps the tabs and their indicators to itself, so FragmentTabHost would show no tab and attach no fragment.
 * Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The same for the tab specs, whose indicators the default shadow keeps.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
