/*
 * Base activity that applies FensaTorApplication's context setup when a context is attached and
 * again on each resume, and forwards configuration changes to it. It also locks the screen to
 * portrait unless the is_tablet boolean resource is true.
 */
package fensator.library.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;

import fensator.library.application.FensaTorApplication;

import net.ixrivan.fensator.R;

public abstract class AbstractActivity extends AppCompatActivity {

    public boolean isPhone() {
        return !getResources().getBoolean(R.bool.is_tablet);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Runs before super so the base context is prepared before the activity wraps it.
        FensaTorApplication.configureContext(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FensaTorApplication.updateConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPhone()) {
            // Locks portrait when the device is not a tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        // Repeated on every resume, not only at attach time.
        FensaTorApplication.configureContext(this);
        super.onResume();
    }
}
