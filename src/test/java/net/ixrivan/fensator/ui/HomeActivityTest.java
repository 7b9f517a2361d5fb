/*
 * Runs the older phone and tablet home screens against a StandInServer on a prepared device. It
 * covers the module list and its icons, grouping by region or by type, the rating and quit
 * dialogs, login and licence checks, and the in-app product screens. Setup marks both bundles of
 * every sample module as installed at version 1, so starting home downloads nothing. The tests
 * seed and read the default shared preferences, the IxrivanApp singleton and the server's records,
 * so all seeding must come before OlderScreens.home.
 */
package net.ixrivan.fensator.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensator.library.Screens;

import net.ixrivan.fensator.R;
import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.database.InAppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.OlderScreensEndpoints;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HomeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private StandInServer server;

    @Before
    public void installedDevice() throws Exception {
        // prepareDevice returns the server, kept so that @After can stop it and the tests can read
        // what it recorded.
        server = OlderScreens.prepareDevice();
        // The bundles are installed and current: the start downloads nothing.
        for (String module : new String[] { "knee_mri", "thorax_ct", "head_ct", "lumbar_spine" }) {
            prefs.edit().putFloat(module + "_1ModuleVersion", 1F).putFloat(module + "_2ModuleVersion", 1F).commit();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static int iconColour(View row) {
        ImageView icon = (ImageView) ((RelativeLayout) row).getChildAt(0);
        // The first child of a row is its icon. The pixel at (0, 0) is masked with 0xFFFFFF to
        // drop alpha, so an opaque 0xFF9E9E9E becomes 0x9E9E9E.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) & 0xFFFFFF;
    }

    private static View rowOf(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A module row is a RelativeLayout whose second child is the name TextView; children
            // of any other kind are skipped.
            if (row instanceof RelativeLayout && name.equals(((TextView) ((RelativeLayout) row).getChildAt(1)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + name);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePhoneListShowsTheModulesDemoIconsForTheUnboughtAndAModuleOpensItsSeries() throws Exception {
        HomeActivity home = OlderScreens.home();
        assertTrue(Screens.visibleTexts().containsAll(Arrays.asList("Knee MRI", "Thorax CT", "Head CT", "Lumbar spine",
            context.getString(R.string.ImageCount, 10) + " (" + context.getString(R.string.Series, 2) + ")")));
        LinearLayout list = home.findViewById(R.id.module_LinearLayout);
        // The grey icon marks the unbought Head CT, and Knee MRI's icon differs from it.
        assertEquals(0x9E9E9E, iconColour(rowOf(list, "Head CT")));
        assertFalse(0x9E9E9E == iconColour(rowOf(list, "Knee MRI")));

        rowOf(list, "Knee MRI").performClick();
        // Clicking a row starts the series screen and sets the module's title, bundle and series
        // on the IxrivanApp singleton; the second series' bundle is knee_mri_2.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SerieMobileActivity.class.getName(), next.getComponent().getClassName());
        IxrivanApp app = IxrivanApp.getInstance();
        assertEquals("Knee MRI", app.getModuleTitle());
        assertEquals("knee_mri", app.getBundleName());
        assertEquals("knee_mri_2", app.getCategories()[1].getBundleName());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void theTabletGridsGroupTheModulesByRegionOrByTypeAndACellOpensTheViewer() throws Exception {
        HomeActivity home = OlderScreens.home();
        List<String> texts = Screens.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Head and neck", "Thorax, abdomen and pelvis", "Musculoskeletal", "Head CT")));
        // The type label CT is absent while grouping by region, and the region titles are gone
        // after switching to type.
        assertFalse(texts.contains("CT"));

        Screens.click(context.getString(R.string.sort_by_type));
        // The main looper is advanced 100 ms so that the regrouping has finished before the texts
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        texts = Screens.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("CT", "MRI", "Head CT")));
        assertFalse(texts.contains("Head and neck"));

        OlderScreens.clickCell(home, "Head CT");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ImgRadioActivity.class.getName(), next.getComponent().getClassName());
        // A grid cell opens the viewer directly on the first series' bundle, head_ct_1, with its 5
        // images.
        assertEquals("head_ct_1", IxrivanApp.getInstance().getBundleName());
        assertEquals(5, IxrivanApp.getInstance().getImageCount());
    }

    @Test
    public void afterTenStartsAndFifteenDaysTheUserIsAskedToRateOnceAndQuitAsksFirst() throws Exception {
        // The launch count is 10, and the last rating prompt is set 16 days back in seconds (16 *
        // 24 * 3600), past the 15 days the prompt waits for.
        prefs.edit().putInt("nbFoisLance", 10).putLong("lastPopUpRate", System.currentTimeMillis() / 1000 - 16 * 24 * 3600).commit();
        HomeActivity home = OlderScreens.home();
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.textRate)));
        Screens.click(context.getString(R.string.noRate));
        // Declining stores canProposeRate as false, so the user is asked only once.
        assertFalse(prefs.getBoolean("canProposeRate", true));

        // Back asks before quitting: No keeps the activity, and Yes finishes it and sets
        // exitRequested.
        home.onBackPressed();
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.quit)));
        Screens.click(context.getString(R.string.no));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        Screens.click(context.getString(R.string.yes));
        // Destroying it now would end the process (System.exit), as quitting is meant to.
        assertTrue(home.isFinishing() && home.exitRequested);
    }

    @Test
    public void theLoginGoesToTheStandInWhoseLicenceDoesNotCheckSoTheUserStaysInInAppMode() throws Exception {
        HomeActivity home = OlderScreens.home();
        Screens.click(context.getString(R.string.login));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextLogin)).setText("jane");
        ((EditText) dialog.findViewById(R.id.editTextPwd)).setText("secret");
        Screens.click(context.getString(R.string.ok));
        String invalid = context.getString(R.string.invalidLicense);
        // Screens.run steps the activity until the invalid-licence text shows, up to the 10000
        // limit; the assertion that follows fails if the text never appeared.
        Screens.run(home, 10000, a -> Screens.visibleTexts().contains(invalid));
        assertTrue(Screens.visibleTexts().contains(invalid));
        // The server recorded one login, for jane, yet the data path stays inapp and the login
        // button is shown instead of the logout one.
        assertEquals(Arrays.asList("jane"), OlderScreensEndpoints.of(server).logins());
        assertEquals("inapp", IxrivanApp.getInstance().getDataPath());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void aSessionWhoseLicenceDoesNotCheckIsLoggedOut() throws Exception {
        // The data path and preferences describe a session signed in now with uid 1. Starting home
        // must log it out, reset the connection time to 0 and show the in-app icon.
        IxrivanApp.getInstance().setDataPath("ixrivan");
        prefs.edit().putLong("timestampLastConnection", System.currentTimeMillis() / 1000).putLong("uid", 1)
            .putString("signature", "").commit();
        HomeActivity home = OlderScreens.home();
        assertEquals("inapp", IxrivanApp.getInstance().getDataPath());
        assertEquals(0, prefs.getLong("timestampLastConnection", -1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.icone_inapp).getVisibility());
    }

    @Test
    public void theProductsShowTheirModulesAndBuyingOrRestoringThroughTheMarketStandInLeavesThemUnpaid() throws Exception {
        HomeActivity home = OlderScreens.home();
        // Starting home restores transactions, which the BillingRequest log records as RESULT_OK.
        assertTrue(ShadowLog.getLogsForTag("BillingRequest").toString().contains("RESTORE_TRANSACTIONS : RESULT_OK"));

        home.findViewById(R.id.icone_inapp).performClick();
        // Screens.run returns the first activity matching the predicate, here the product list
        // opened by the in-app icon.
        Activity products = Screens.run(home, 5000, a -> a instanceof InAppActivity);
        assertTrue(Screens.visibleTexts().containsAll(Arrays.asList(context.getString(R.string.title002),
            context.getString(R.string.title003), context.getString(R.string.title004))));
        Screens.click(context.getString(R.string.title002));
        Activity details = Screens.run(products, 5000, a -> a instanceof InAppDetailsActivity);
        // Product 002 lists one module, Head CT, followed by a newline.
        assertEquals(context.getString(R.string.xmodules, 1), ((TextView) details.findViewById(R.id.nb_modules)).getText().toString());
        assertEquals("Head CT\n", ((TextView) details.findViewById(R.id.modules)).getText().toString());

        details.findViewById(R.id.btBuy).performClick();
        // Idling the main looper lets the purchase request finish. Billing is unavailable, so the
        // buy button stays and 002 is still not purchased.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("BillingRequest").toString().contains("REQUEST_PURCHASE : RESULT_BILLING_UNAVAILABLE"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btBuy).getVisibility());
        InAppManager purchases = new InAppManager(context);
        purchases.open();
        assertFalse(purchases.isPurchased("002"));

        // Only the test's own call sets a purchase.
        purchases.setPurchased("002", true);
        purchases.close();
        // A new details screen then shows the already-purchased notice and hides the buy button.
        Activity again = Screens.start(new Intent(context, InAppDetailsActivity.class));
        assertEquals(View.VISIBLE, again.findViewById(R.id.already_purchase).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btBuy).getVisibility());
    }
}
