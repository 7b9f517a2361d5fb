/*
 * Drives the My account screen end to end against a StandInServer started fresh for each test,
 * covering registration, login, logout, refusals, form checks and session restore. Each test
 * starts the app through Screens and acts through Accounts helpers. It then checks three things
 * together: the calls the server counted per endpoint, the static UserSession state, and whether a
 * user row is stored in the secondary database. Accounts.newProcess runs before the server starts.
 * It runs again inside tests that need the next startApp to read the session back from storage.
 */
package fensator.library.fragments;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import fensator.library.Accounts;
import fensator.library.R;
import fensator.library.Screens;
import fensator.library.activities.ModulesActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.session.UserSession;
import fensator.library.storage.tables.UserTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ProfileFragmentTest {

    private static final String LOGIN = "ann@example.org";
    private static final String PASSWORD = "secret1";

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        Accounts.newProcess();
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * True when the user table has at least one row; the cursor is stepped only once, so any row
     * counts.
     */
    private boolean userSaved() {
        return UserTable.queryUser(FensaTorApplication.getSecondaryDatabase()).moveToNext();
    }

    @Test
    public void registeringFromMyAccountMakesAMemberThatTheDrawerShows() throws Exception {
        ModulesActivity modules = Screens.startApp();
        Accounts.register(modules, LOGIN, PASSWORD);
        // Exactly one register call: the account is made by a single request, with no second
        // register call and no login call.
        assertEquals(1, server.calls("register/2"));
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());
        assertTrue(userSaved());

        Accounts.openDrawer(modules);
        assertTrue(Screens.visibleTexts().contains(LOGIN));
        Screens.click(context.getString(R.string.my_account));
        List<String> texts = Screens.visibleTexts();
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.email_info, LOGIN)));
        assertTrue(texts.contains(context.getString(R.string.status_info, context.getString(R.string.status_member))));
    }

    @Test
    public void aRegistrationEndingAfterTheAppWentToTheBackgroundClosesItsDialog() throws Exception {
        ModulesActivity modules = Screens.startApp();
        Accounts.openDrawerItem(modules, R.string.my_account);
        // The My account screen is found by its fragment tag, and its fields are filled directly
        // rather than through Accounts.submit so that each step after the click can be followed.
        View form = modules.getSupportFragmentManager().findFragmentByTag("PROFILE_FRAGMENT_TAG").getView();
        ((EditText) form.findViewById(R.id.username)).setText(LOGIN);
        ((EditText) form.findViewById(R.id.password)).setText(PASSWORD);
        form.findViewById(R.id.button_register).performClick();
        // Running the pending transactions makes the progress fragment added by the click findable
        // by its tag at once.
        modules.getSupportFragmentManager().executePendingTransactions();
        Fragment progress = modules.getSupportFragmentManager().findFragmentByTag("registering_progress_fragment");
        // The user leaves the app before the server answers: the screen saves its state.
        Instrumentation instrumentation = ReflectionHelpers.getField(modules, "mInstrumentation");
        instrumentation.callActivityOnPause(modules);
        instrumentation.callActivityOnSaveInstanceState(modules, new Bundle());
        instrumentation.callActivityOnStop(modules);

        // The progress reference was taken before the pause, so the loop waits on that same dialog
        // fragment until it is no longer added.
        Accounts.runUntil(modules, a -> !progress.isAdded());
        assertFalse(progress.isAdded());
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());
    }

    @Test
    public void loggingOutClearsTheSessionAndLoggingInBringsItBack() throws Exception {
        ModulesActivity modules = Screens.startApp();
        Accounts.register(modules, LOGIN, PASSWORD);
        Accounts.logout(modules);
        assertTrue(UserSession.isGuest());
        assertFalse(userSaved());
        Accounts.openDrawer(modules);
        assertTrue(Screens.visibleTexts().contains(context.getString(R.string.status_unregistered)));

        Screens.click(context.getString(R.string.my_account));
        Accounts.submit(modules, LOGIN, PASSWORD, R.id.button_login);
        // Logging back in uses the authenticate endpoint once and brings back the member state and
        // the email.
        assertEquals(1, server.calls("authenticate/2"));
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());
        assertEquals(LOGIN, UserSession.getInstance().getEmail());
    }

    @Test
    public void theServersRefusalsAreShownAndLeaveAGuest() throws Exception {
        ModulesActivity modules = Screens.startApp();
        Accounts.register(modules, LOGIN, PASSWORD);
        Accounts.logout(modules);

        Accounts.openDrawerItem(modules, R.string.my_account);
        // The last argument is the message the server is expected to answer with. Registering a
        // login that already exists gets LOGIN_USED, and the dialog must be closed with OK before
        // the next submit.
        Accounts.submit(modules, LOGIN, "other", R.id.button_register, StandInServer.LOGIN_USED);
        assertTrue(Screens.visibleTexts().contains(StandInServer.LOGIN_USED));
        Screens.click(context.getString(android.R.string.ok));

        Accounts.submit(modules, LOGIN, "wrong", R.id.button_login, StandInServer.WRONG_PASSWORD);
        assertTrue(Screens.visibleTexts().contains(StandInServer.WRONG_PASSWORD));
        // Neither refusal leaves a session or a stored user behind.
        assertTrue(UserSession.isGuest());
        assertFalse(userSaved());
    }

    @Test
    public void theFormsOwnChecksShowTheirMessages() throws Exception {
        ModulesActivity modules = Screens.startApp();
        Accounts.openDrawerItem(modules, R.string.my_account);
        // Login checks the lengths of the username and the password. Register checks the email's
        // length and then its form, so "ann" passes the length check but not the email check. Each
        // case is read from the latest toast.
        Accounts.submit(modules, "", PASSWORD, R.id.button_login);
        assertEquals(context.getString(R.string.msg_short_username), ShadowToast.getTextOfLatestToast());
        Accounts.submit(modules, LOGIN, "", R.id.button_login);
        assertEquals(context.getString(R.string.msg_short_password), ShadowToast.getTextOfLatestToast());
        Accounts.submit(modules, "", PASSWORD, R.id.button_register);
        assertEquals(context.getString(R.string.msg_short_email), ShadowToast.getTextOfLatestToast());
        Accounts.submit(modules, "ann", PASSWORD, R.id.button_register);
        assertEquals(context.getString(R.string.msg_invalid_email), ShadowToast.getTextOfLatestToast());
        Accounts.submit(modules, LOGIN, "", R.id.button_register);
        assertEquals(context.getString(R.string.msg_short_password), ShadowToast.getTextOfLatestToast());
        // None of the five refused forms reached the server.
        assertEquals(0, server.calls("register/2") + server.calls("authenticate/2"));
    }

    @Test
    public void theSessionIsRestoredAfterARestart() throws Exception {
        Accounts.register(Screens.startApp(), LOGIN, PASSWORD);
        // The app starts again as a new process after the registration, so the member state must
        // come from storage.
        Accounts.newProcess();

        ModulesActivity modules = Screens.startApp();
        assertEquals(UserSession.UserState.MEMBER, UserSession.getCurrentState());
        assertEquals(LOGIN, UserSession.getInstance().getInfo1());
        Accounts.openDrawer(modules);
        assertTrue(Screens.visibleTexts().contains(LOGIN));
        // The register count still holds the one call from the first start, and no authenticate
        // call means the restart did not log in again.
        assertEquals(1, server.calls("register/2"));
        assertEquals(0, server.calls("authenticate/2"));
    }

    @Test
    public void anExpiredSessionIsLoggedOutOnTheModulesScreenKeepingTheLogin() throws Exception {
        UserSession session = new UserSession();
        // An answer with expire set to 1 is parsed and persisted before the app starts, giving a
        // member session that the start must treat as expired.
        session.parseResponse("{\"userId\": 7, \"state\": \"MEMBER\", \"email\": \"" + LOGIN + "\", \"expire\": 1}",
            LOGIN, PASSWORD, "1");
        session.persistSession();
        Accounts.newProcess();

        ModulesActivity modules = Screens.startApp();
        assertTrue(UserSession.isGuest());
        assertFalse(userSaved());
        Accounts.openDrawerItem(modules, R.string.my_account);
        EditText login = modules.getSupportFragmentManager().findFragmentByTag("PROFILE_FRAGMENT_TAG")
            .getView().findViewById(R.id.username);
        // The session is dropped, but the login stays in the form's username field for the next
        // sign-in.
        assertEquals(LOGIN, login.getText().toString());
    }
}
