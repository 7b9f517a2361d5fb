/*
 * Asks the user to rate the app on the store and uses default SharedPreferences to decide when.
 * recordLaunch counts launches in nbOfLaunchRate and, on its first run, stamps lastPopUpRate with
 * the current time in seconds. showRateDialogIfDue shows the non-cancelable dialog only when more
 * than 28 days have passed since lastPopUpRate, the count is at least 10 and canProposeRate is
 * still true. Rate and No both clear canProposeRate, so the dialog is not offered again. Later
 * resets lastPopUpRate, restarting the 28-day wait without touching the launch count.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;

public class RateDialogFragment extends AppCompatDialogFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained so the shown dialog is kept across configuration changes; onDestroyView relies
        // on this flag.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelable is turned off on both the fragment and the builder, so back or an outside tap
        // cannot close it; the only ways out are the three buttons.
        setCancelable(false);
        DialogInterface.OnClickListener dialogListener =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the store page for this app's own package name.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FensaTorApplication.getAppContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("canProposeRate", false);
                // commit writes synchronously, so the flag is on disk before the dialog closes and
                // a later showRateDialogIfDue sees it.
                edit.commit();
                dialog.cancel();
            }
        };
        return new AlertDialog.Builder(getActivity())
          .setCancelable(false)
          .setTitle(R.string.app_name)
          .setMessage(String.format(getString(R.string.please_rate_text), getString(R.string.app_name)))
          .setPositiveButton(String.format(getString(R.string.please_rate_ok), getString(R.string.app_name)), dialogListener)
          .setNegativeButton(R.string.please_rate_no,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FensaTorApplication.getAppContext());
                      SharedPreferences.Editor edit = prefs.edit();
                      edit.putBoolean("canProposeRate", false);
                      edit.commit();
                      dialog.cancel();
                  }
              })
          .setNeutralButton(R.string.please_rate_later,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FensaTorApplication.getAppContext());
                      SharedPreferences.Editor edit = prefs.edit();
                      // Stored in seconds, the same unit that recordLaunch and showRateDialogIfDue
                      // use, so the 28-day check restarts from now.
                      edit.putLong("lastPopUpRate", System.currentTimeMillis() / 1000l);
                      edit.commit();
                      dialog.cancel();
                  }
              }
          ).create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /*
        Increments the launch counter; on the first call it starts the counter
        and stores the current time as the last pop-up time.
     */
    public static void recordLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FensaTorApplication.getAppContext());
        // The default of 1 is only read on later calls, because the first call overwrites the
        // count with 1 anyway.
        int launchCount = prefs.getInt("nbOfLaunchRate", 1);
        long curTime = System.currentTimeMillis()/1000;
        long lastPopUpRate = prefs.getLong("lastPopUpRate", 0);
        // A zero time means no time has been stored yet, since every write to lastPopUpRate stores
        // a current time. That first call sets the count to 1 and the clock; each later call only
        // adds one, so the tenth launch stores 10.
        if (lastPopUpRate == 0) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("lastPopUpRate", curTime);
            edit.putInt("nbOfLaunchRate", 1);
            edit.commit();
        } else {
            launchCount = launchCount + 1;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("nbOfLaunchRate", launchCount);
            edit.commit();
        }
    }

    public static void showRateDialogIfDue(FragmentActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FensaTorApplication.getAppContext());
        int launchCount = prefs.getInt("nbOfLaunchRate", 1);
        long curTime = System.currentTimeMillis() / 1000;
        // Defaulting to the current time makes the age check fail when recordLaunch has never run.
        long lastPopUpRate = prefs.getLong("lastPopUpRate", curTime);
        boolean canProposeRate = prefs.getBoolean("canProposeRate", true);
        // 60*60*24*28 = 2,419,200 seconds, which is 28 days. For example, with a first launch at
        // t, the dialog becomes possible only after t + 2,419,200 and a stored count of at least
        // 10.
        if (lastPopUpRate + (60l * 60l * 24l * 28l) < curTime && launchCount >= 10) {
            if (canProposeRate) {
                FragmentManager fm = activity.getSupportFragmentManager();
                // Prevent multiple alerts
                String tag = "PleaseRateDialog";
                // The fixed tag lets a second call find the dialog already shown and skip it.
                if (fm.findFragmentByTag(tag) == null) {
                    final RateDialogFragment alert = new RateDialogFragment();
                    alert.show(fm, tag);
                }
            }
        }
    }

}
