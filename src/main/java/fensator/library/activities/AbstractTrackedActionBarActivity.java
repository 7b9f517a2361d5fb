/*
 * Ties screen tracking to the activity lifecycle. onStart and onStop report the same screen name
 * to the analytics tracker, and setContentView installs the layout's toolbar as the action bar.
 */
package fensator.library.activities;

import android.support.v7.widget.Toolbar;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;

/**
 * Base of the screens with an action bar whose display is tracked: the screen is reported to the
 * analytics tracker while it is started. Each layout holds the toolbar that serves as the action bar.
 */
public abstract class AbstractTrackedActionBarActivity extends AbstractActivity {

    // Module shown by the screen, when it shows one.
    protected Integer moduleId;

    /**
     * Name under which the screen is tracked.
     */
    public String getScreenName() {
        // Subclasses may override this, but the value must stay the same between onStart and
        // onStop so that each start is matched by its stop.
        return getClass().getSimpleName();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Done after super.setContentView because the toolbar exists only once the layout is
        // inflated; only this overload of setContentView installs it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_action_bar));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FensaTorApplication.getAnalytics().startScreen(getScreenName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FensaTorApplication.getAnalytics().stopScreen(getScreenName());
    }
}
