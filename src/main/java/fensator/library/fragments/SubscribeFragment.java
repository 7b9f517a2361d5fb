/*
 * Opens the subscription dialog, or sends the user to ModulesActivity when the current activity
 * cannot host it. An activity that implements SubscribeCallback gets an application-created
 * subclass, shown once under "SUBSCRIBE_FRAGMENT_TAG". For any other activity, show starts
 * ModulesActivity and sets the static returnToModules flag. forwardActivityResult passes activity
 * results to the shown dialog's handleResult.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;

import fensator.library.activities.ModulesActivity;
import fensator.library.application.FensaTorApplication;

public abstract class SubscribeFragment extends AppCompatDialogFragment {

    /**
     * A process-wide static written on every show: true after a redirect to ModulesActivity, false
     * when the dialog is shown in place.
     */
    public static boolean returnToModules = false;

    public static void show(FragmentActivity activity) {
        if(!(activity instanceof SubscribeCallback)){
            Intent intent = new Intent(activity, ModulesActivity.class);
            returnToModules = true;
            // With CLEAR_TOP and SINGLE_TOP, a ModulesActivity already in the task is brought
            // forward and activities above it are finished, instead of a new instance being
            // created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            activity.startActivity(intent);
        } else {
            returnToModules = false;
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("SUBSCRIBE_FRAGMENT_TAG");
            // If a dialog already exists under the tag it is left as it is, so repeated calls
            // never stack dialogs.
            if (fragment == null) {
                FensaTorApplication application = (FensaTorApplication) FensaTorApplication.getAppContext();
                application.createSubscribeFragment().show(fm, "SUBSCRIBE_FRAGMENT_TAG");
            }
        }
    }

    public static boolean forwardActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("SUBSCRIBE_FRAGMENT_TAG");
        // Returns false when no subscribe dialog is shown, so the activity knows the result was
        // not consumed.
        if (fragment != null) {
            return ((SubscribeFragment) fragment).handleResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is destroyed
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Returning true tells the activity, through forwardActivityResult, that the result was
     * consumed.
     */
    protected abstract boolean handleResult(int requestCode, int resultCode, Intent data);

    /**
     * Only activities that implement this interface host the dialog directly; show redirects all
     * other activities to ModulesActivity.
     */
    public interface SubscribeCallback {
        void onSubscribed();
    }
}
