/*
 * Robolectric tests drive the splash screen's start-up against a StandInServer that is started
 * before each test and stopped after it. Each test builds SplashScreenActivity and lets
 * Screens.run advance it. It then checks the screen the run ends on, or the message in the
 * progress dialog, together with the server's download and call counters. Device conditions such
 * as no network, mobile data, a full disk or removed storage are set through Robolectric shadows
 * before the activity is built, so they already hold when it starts.
 */
package fensator.library.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.URL;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SplashScreenActivityTest {

    /**
     * The length of this array is the expected number of zip downloads for a full install, for
     * example 5. Each code also names a file "<code>.zip" under "v5/.files/" in the external files
     * dir.
     */
    private static final String[] MODULES = { "knee_mri", "thorax_ct", "head_ct", "lumbar_spine", "hip_ct" };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The unreachable-server test replaces this instance with a new one on the same port, so
     * stopServer always stops whichever server is current.
     */
    private StandInServer server;

    @Before
    public void prepareDevice() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns whatever activity Screens.run gives back with the ModulesActivity predicate and a
     * limit of 60000. Callers assert the type themselves.
     */
    private Activity startApp() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return Screens.run(splash, 60000, a -> a instanceof ModulesActivity);
    }

    private SplashScreenActivity startUntilShown(int messageId) throws InterruptedException {
        // The message is resolved once, outside the lambda, so the predicate only compares strings
        // against the visible texts.
        final String message = context.getString(messageId);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Screens.run(activity, 60000, a -> Screens.visibleTexts().contains(message));
        List<String> texts = Screens.visibleTexts();
        // Repeats the check with the full list of texts as the failure message, so a run that
        // stopped for another reason shows what was on screen.
        assertTrue(texts.toString(), texts.contains(message));
        return (SplashScreenActivity) activity;
    }

    private static void click(SplashScreenActivity activity, int buttonId) {
        // The buttons sit in the view of the dialog fragment with this tag, not in the activity's
        // content view, so the lookup has to go through dialog.getView().
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("splashscreen_progress_fragment_tag");
        dialog.getView().findViewById(buttonId).performClick();
    }

    @Test
    public void launcherShowsItsProgressDialog() {
        // The download waits, so the dialog is seen before it could end.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.please_wait)));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("splashscreen_progress_fragment_tag");
        // The text alone could come from another view, so the fragment's dialog is also checked to
        // be showing.
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void installsEveryPackThenOpensTheModulesAndTheNextStartDownloadsNothing() throws Exception {
        assertTrue(startApp() instanceof ModulesActivity);
        // Each installed zip must have the same byte length as the server's file, which catches a
        // partly written download.
        for (String code : MODULES) {
            File zip = new File(context.getExternalFilesDir(null), "v5/.files/" + code + ".zip");
            assertEquals(code, server.zip(code).toFile().length(), zip.length());
        }
        assertEquals(MODULES.length, server.zipDownloads());

        // A second start with every zip present must add no downloads. The total of one
        // "modulesTotalSize/2" call after both starts shows that only one of the two starts asked
        // for the size.
        assertTrue(startApp() instanceof ModulesActivity);
        assertEquals(MODULES.length, server.zipDownloads());
        assertEquals(1, server.calls("modulesTotalSize/2"));
    }

    @Test
    public void aMissingPackIsDownloadedAgain() throws Exception {
        startApp();
        ModuleManager.deleteModuleZip("head_ct");
        assertTrue(startApp() instanceof ModulesActivity);
        // Only the deleted pack is fetched again: the total grows by exactly one, for example 5 +
        // 1 = 6, and head_ct is the pack counted twice.
        assertEquals(MODULES.length + 1, server.zipDownloads());
        assertEquals(2, server.zipDownloads("head_ct"));
    }

    @Test
    public void aPackMissingInTheViewerIsFetchedAgainThroughTheSplash() throws Exception {
        Activity modules = startApp();
        ModuleManager.deleteModuleZip("knee_mri");
        Screens.click("Knee MRI");
        Activity viewer = Screens.run(modules, 5000, a -> a instanceof ViewerActivity);
        assertTrue(viewer instanceof ViewerActivity);

        // Opening the viewer on a pack whose zip is gone shows an AlertDialog. Its positive button
        // must end on a ModulesActivity once knee_mri has been downloaded a second time.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.run(viewer, 60000, a -> a instanceof ModulesActivity) instanceof ModulesActivity);
        assertEquals(2, server.zipDownloads("knee_mri"));
    }

    @Test
    public void withoutNetworkTheDialogShowsTheMessageWithResumeAndQuit() throws InterruptedException {
        // A null active network info is what this test uses to mean that no connection is
        // available.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startUntilShown(R.string.no_internet_connexion);
        List<String> texts = Screens.visibleTexts();
        assertTrue(texts.contains(context.getString(R.string.resume)));
        assertTrue(texts.contains(context.getString(R.string.quit)));
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndResumeRunsAgain() throws Exception {
        // The port is kept so that a new server can later listen on the same address the first one
        // had.
        int port = new URL(server.address()).getPort();
        server.stop();
        SplashScreenActivity splash = startUntilShown(R.string.invalid_server_response);

        // The server comes back before okButton is pressed, so the retry that okButton starts
        // finds it running.
        server = StandInServer.start(port);
        click(splash, R.id.okButton);
        Activity a = Screens.run(splash, 60000, x -> x instanceof ModulesActivity);
        assertTrue(Screens.visibleTexts().toString(), a instanceof ModulesActivity);
    }

    @Test
    public void onMobileDataTheUserIsAskedBeforeDownloading() throws Exception {
        Screens.setNetwork(ConnectivityManager.TYPE_MOBILE);
        SplashScreenActivity splash = startUntilShown(R.string.continue_anyway);
        // Zero downloads while the continue_anyway prompt is showing proves that the question
        // comes before any zip is fetched.
        assertEquals(0, server.zipDownloads());

        click(splash, R.id.okButton);
        assertTrue(Screens.run(splash, 60000, a -> a instanceof ModulesActivity) instanceof ModulesActivity);
        assertEquals(MODULES.length, server.zipDownloads());
    }

    @Test
    public void notEnoughSpaceStopsBeforeDownloading() throws InterruptedException {
        // Registers 100 blocks with 10 free and 10 available for the external files dir, so the
        // space check sees almost nothing left.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100, 10, 10);
        startUntilShown(R.string.not_enough_space);
        assertEquals(0, server.zipDownloads());
    }

    @Test
    public void missingStorageIsReported() throws InterruptedException {
        // MEDIA_REMOVED is the storage state that must produce the missing_external_storage
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startUntilShown(R.string.missing_external_storage);
    }
}
