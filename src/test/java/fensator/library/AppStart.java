/*
 * Single-test JUnit class that main runs outside a build tool. It prepares the device, sets the
 * server if one is given, builds the chosen activity and runs it with Screens.run for
 * start.seconds, then saves a picture and prints the shown texts.
 */
package fensator.library;

import android.app.Activity;

import fensator.library.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as a user starts it: launches the launcher
 * activity (or the one named by -Dstart.activity=CLASS) on a phone on Wi-Fi with free storage
 * (with -Dserver=ADDRESS, pointed at that server), lets it run, the activities it starts
 * included, saves a picture of the screen it reaches to target/screen.png and prints the texts
 * shown there. Run it with the README's start commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    public static void main(String[] args) {
        // Set before runClasses, so Robolectric reads it when the runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Prints each failure's trace, then exits with code 0 when the test passed and 1
        // otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Screens.prepareDevice();
        if (System.getProperty("server") != null) {
            Screens.setServer(System.getProperty("server"));
        }
        // asSubclass throws ClassCastException when the named class is not an Activity; an unknown
        // name throws ClassNotFoundException.
        Class<? extends Activity> type = Class.forName(System.getProperty("start.activity",
            SplashScreenActivity.class.getName())).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Long.getLong falls back to 15 when the property is absent or not a number, which gives
        // 15000 ms.
        long seconds = Long.getLong("start.seconds", 15);
        // Reassigned because run returns whichever activity is on top at the end.
        activity = Screens.run(activity, seconds * 1000, null);
        Screens.savePng(activity, "target/screen.png");
        System.out.println("Screen: " + activity.getClass().getName() + " (picture: target/screen.png)");
        for (String text : Screens.visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
