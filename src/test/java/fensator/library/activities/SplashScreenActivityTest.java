package fensator.library.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;

import fensator.library.R;
import fensator.library.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void prepareDevice() {
        Screens.prepareDevice();
    }

    @Test
    public void launcherShowsItsProgressDialog() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("splashscreen_progress_fragment_tag");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void withoutNetworkTheDialogShowsTheMessageWithResumeAndQuit() throws InterruptedException {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final String message = context.getString(R.string.no_internet_connexion);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Screens.run(activity, 20000, a -> Screens.visibleTexts().contains(message));
        List<String> texts = Screens.visibleTexts();
        assertTrue(texts.toString(), texts.contains(message));
        assertTrue(texts.contains(context.getString(R.string.resume)));
        assertTrue(texts.contains(context.getString(R.string.quit)));
    }
}
