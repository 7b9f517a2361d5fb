/*
 * Checks how a module link opened from a browser reaches the modules screen. The link intent is
 * first resolved through the package manager, to prove the manifest sends it to
 * DeepLinkEntryPointActivity. That activity finishes at once and starts the next screen. Before
 * the app has been through its start it goes to the splash screen with a transition animation, and
 * the splash screen hands the link on. Once the app has started, it goes straight to the modules
 * screen with no options. Both paths must keep the link's data and its module_id extra.
 */
package fensator.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.application.FensaTorApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DeepLinkEntryPointActivityTest {

    /**
     * The link the tests open; assertForwarded compares the modules screen's data against it.
     */
    private static final Uri LINK = Uri.parse("https://www.vendor.example/en/knee_mri");

    private StandInServer server;

    @Before
    public void prepareDevice() throws Exception {
        server = Screens.startServer();
        // A new process: the app has not been through its start.
        FensaTorApplication.started = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The link as a browser sends it, to the activity the manifest names for it.
    private static ShadowActivity.IntentForResult openLink() {
        // Sent as a browser would send it, with the browsable category, and carries a module_id
        // extra that has to survive being handed on.
        Intent link = new Intent(Intent.ACTION_VIEW, LINK).addCategory(Intent.CATEGORY_BROWSABLE).putExtra("module_id", 1);
        // Resolving checks the manifest's intent filter, not just the activity's code.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkEntryPointActivity.class.getName(), target.activityInfo.name);
        DeepLinkEntryPointActivity entry = Robolectric.buildActivity(DeepLinkEntryPointActivity.class, link).setup().get();
        // The entry activity starts the next screen and finishes in the same setup pass.
        assertTrue(entry.isFinishing());
        // Read as "for result" so that the start options, with the animation, can be checked as
        // well.
        return shadowOf(entry).getNextStartedActivityForResult();
    }

    /**
     * The link's data and its extra must arrive unchanged at the modules screen, whichever path
     * was taken.
     */
    private static void assertForwarded(Activity modules) {
        assertTrue(modules instanceof ModulesActivity);
        assertEquals(LINK, modules.getIntent().getData());
        assertEquals(1, modules.getIntent().getIntExtra("module_id", 0));
    }

    @Test
    public void beforeTheStartTheLinkGoesThroughTheSplashWhichHandsItOnToTheModules() throws Exception {
        ShadowActivity.IntentForResult started = openLink();
        assertEquals(SplashScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        // The enter animation resource is carried in the start options bundle under that key.
        assertEquals(R.anim.app_link_out_transition, started.options.getInt("android:activity.animEnterRes"));

        Activity splash = Screens.start(started.intent);
        // Waits up to 60 s, as the splash screen runs the full app start before handing the link
        // on.
        assertForwarded(Screens.run(splash, 60000, a -> a instanceof ModulesActivity));
        // Going through the splash screen marks the app as started, so a later link would skip it.
        assertTrue(FensaTorApplication.started);
    }

    @Test
    public void onceStartedTheLinkOpensTheModulesAtOnce() throws Exception {
        // Sets the started flag that prepareDevice cleared, so the entry activity takes the direct
        // path.
        Screens.startApp();

        ShadowActivity.IntentForResult started = openLink();
        assertEquals(ModulesActivity.class.getName(), started.intent.getComponent().getClassName());
        // No options bundle, so the direct path plays no transition animation.
        assertNull(started.options);
        assertForwarded(Screens.start(started.intent));
    }
}
