/*
 * Shows a non-cancelable progress dialog, then starts a background DataLoader thread or goes
 * straight to ModulesActivity, depending on network and data availability. navigateToModules
 * forwards the launching intent's extras plus an optional message, then finishes this activity.
 * ProgressFragment is retained across configuration changes and keeps its indeterminate flag, so
 * its rebuilt view shows the last style set through updateProgressStyle.
 */
package fensator.library.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.AppCompatDialogFragment;
import android.support.v4.app.DialogFragment;

import fensator.library.application.FensaTorApplication;

import app.core.tasks.DataLoader;
import app.core.data.DataAvailability;
import app.core.util.DataLocation;

import net.ixrivan.fensator.R;

/**
 * Shows a progress dialog while the data is loaded in the background, then opens the modules screen.
 */
public class DataActivity extends AbstractActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag check stops a recreated activity from showing a second dialog or starting a
        // second load. The retained fragment survives recreation under the same tag.
        if (getSupportFragmentManager().findFragmentByTag(ProgressFragment.fragmentTag) == null) {
            final DialogFragment progressFragment = new ProgressFragment();
            progressFragment.show(getSupportFragmentManager(), ProgressFragment.fragmentTag);

            if (FensaTorApplication.isNetworkAvailable()) {
                // The loader thread starts only when DataAvailability reports a positive result
                // for the data directory and data info. Otherwise the modules screen opens with no
                // message.
                if (DataAvailability.isAvailable(DataLocation.getDataDirectory(), FensaTorApplication.getDataInfo())) {
                    Thread thread = new Thread(new DataLoader( this));
                    thread.start();
                } else {
                    navigateToModules(null);
                }
            } else {
                // With no network, no load is attempted and the modules screen receives the
                // localized no-connection text.
                navigateToModules(getString(R.string.no_internet_connexion));
            }
        }
    }

    public void navigateToModules(String resultMessage) {
        Intent intent = new Intent(this, ModulesActivity.class);
        // CLEAR_TOP removes activities above an existing ModulesActivity in the task instead of
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Extras that launched this screen are passed on as they are, so parameters meant for the
        // modules screen are kept.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        if (resultMessage != null) {
            // The key is a literal here, so the receiving screen must read the same string.
            intent.putExtra("AbstractMenuActivity_resultMessage", resultMessage);
        }

        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back does not return to the
        // progress dialog.
        finish();
    }

    /**
     * Progress indicator modal.
     */
    public static class ProgressFragment extends AppCompatDialogFragment {
        /**
         * Used both to show the dialog and to find an existing one in onCreate.
         */
        public static String fragmentTag = "DataProgressFragment";
        public ProgressBar progressBar;
        public TextView progressFractionText;
        public TextView progressPercentageText;
        public LinearLayout buttonLayout;
        public RelativeLayout progressLayout;
        public TextView statusText;
        /**
         * Kept in a field so that onCreateView can apply the last style again when the retained
         * fragment gets a new view.
         */
        public boolean indeterminate = true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, 0);
            // Keeps the fragment instance, its fields and its dialog state across activity
            // recreation.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_progress_bar, container);
            statusText = v.findViewById(R.id.statusText);
            progressLayout = v.findViewById(R.id.progressLayout);
            progressBar = v.findViewById(R.id.progressBar);
            progressFractionText = v.findViewById(R.id.progressAsFraction);
            progressPercentageText = v.findViewById(R.id.progressAsPercentage);
            buttonLayout = v.findViewById(R.id.buttonLayout);
            progressLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            statusText.setText(R.string.please_wait);
            statusText.setGravity(Gravity.LEFT);
            updateProgressStyle(indeterminate);
            return v;
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // Clearing the dismiss message stops the retained fragment from being dismissed when
            // its view is torn down during a configuration change.
            if ((dialog != null) && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Both the dialog and the fragment are set non-cancelable, so Back and touches outside
            // the dialog cannot close it.
            dialog.setCancelable(false);
            setCancelable(false);
            return dialog;
        }

        /**
         * Call only after onCreateView, because the view fields are null until then.
         */
        public void updateProgressStyle(boolean indeterminate) {
            this.indeterminate = indeterminate;
            if (indeterminate) {
                progressBar.setIndeterminate(true);
                progressFractionText.setVisibility(View.GONE);
                progressPercentageText.setVisibility(View.GONE);
            } else {
                progressBar.setIndeterminate(false);
                progressFractionText.setVisibility(View.VISIBLE);
                progressPercentageText.setVisibility(View.VISIBLE);
            }
        }
    }
}
