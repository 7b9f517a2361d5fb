/*
 * Static helpers for Robolectric tests. prepareDevice and setNetwork set up storage, device id and
 * network, and startServer and startApp bring the app up. run is the core loop: it advances the
 * main looper, follows each started activity and checks a Condition, and startApp, settle and the
 * account helpers all build on it. The text helpers walk the window roots from WindowManagerGlobal
 * depth first, and savePng composes those roots into one picture.
 */
package fensator.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import fensator.library.activities.ModulesActivity;
import fensator.library.activities.SplashScreenActivity;
import fensator.library.application.FensaTorApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as the platform would under Robolectric: runs the main looper while background
 * work goes on, starts each activity that the current one starts, and reads or draws what the
 * windows show.
 */
public final class Screens {

    private Screens() { }

    /**
     * Gives the simulated device what a phone has: mounted storage with 1 GiB free (in the app's
     * folder, and in the whole external storage, which the older screens' splash checks), a device
     * id and a Wi-Fi connection.
     */
    public static void prepareDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // registerStats takes a total, a free and an available block count; all three are equal,
        // so the volume reads as wholly unused. Each path is registered separately because stats
        // are looked up by path.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 262144, 262144, 262144);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Connects the device to a network of the given type.
     */
    public static void setNetwork(int type) {
        Context context = RuntimeEnvironment.getApplication();
        // Reports the network as available and connected, replacing any earlier active network, so
        // a later call switches the type.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Points the app at a server.
     */
    public static void setServer(String address) {
        // commit writes synchronously, so the address is stored before the app next reads the
        // preferences.
        FensaTorApplication.getPreferences().edit().putString("server_address", address).commit();
    }

    /**
     * Prepares the device and points the app at a new server stand-in, returned to be stopped
     * after the test.
     */
    public static StandInServer startServer() throws IOException {
        // Device setup comes first, so a test that calls only this also gets storage and Wi-Fi.
        prepareDevice();
        StandInServer server = StandInServer.start(0);
        setServer(server.address());
        return server;
    }

    /**
     * Starts the app from its launcher: the splash screen installs the packs, then the modules
     * screen opens and is returned.
     */
    public static ModulesActivity startApp() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Waits up to 60 s. If the modules screen never comes up, the cast of the returned
        // activity throws ClassCastException.
        return (ModulesActivity) run(splash, 60000, a -> a instanceof ModulesActivity);
    }

    /**
     * Runs the app from the given activity for up to the given time, following the activities it
     * starts; stops early when the condition holds. Returns the activity on top at the end.
     */
    public static Activity run(Activity activity, long millis, Condition until) throws InterruptedException {
        // The deadline is in real time. Each pass moves the looper clock 50 ms and then sleeps 50
        // ms so background threads make progress, so a 1000 ms run makes at most about twenty
        // passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves on with the real one, so delayed work runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity removes the intent from the queue; an intent with no
            // component, such as an implicit one, is passed over.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = start(next);
                // Skips the sleep and the condition, so the new activity gets its first pass at
                // once.
                continue;
            }
            // The condition sees the current top activity; with null, the loop runs the full time.
            if (until != null && until.holds(activity)) {
                break;
            }
            Thread.sleep(50);
        }
        return activity;
    }

    /**
     * Draws the window twice, 600 ms apart, with the frame time as the screen does frame after
     * frame: views that lay out or schedule work when drawn (the viewer's slice fits its image and
     * schedules the overlays) do so, and view animations move on with the frame time.
     */
    public static Activity settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            View window = activity.getWindow().getDecorView();
            // mAttachInfo and mDrawingTime are hidden platform fields read by name. Drawing uses
            // this time, so setting it to now lets view animations advance.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            // Runs 600 ms after each draw and follows any started activity, so the activity
            // returned may differ from the one passed in.
            activity = run(activity, 600, null);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // Loads the explicit component's class by name; the unchecked cast is why the warning
            // is suppressed.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The intent goes to buildActivity so the started activity sees its extras, and setup
            // brings it to resumed.
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e) {
            // A class missing from the classpath becomes an unchecked exception, so callers need
            // no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The texts that the windows show, top window last.
     */
    public static List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        // Views that are not shown are left out along with their subtrees. Order follows the
        // window list, then goes depth first with parents before children.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    /**
     * Clicks the shown view that holds the text, or its nearest clickable parent, as a tap on it.
     */
    public static void click(String text) {
        // Windows are searched in WindowManagerGlobal's order, and the first one with a shown
        // match and a clickable ancestor wins. A window whose match has no clickable ancestor is
        // passed over for the next one.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = findText(root, text);
            while (view != null && !view.isClickable()) {
                view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
            }
            if (view != null) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test and lists the shown texts, to show what was there instead.
        throw new AssertionError("No view shows " + text + " in " + visibleTexts());
    }

    /**
     * The first view of the type under the given one (itself included) that shows the text, or
     * any view of the type when the text is null.
     */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // Unlike click, this also looks at hidden views. contentEquals compares characters, so
        // styled text matches a plain string.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The clickable view (a list or grid cell) that holds the text in the activity's window.
     */
    public static View cell(Activity activity, String text) {
        // Only the activity's own window is searched, so a cell inside a dialog is not found here.
        View view = find(activity.getWindow().getDecorView(), TextView.class, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View findText(View view, String text) {
        // isShown is false when this view or any ancestor is not visible, so the whole subtree is
        // pruned.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so blank labels do not appear in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws every window, a smaller one (a dialog) centred over the full-screen ones, and saves
     * the picture as PNG.
     */
    public static void savePng(Activity activity, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        int width = screen.getWidth();
        int height = screen.getHeight();
        // The picture takes the size of the activity's decor view, and the other windows are drawn
        // into that same area.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Copied, so sorting does not reorder the platform's own list.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Full-screen windows first, then the smaller ones over them.
        roots.sort((a, b) -> Integer.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight()));
        for (View root : roots) {
            if (!root.isShown()) {
                continue;
            }
            // save and restore keep each window's translation from carrying over to the next.
            canvas.save();
            // A window smaller in either direction first dims what is already drawn, then is
            // centred. For example, a 900×600 window on a 1233×2673 screen is shifted by 166.5 and
            // 1036.5 pixels.
            if (root.getWidth() < width || root.getHeight() < height) {
                canvas.drawColor(0x99000000);
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the file whatever happens.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * run tests it after each pass, and returning true ends the run early.
     */
    public interface Condition {
        boolean holds(Activity activity);
    }
}
