/*
 * Static helpers built on Screens that reach the account screens the way a user does: open the
 * drawer, tap an item by its title, fill the profile fragment's form, then wait with runUntil.
 * runUntil never fails by itself; it returns once a text shows, the condition holds or 20 s pass,
 * and callers then assert on what is shown.
 */
package fensator.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import fensator.library.activities.ModulesActivity;
import fensator.library.session.UserSession;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the account and store screens: the modules screen's drawer, the account form.
 */
public final class Accounts {

    private Accounts() { }

    /**
     * What a new process has: the session not read from the user database yet (Robolectric keeps
     * the app's static fields from one test, or one start, to the next).
     */
    public static void newProcess() throws ReflectiveOperationException {
        // Uses reflection on UserSession's private static field. The null target works because the
        // field is static, and a renamed field makes this throw NoSuchFieldException.
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Opens the drawer with the action bar's menu button, as a tap on it. The drawer slides in its
     * draw pass, which Robolectric does not run by itself: the screen is drawn frame by frame.
     */
    public static void openDrawer(ModulesActivity modules) {
        shadowOf(modules).clickMenuItem(android.R.id.home);
        View screen = modules.getWindow().getDecorView();
        // A bitmap the size of the decor view. The activity must already be laid out, because a
        // zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = modules.findViewById(R.id.drawer_layout);
        // At most 100 frames of 16 ms each, about 1.6 s of looper time, stopping as soon as the
        // left drawer reports open.
        for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(Gravity.LEFT); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
        // Runs whatever the last frames posted, so the drawer's items are ready to click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the drawer and taps one of its items.
     */
    public static void openDrawerItem(ModulesActivity modules, int titleId) {
        openDrawer(modules);
        Screens.click(modules.getString(titleId));
    }

    /**
     * Runs until one of the texts shows or the condition holds.
     */
    public static void runUntil(Activity activity, Screens.Condition done, String... texts) throws InterruptedException {
        // Texts are checked before the condition. For example, runUntil(m, a -> false, t) returns
        // as soon as t shows, or after 20000 ms without an error.
        Screens.run(activity, 20000, a -> {
            for (String text : texts) {
                if (Screens.visibleTexts().contains(text)) {
                    return true;
                }
            }
            return done.holds(a);
        });
    }

    /**
     * Types the login and password into the account screen, taps its button and runs until the
     * screen is gone or shows one of the texts.
     */
    public static void submit(ModulesActivity modules, String login, String password, int buttonId, String... ends)
            throws InterruptedException {
        // The profile fragment must already be attached under this tag. The same instance is
        // captured, so the wait checks whether that screen has left.
        Fragment profile = modules.getSupportFragmentManager().findFragmentByTag("PROFILE_FRAGMENT_TAG");
        View view = profile.getView();
        ((EditText) view.findViewById(R.id.username)).setText(login);
        ((EditText) view.findViewById(R.id.password)).setText(password);
        // performClick runs the button's listener directly, without a touch event.
        view.findViewById(buttonId).performClick();
        runUntil(modules, a -> !profile.isAdded(), ends);
    }

    /**
     * Creates an account from the drawer's My account.
     */
    public static void register(ModulesActivity modules, String login, String password) throws InterruptedException {
        openDrawerItem(modules, R.string.my_account);
        submit(modules, login, password, R.id.button_register);
    }

    /**
     * Logs out from the drawer's My account: Log out, then yes in the confirmation.
     */
    public static void logout(ModulesActivity modules) throws InterruptedException {
        openDrawerItem(modules, R.string.my_account);
        Fragment profile = modules.getSupportFragmentManager().findFragmentByTag("PROFILE_FRAGMENT_TAG");
        profile.getView().findViewById(R.id.logout).performClick();
        // Runs the click's posted work, so the confirmation dialog exists before it is read as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No texts are passed, so only the profile's removal, or the 20 s cap, ends the wait.
        runUntil(modules, a -> !profile.isAdded());
    }
}
