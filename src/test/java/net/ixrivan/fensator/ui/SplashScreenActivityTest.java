/*
 * Checks how the splash installs the modules before the catalogue opens, and where it stops on
 * each failure: no network, no Wi-Fi, no storage or free space, an unreachable server, a bad
 * response and a stalled download. Most tests use the StandInServer from
 * OlderScreens.prepareDevice and count its downloads. Others start their own loopback HttpServer
 * through serve, which points the app at it and keeps it in other so the teardown can stop it.
 * Each test checks the message shown and how many downloads happened.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fensator.library.Screens;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.OlderScreensEndpoints;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SplashScreenActivityTest {

    /**
     * The nine bundles a full install must leave on the device; their count is also the number of
     * downloads the server should see.
     */
    private static final String[] BUNDLES = { "knee_mri_1", "knee_mri_2", "thorax_ct_1", "thorax_ct_2", "head_ct_1",
        "head_ct_2", "lumbar_spine_1", "lumbar_spine_2", "hip_ct_1" };

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Stays null unless the test called serve.
     */
    private HttpServer other;

    @Before
    public void prepareDevice() throws Exception {
        server = OlderScreens.prepareDevice();
    }

    @After
    public void stopServers() {
        server.stop();
        if (other != null) {
            // Stops at once, without waiting for open exchanges.
            other.stop(0);
        }
    }

    @Test
    public void installsTheBundlesWithProgressThenOpensTheCatalogueAndTheNextStartDownloadsNothing() throws Exception {
        assertTrue(OlderScreens.start(null) instanceof HomeActivity);
        for (String bundle : BUNDLES) {
            File folder = new File(IxrivanApp.getInstance().getStorageDir(), ".ixrivan/" + bundle + ".bundle");
            // Every bundle folder needs its labels file and its third slice image.
            assertTrue(bundle, new File(folder, "labels.plist").isFile());
            assertTrue(bundle, new File(folder, bundle + "-images-0003.jpg").isFile());
        }
        // Folders nested inside one bundle, a contrast's slices and a subcategory's layer, must be
        // unpacked too.
        assertTrue(new File(IxrivanApp.getInstance().getStorageDir(), ".ixrivan/knee_mri_1.bundle/contraste_t2/knee_mri_1-images-0001.jpg").isFile());
        assertTrue(new File(IxrivanApp.getInstance().getStorageDir(), ".ixrivan/knee_mri_1.bundle/cruciate/knee_mri_1-images-0001.png").isFile());
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the last ProgressDialog among the dialogs shown. If none was shown, progress
            // stays null and the next line fails.
            progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
        }
        // Progress ends at 100 once every bundle is in.
        assertEquals(100, progress.getProgress());
        // One download per bundle, so nine.
        assertEquals(BUNDLES.length, OlderScreensEndpoints.of(server).downloads());

        assertTrue(OlderScreens.start(null) instanceof HomeActivity);
        // A second start with everything installed leaves the count at nine, so nothing is fetched
        // again.
        assertEquals(BUNDLES.length, OlderScreensEndpoints.of(server).downloads());
    }

    @Test
    public void withoutNetworkTheSplashSaysSoAndClosesOnOk() throws Exception {
        // Leaves no active network at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = OlderScreens.start(context.getString(R.string.noNetwork));
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.noNetwork)));
        Screens.click(context.getString(R.string.ok));
        // OK closes the splash, which has downloaded nothing.
        assertTrue(splash.isFinishing());
        assertEquals(0, OlderScreensEndpoints.of(server).downloads());
    }

    @Test
    public void withoutWifiTheUserIsAskedAndNothingIsDownloaded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is present but disconnected while mobile data is the active network, the case
        // where the app asks before downloading.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.DISCONNECTED));
        Screens.setNetwork(ConnectivityManager.TYPE_MOBILE);
        Activity splash = OlderScreens.start(context.getString(R.string.msgActivateWifi));
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.msgActivateWifi)));
        // Declining to turn on Wi-Fi closes the splash.
        Screens.click(context.getString(R.string.noActivateWifi));
        assertTrue(splash.isFinishing());
        assertEquals(0, OlderScreensEndpoints.of(server).downloads());
    }

    @Test
    public void withoutStorageOrFreeSpaceTheSplashSaysSoBeforeDownloading() throws Exception {
        // With no card mounted, the splash stops on the no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        OlderScreens.start(context.getString(R.string.noSdCard));
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.noSdCard)));

        // A large card with little space left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs uses 4096-byte blocks, so 262144 blocks make 1 GiB in total and 1000 free
        // blocks leave 4,096,000 bytes, which the app reports as too little.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 1000, 1000);
        OlderScreens.start(context.getString(R.string.lowSpace));
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.lowSpace)));
        // Neither refusal downloaded anything.
        assertEquals(0, OlderScreensEndpoints.of(server).downloads());
    }

    @Test
    public void anUnreachableServerOrABadResponseIsReportedAndTheCatalogueDoesNotOpen() throws Exception {
        // The app's server no longer answers, so the first request fails.
        server.stop();
        assertFalse(OlderScreens.start(context.getString(R.string.errorDownload)) instanceof HomeActivity);
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.errorDownload)));

        // Every path now gets a 200 response with an HTML page instead of the module list.
        serve(exchange -> answer(exchange, "<html>Not the modules</html>".getBytes(StandardCharsets.UTF_8), false));
        assertFalse(OlderScreens.start(context.getString(R.string.errorBadResponse)) instanceof HomeActivity);
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.errorBadResponse)));
    }

    @Test
    public void aDownloadThatStallsAsksToResumeThenGoesOn() throws Exception {
        // The first download stalls past the app's 10 s read timeout.
        AtomicInteger zipRequests = serveKnee("1", true);
        // The stall leaves the splash on the timeout message.
        Activity splash = OlderScreens.start(context.getString(R.string.downloadTimeout));
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.downloadTimeout)));
        Screens.click(context.getString(R.string.resume));
        // Resuming lets the install continue; the test allows up to 30 s for the catalogue.
        assertTrue(Screens.run(splash, 30000, a -> a instanceof HomeActivity) instanceof HomeActivity);
        // Two zip requests: the stalled one and the one after resuming.
        assertEquals(2, zipRequests.get());
        assertTrue(new File(IxrivanApp.getInstance().getStorageDir(), ".ixrivan/knee_mri_1.bundle/labels.plist").isFile());
    }

    @Test
    public void aModuleOfVersionOnePointThreeIsNotDownloadedAgainOnTheNextStart() throws Exception {
        // The version goes into the JSON unquoted, so it is the number 1.3.
        AtomicInteger zipRequests = serveKnee("1.3", false);
        assertTrue(OlderScreens.start(null) instanceof HomeActivity);
        assertTrue(OlderScreens.start(null) instanceof HomeActivity);
        // Two starts but one zip request, so version 1.3 counts as installed on the second start.
        assertEquals(1, zipRequests.get());
    }

    /** Serves the knee module alone at the given version; counts its zip requests, the first stalled when asked. */
    private AtomicInteger serveKnee(String version, boolean stallFirst) throws IOException {
        // The knee bundle's zip bytes come from the StandInServer's files, so this server hands
        // out the same content.
        byte[] zip = Files.readAllBytes(OlderScreensEndpoints.of(server).zip("knee_mri_1"));
        AtomicInteger zipRequests = new AtomicInteger();
        serve(exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("modules")) {
                answer(exchange, ("{\"modules\":[{\"name\":\"knee_mri_1\",\"version\":" + version + ",\"url\":\""
                    + "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/knee_mri_1.zip\"}]}").getBytes(StandardCharsets.UTF_8), false);
            } else {
                // incrementAndGet runs first on every zip request, so the count holds even when
                // nothing stalls. Only request 1 stalls, and only when asked to.
                answer(exchange, zip, zipRequests.incrementAndGet() == 1 && stallFirst);
            }
        });
        return zipRequests;
    }

    private static void answer(HttpExchange exchange, byte[] body, boolean stall) throws IOException {
        // The header promises the whole body even for a stall, so the client keeps waiting for the
        // rest until its read timeout.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A stall sends only the first 100 bytes.
            out.write(body, 0, stall ? 100 : body.length);
            out.flush();
            if (stall) {
                // Sleeps 12 s, past the app's 10 s timeout.
                Thread.sleep(12000);
            }
        } catch (InterruptedException | IOException e) {
            // A client that gave up, or an interrupted sleep, lands here, and the exchange is
            // closed.
            exchange.close();
        }
    }

    /** A server of the test's own on the loopback, at the app's server address. */
    private void serve(HttpHandler handler) throws IOException {
        // Port 0 takes any free port, and backlog 0 leaves the system default.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        other.createContext("/", handler);
        // Runs a thread per request, so the next request is served while a stalled one sleeps.
        other.setExecutor(Executors.newCachedThreadPool());
        other.start();
        // Points the app at this server's port in place of the StandInServer.
        Screens.setServer("http://127.0.0.1:" + other.getAddress().getPort() + "/");
    }
}
