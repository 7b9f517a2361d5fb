/*
 * Forwards each deep-link intent, with its data and extras, to another screen and then finishes
 * itself. It targets ModulesActivity if the application has already started, and otherwise
 * SplashScreenActivity with a custom transition.
 */
package fensator.library.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;

import android.support.v4.content.ContextCompat;

import fensator.library.application.FensaTorApplication;

import net.ixrivan.fensator.R;

public class DeepLinkEntryPointActivity extends AbstractActivity {
    public final void launchTarget(Intent intent) {
        Bundle bundle = null;

        if (FensaTorApplication.started) {
            intent.setClass(this, ModulesActivity.class);
        } else {
            bundle = ActivityOptions.makeCustomAnimation(
                this,
                R.anim.app_link_out_transition,
                R.anim.app_link_out_transition
            ).toBundle();
            intent.setClass(this, SplashScreenActivity.class);
        }

        // NEW_TASK together with CLEAR_TASK clears the task that holds the target, so the link
        // opens on a fresh stack.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        ContextCompat.startActivity(this, intent, bundle);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        launchTarget(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchTarget(intent);
    }
}
