/*
 * Checks the data screen that runs before the modules screen: it shows a progress dialog, loads
 * any module pack missing from the device, and then opens the modules. Each test starts the server
 * and goes through the app start in installPacks, so every pack is already on the device and the
 * server's download counts already include that start. A test deletes one pack or turns off the
 * network before loadData, and then reads the counts and the latest toast.
 */
package fensator.library.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.session.ModuleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DataActivityTest {

    /**
     * Used only to reach the connectivity service and string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    // Installs the packs through the app's start.
    @Before
    public void installPacks() throws Exception {
        server = Screens.startServer();
        Screens.startApp();
        // Clears any toast left by the app start, so the toast asserts see only what the data
        // screen shows.
        ShadowToast.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Activity loadData() throws InterruptedException {
        // setup() runs the activity through create, start and resume, so the progress fragment
        // already exists when it is looked up next.
        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        DialogFragment progress = (DialogFragment) data.getSupportFragmentManager()
            .findFragmentByTag(DataActivity.ProgressFragment.fragmentTag);
        assertTrue(progress.getDialog().isShowing());
        // Waits up to 60 s for the modules screen to come to the front and returns it.
        return Screens.run(data, 60000, a -> a instanceof ModulesActivity);
    }

    @Test
    public void theProgressShowsWhileAMissingPackLoadsThenTheModulesOpen() throws Exception {
        // Removing the zip forces the data screen to fetch it again.
        ModuleManager.deleteModuleZip("head_ct");
        assertTrue(loadData() instanceof ModulesActivity);
        // Two downloads of head_ct: one from the start in installPacks and one from this load.
        assertEquals(2, server.zipDownloads("head_ct"));
        assertTrue(ModuleManager.getModuleZipFile("head_ct").exists());
        // A load that succeeds shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkTheModulesOpenAtOnceAndShowTheMessage() throws Exception {
        ModuleManager.deleteModuleZip("head_ct");
        // With no active network info the device counts as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(loadData() instanceof ModulesActivity);
        assertEquals(context.getString(R.string.no_internet_connexion), ShadowToast.getTextOfLatestToast());
        // The count stays at the one download from the start, so nothing was fetched and the
        // screen went on without the pack.
        assertEquals(1, server.zipDownloads("head_ct"));
    }

    @Test
    public void withEveryPackInPlaceNothingIsLoaded() throws Exception {
        assertTrue(loadData() instanceof ModulesActivity);
        // The five downloads all come from the start in installPacks, so loading with every pack
        // in place fetches none.
        assertEquals(5, server.zipDownloads());
        // The server still saw exactly one call on this path.
        assertEquals(1, server.calls("modulesTotalSize/2"));
    }
}
