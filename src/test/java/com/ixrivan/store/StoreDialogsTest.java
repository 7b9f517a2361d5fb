/*
 * Robolectric tests of the store dialogs. Each test starts a fresh session, a StandInServer and
 * the app, registers a member through the drawer, then drives the subscribe, purchase, restore or
 * premium dialog. Assertions read the shown texts, the fragment manager, the call counts the
 * server recorded and UserSession's state, which stays MEMBER throughout.
 */
package com.ixrivan.store;

import android.content.Context;

import fensator.library.Accounts;
import fensator.library.R;
import fensator.library.Screens;
import fensator.library.activities.ModulesActivity;
import fensator.library.fragments.PremiumContentDialogFragment;
import fensator.library.session.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscribe and restore from the modules screen's drawer, against the server and billing
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StoreDialogsTest {

    /**
     * Compared word for word with the shown texts, so it must match the app's message exactly.
     */
    private static final String BILLING_UNPAID = "Google Play billing is not available in this build: nothing was purchased.";

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ModulesActivity modules;

    /**
     * Order matters here. The session is cleared before the app starts, and the server exists
     * before the app, so the app is pointed at it; register runs last, on the opened modules
     * screen.
     */
    @Before
    public void startAsAMember() throws Exception {
        Accounts.newProcess();
        server = Screens.startServer();
        modules = Screens.startApp();
        Accounts.register(modules, "ann@example.org", "secret1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits up to 20 s for the invalid-response text, since the condition never holds. It returns
     * the dialog found by its tag, or null if none is attached.
     */
    private SubscribeDialog subscribe() throws InterruptedException {
        Accounts.openDrawerItem(modules, R.string.subscribe);
        Accounts.runUntil(modules, a -> false, context.getString(R.string.invalid_server_response));
        return (SubscribeDialog) modules.getSupportFragmentManager().findFragmentByTag("SUBSCRIBE_FRAGMENT_TAG");
    }

    @Test
    public void subscribingAsksForTheOfferWhichHoldsNoValidSignature() throws Exception {
        subscribe();
        // Exactly one request to that path, as counted by the server.
        assertEquals(1, server.calls("getavailablesubscription/2"));
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.invalid_server_response)));
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());

        // OK removes the subscribe fragment, so its tag no longer finds it.
        Screens.click(context.getString(android.R.string.ok));
        assertNull(modules.getSupportFragmentManager().findFragmentByTag("SUBSCRIBE_FRAGMENT_TAG"));
    }

    @Test
    public void aPurchaseEndsUnpaidAndTheUserStaysAMember() throws Exception {
        // The offer never verifies (no key), so the dialog's purchase step is run as it runs after
        // a verified offer.
        SubscribeDialog dialog = subscribe();
        // Called directly with the server's subscription, skipping the offer check that fails in
        // the test above.
        dialog.launchPurchaseFlow(StandInServer.SUBSCRIPTION);
        Accounts.runUntil(modules, a -> false, BILLING_UNPAID);
        assertTrue(Screens.visibleTexts().contains(BILLING_UNPAID));
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());
        // No authenticate/2 call reached the server after the unpaid purchase.
        assertEquals(0, server.calls("authenticate/2"));
    }

    @Test
    public void restoringFindsNothingToRestore() throws Exception {
        Accounts.openDrawerItem(modules, R.string.restore);
        String nothing = context.getString(R.string.nothing_to_restore);
        Accounts.runUntil(modules, a -> false, nothing);
        assertTrue(Screens.visibleTexts().contains(nothing));

        Screens.click(context.getString(android.R.string.ok));
        assertNull(modules.getSupportFragmentManager().findFragmentByTag("RESTORE_FRAGMENT_TAG"));
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());
        assertEquals(0, server.calls("authenticate/2"));
    }

    @Test
    public void aMemberTappingAPremiumOrPackModuleGetsThePremiumDialog() throws Exception {
        for (String module : new String[] { "Thorax CT", "Head CT" }) {
            Screens.click(module);
            // One second lets the tap's work and the dialog's fragment transaction run.
            Screens.run(modules, 1000, null);
            PremiumContentDialogFragment dialog = (PremiumContentDialogFragment) modules.getSupportFragmentManager()
                .findFragmentByTag(PremiumContentDialogFragment.TAG);
            assertNotNull(module, dialog);
            // getNextStartedActivity takes the intent off Robolectric's queue, so null means the
            // tap started nothing.
            assertNull(module, shadowOf(modules).getNextStartedActivity());
            // Dismissed and given 200 ms, so the next module's cell is tapped on the screen
            // without the dialog.
            dialog.dismiss();
            Screens.run(modules, 200, null);
        }
    }
}
