/*
 * Asks the user, in a non-cancelable dialog naming the missing module, whether to download it.
 * Choosing yes removes the stored zip for the module code and restarts SplashScreenActivity as the
 * only activity in a new task. Choosing no just cancels the dialog. The static helper passes the
 * name and code through the fragment arguments, which onCreate reads back into fields. It shows
 * the fragment under a fixed tag, so no more than one of these dialogs is added at a time.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import fensator.library.R;
import fensator.library.activities.SplashScreenActivity;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.session.ModuleManager;

/**
 * Dialog fragment to notify user that a module is missing. If user chooses to download missing modules, the fragment
 * deletes the module zip and restarts the initialization screen.
 */
public class MissingModuleDialogFragment extends AppCompatDialogFragment {

    /**
     * Shows dialog to notify that a module is missing. If user chooses to download missing module, SplashScreenActivity
     * is launched.
     */
    public static void showMissingModuleDialog(FragmentActivity activity, String moduleName, String moduleCode) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // If a dialog with this tag is already present, the call does nothing. Repeated reports of
        // a missing module therefore stack no extra dialogs.
        if (fm.findFragmentByTag("MissingModuleZipFragment") == null) {
            MissingModuleDialogFragment fragment = new MissingModuleDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("bundle_module_name", moduleName);
            bundle.putString("bundle_module_code", moduleCode);
            fragment.setArguments(bundle);
            fragment.show(fm, "MissingModuleZipFragment");
            // Running the transaction now makes the tag findable at once, so a second call made
            // right after this one sees the fragment and skips it.
            fm.executePendingTransactions();
        }
    }

    protected String moduleName = null;
    protected String moduleCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained so the dialog survives activity recreation; onDestroyView pairs with this
        // setting.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments both fields stay null, and the message is then formatted with a null
        // name.
        if (arguments != null) {
            moduleName = arguments.getString("bundle_module_name");
            moduleCode = arguments.getString("bundle_module_code");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
            .setCancelable(false)
            .setMessage(String.format(
                getString(R.string.missing_module_ask_if_download), moduleName))
            .setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The zip is removed before the splash screen restarts. If storage is
                            // unavailable, the exception is swallowed and the restart still
                            // happens.
                            ModuleManager.deleteModuleZip(moduleCode);
                        } catch (MissingStorageException e) {
                            // Storage unavailable; continue without deleting
                        }
                        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
                        // CLEAR_TASK together with NEW_TASK finishes every activity in the current
                        // task, so the splash screen starts alone.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
            .setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and leaves the module files untouched.
                        dialog.cancel();
                    }
                })
            .create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Same as in other retained dialogs: clearing the dismiss message stops the view
            // teardown during recreation from closing the dialog.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
