package fensator.library.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.exceptions.NoInternetException;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.application.FensaTorApplication;
import fensator.library.analytics.AnalyticsTracker;
import fensator.library.database.DatabaseGateway;
import fensator.library.database.query.ModuleQueries;
import fensator.library.fragments.RateDialogFragment;
import fensator.library.session.ModuleManager;
import fensator.library.webgateway.WebGateway;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Entry screen that downloads and installs the module images in a dialog, then opens
 * ModulesActivity and finishes itself.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        // Keep the screen on while this activity is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ModuleManager.clearCache();

        // The dialog fragment is retained, so after a configuration change it is still registered
        // under this tag with its task and state. Starting again here would open a second session
        // and a second download. The tag must match the one passed to show() below.
        if (getSupportFragmentManager().findFragmentByTag("splashscreen_progress_fragment_tag") == null) {

            FensaTorApplication.getAnalytics().startSession();

            ProgressDialogFragment progressDialog = new ProgressDialogFragment();

            // Display the progress as a modal dialog on this activity.
            progressDialog.show(getSupportFragmentManager(), "splashscreen_progress_fragment_tag");

            // show() commits the fragment asynchronously, so its views may not exist yet.
            // refreshViews tolerates this by storing the state and leaving the views alone.
            // onCreateView later applies that state.
            progressDialog.startDownload();
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        FensaTorApplication.getAnalytics().startScreen(SplashScreenActivity.class.getSimpleName());
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        FensaTorApplication.getAnalytics().stopScreen(SplashScreenActivity.class.getSimpleName());
    }


    /**
     Overriding this method allows us to perform initialization steps that require the
     content view to be set first.

     @param layoutResID Resource ID of the layout which defines the base view of the activity.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // Every layout passed to this activity is expected to contain toolbar_action_bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_action_bar);
        setSupportActionBar(toolbar);
    }


    /**
     * Progress dialog fragment for download and install the module images.
     */
    public static class ProgressDialogFragment extends AppCompatDialogFragment {

        /**
         * Default constructor.
         */
        public ProgressDialogFragment() { }


        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // Retaining keeps the fields alive, but the view references are replaced on each
            // onCreateView.
            setRetainInstance(true);
        }


        /**
         * Called to have the fragment instantiate its user interface view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.dialog_progress_bar, container);

            statusText = (TextView) view.findViewById(R.id.statusText);
            progressLayout = (RelativeLayout) view.findViewById(R.id.progressLayout);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            fractionText = (TextView) view.findViewById(R.id.progressAsFraction);
            percentText = (TextView) view.findViewById(R.id.progressAsPercentage);
            buttonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
            cancelButton = (Button) view.findViewById(R.id.cancelButton);
            okButton = (Button) view.findViewById(R.id.okButton);

            cancelButton.setText(R.string.quit);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            okButton.setText(R.string.resume);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both "resume" and "continue anyway" restart the whole sequence from the
                    // storage check, including deleting and re-checking the database. Modules
                    // already recorded by storeVersion are skipped by ModuleManager.
                    startDownload();
                }
            });

            // Passing false reapplies the retained state to the freshly inflated views after a
            // rotation, without resetting it.
            refreshViews(false);

            // Return a view to display.
            return view;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // Both the dialog and the fragment are made non-cancelable, so back presses and
            // outside touches do nothing. Only Quit or a successful launch closes it.
            dialog.setCancelable(false);
            setCancelable(false);

            return dialog;
        }


        @Override
        public void onStart()
        {
            super.onStart();
            // refreshViews(false) in onCreateView shows the progress layout again, so a paused
            // error kept in message has to be put back here after the view is recreated.
            if (message != null) {
                showPausedError(message);
            }
        }


        @Override
        public void onDestroyView()
        {
            Dialog dialog = getDialog();

            // Keep the retained dialog from being dismissed when its view is destroyed.
            if ((dialog != null) && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }

            super.onDestroyView();
        }


        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);

            // Completes a launch that was requested while no activity was attached.
            if (pendingLaunch) {
                launchModules();
            }
        }


        public boolean isCheckWifi()
        {
            return checkWifi;
        }


        public void setCheckWifi(boolean value)
        {
            checkWifi = value;
        }


        public void setShowNotWifi(boolean value)
        {
            showNotWifi = value;
        }


        /**
         * Each call creates a new DownloadTask. The reset clears any paused error, the wifi prompt
         * and any pending launch.
         */
        public void startDownload()
        {
            setShowNotWifi(false);
            refreshViews(true);
            task = new DownloadTask(this);
            task.execute();
        }


        /**
         * With refresh true, the stored state is reset for a new run. With false, the stored state
         * is only pushed into the views. View work is skipped while the views do not exist yet.
         */
        private void refreshViews(boolean refresh)
        {
            if (refresh) {
                message = null;
                indeterminate = true;
                progressInfo = new ProgressUpdate(0, null, null, null, null);
                pendingLaunch = false;
            }

            if (progressLayout != null) {

                progressLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);

                if (message == null) {
                    statusText.setText(R.string.please_wait);
                    statusText.setGravity(Gravity.LEFT);
                }

                setIndeterminate(indeterminate);
                // updateProgress forces determinate mode, so it only restores a determinate bar.
                if (!indeterminate) {
                    updateProgress(progressInfo);
                }

                // Restores the wifi prompt with its saved size after the view is recreated.
                if (showNotWifi) {
                    showWifiConfirm(downloadSize);
                }
            }
        }


        /**
         * Stored in message so that onStart can show it again after a configuration change.
         */
        private void showPausedError(String message)
        {
            this.message = message;
            progressLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(R.string.resume);
            statusText.setText(message);
            statusText.setGravity(Gravity.CENTER);
        }


        private void setStatus(String status)
        {
            statusText.setText(status);
            statusText.setGravity(Gravity.LEFT);
        }


        /**
         * The task can finish while the fragment is detached during a configuration change. In
         * that case the launch is deferred through pendingLaunch, and onAttach performs it.
         */
        private void launchModules()
        {
            Activity activity = getActivity();

            if (activity != null) {
                RateDialogFragment.recordLaunch();
                FensaTorApplication.started = true;
                Intent modulesActivity = new Intent(activity, ModulesActivity.class);
                // Hands on the data and extras forwarded to this screen, e.g. by a link.
                modulesActivity.setData(activity.getIntent().getData()).putExtras(activity.getIntent());
                startActivity(modulesActivity);
                pendingLaunch = false;
                // The state may already be saved when onPostExecute runs, so a plain dismiss()
                // could throw.
                dismissAllowingStateLoss();
                activity.finish();
            }
            else {
                // Mark the dialog for automatic launch when it reattaches.
                pendingLaunch = true;
            }
        }


        /**
         * Clearing checkWifi means that proceeding from this prompt skips the wifi test on the
         * next run. A null size shows the message without an amount.
         */
        public void showWifiConfirm(Long size)
        {
            setShowNotWifi(true);
            setCheckWifi(false);

            downloadSize = size;

            progressLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(R.string.continue_anyway);

            String status;
            if (downloadSize == null) {
                status = getString(R.string.confirm_download_not_wifi);
            }
            else {
                status = String.format(getString(R.string.confirm_download_not_wifi_with_size),
                    formatSize(downloadSize));
            }
            statusText.setText(status);

            statusText.setGravity(Gravity.CENTER);
        }


        public void setIndeterminate(boolean value)
        {
            indeterminate = value;

            if (indeterminate) {
                progressBar.setIndeterminate(true);
                fractionText.setVisibility(View.GONE);
                percentText.setVisibility(View.GONE);
            }
            else {
                progressBar.setIndeterminate(false);
                fractionText.setVisibility(View.VISIBLE);
                percentText.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Any update forces determinate mode. A null percent leaves the bar at its previous value,
         * and the fraction text changes only when both byte counts are known.
         */
        public void updateProgress(ProgressUpdate progress)
        {
            // If the layout is hidden then bring it back.
            if (progressLayout.getVisibility() != View.VISIBLE) {
                progressLayout.setVisibility(View.VISIBLE);
            }

            // Set the layout to the percentage-based progress mode if not already done.
            if (indeterminate || progressBar.isIndeterminate()) {
                setIndeterminate(false);
            }

            progressInfo = progress;

            // Set the progress percentage.
            if (progressInfo.percent != null) {
                progressBar.setProgress(progressInfo.percent);
            }

            if ((progressInfo.downloaded != null) && (progressInfo.total != null)) {
                fractionText.setText(formatSize(progressInfo.downloaded) + " / " +
                    formatSize(progressInfo.total));
            }

            // Read back from the bar rather than from progressInfo, so a null percent still shows
            // the last known value.
            percentText.setText(progressBar.getProgress() + "%");
        }


        // Task that downloads and installs the module images.
        private DownloadTask task;

        // Status text.
        private TextView statusText;

        // Layout for progress bar and percentage text.
        private RelativeLayout progressLayout;

        // Horizontal progress bar for displaying the downloading modules progress.
        private ProgressBar progressBar;

        // Text that shows progress as a fraction.
        private TextView fractionText;

        // Text that shows progress as a percentage.
        private TextView percentText;

        // Linear layout for buttons.
        private LinearLayout buttonLayout;

        // Button for quitting the splash screen.
        private Button cancelButton;

        // Button for resuming the download or continuing on a non-wifi connection.
        private Button okButton;

        // Flag to indicate whether or not the current Wifi connection must be checked.
        boolean checkWifi = true;

        // Flag to indicate whether or not to show a confirmation button to proceed
        // on a non-wifi connection.
        boolean showNotWifi = false;

        // Number of bytes to be downloaded, shown in the non-wifi confirmation.
        Long downloadSize = null;

        // Status message text.
        String message = null;

        // Control whether the progress bar is 'indeterminate' or percentage-based.
        boolean indeterminate = true;

        // Latest progress information.
        ProgressUpdate progressInfo = new ProgressUpdate(0, null, null, null, null);

        /**
         * True only while a successful download is waiting for an activity to launch from.
         */
        private boolean pendingLaunch = false;
    }


    /**
     * A null field means the value is unknown for this update, and the dialog keeps its previous
     * display for it.
     */
    protected static class ProgressUpdate
    {
        ProgressUpdate(Integer percent, Long downloaded, Long total, Integer moduleIndex, Integer moduleCount)
        {
            this.percent = percent;
            this.downloaded = downloaded;
            this.total = total;
            this.moduleIndex = moduleIndex;
            this.moduleCount = moduleCount;
        }

        // Progress percentage.
        Integer percent;

        // Number of bytes downloaded so far.
        Long downloaded;

        // Total number of bytes to be downloaded.
        Long total;

        // Number of modules downloaded so far.
        Integer moduleIndex;

        // Number of modules that are to be downloaded/installed.
        Integer moduleCount;
    }


    /**
     * Task that downloads and installs the module images.
     */
    protected static class DownloadTask extends AsyncTask<Void, ProgressUpdate, String> implements WebGateway.ProgressListener
    {
        public DownloadTask(ProgressDialogFragment dialog)
        {
            // Keep a weak reference to the dialog so the task does not leak it when
            // the configuration changes.
            dialogRef = new WeakReference<ProgressDialogFragment>(dialog);
        }

        @Override
        protected String doInBackground(Void... nothing)
        {
            try {
                // Create a handler to be executed on main thread.
                final Handler handler = new Handler(Looper.getMainLooper());

                // Check that the external storage is present.
                // If it is not present then the module images cannot be downloaded.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // Problems are returned as messages rather than thrown, so onPostExecute can
                    // show them with a resume button.
                    return FensaTorApplication.getAppContext().getString(R.string.missing_external_storage);
                }

                // Remove the old module images if they exist.
                File rootFolder = FensaTorApplication.getAppContext().getExternalFilesDir(null);
                File dirToRemove = new File(rootFolder, ".ixrivan");
                boolean previousModules = dirToRemove.exists();

                if (previousModules) {
                    // Show percentage-based progress while removing the old images.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressDialogFragment dialog = dialogRef.get();
                            if (dialog != null) {
                                dialog.setIndeterminate(false);
                                dialog.setStatus(FensaTorApplication.getAppContext().getString(R.string.removing_old_images));
                            }
                        }
                    });

                    // Delete the previous installed module images.
                    deleteDir(dirToRemove, true);
                }

                // Show with indeterminate progress;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ProgressDialogFragment dialog = dialogRef.get();
                        if (dialog != null) {
                            dialog.setIndeterminate(true);
                            dialog.setStatus(FensaTorApplication.getAppContext().getString(R.string.please_wait));
                        }
                    }
                });

                // Delete the existing database.
                FensaTorApplication.getAppContext().deleteDatabase("fensaTor.db");

                DatabaseGateway databaseGateway = FensaTorApplication.getDatabase();
                try {
                    databaseGateway.checkDatabase();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return e.getMessage();
                }

                DatabaseGateway userGateway = FensaTorApplication.getSecondaryDatabase();
                try {
                    userGateway.checkDatabase();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return e.getMessage();
                }

                // If the modules directory does not yet exist, create it.
                File modulesDir = ModuleManager.getModulesDir();
                if (!modulesDir.exists()) {
                    modulesDir.mkdirs();
                }

                // Determine the list of modules that need to be retrieved.
                List<ModuleQueries.ModuleInfo> modules = ModuleManager.listModules(databaseGateway);

                // Determine the total size of all the modules.
                final int moduleCount = modules.size();
                // With no modules to fetch, the network, space and wifi checks are skipped and the
                // task succeeds immediately.
                if (moduleCount > 0) {
                    // Final so that the runnables posted to the main thread can read it.
                    final long totalSize;
                    try {
                        // Check that a network connection is available.
                        if (!FensaTorApplication.isNetworkAvailable()) {
                            // No network available.
                            throw new NoInternetException();
                        }

                        WebGateway.ModulesSizeResult sizeResult= WebGateway.fetchModulesTotalSize(modules);
                        if (!sizeResult.result.success) {
                            AnalyticsTracker.logError(sizeResult.result.exception, "None");
                            String message = sizeResult.result.message;
                            if (message == null) {
                                message = FensaTorApplication.getAppContext().getString(R.string.unknown_error);
                            }
                            return message;
                        }
                        totalSize = sizeResult.totalSize;
                    }
                    catch (IOException e) {
                        Log.e("e-Anatomy", "IO Exception while checking total size", e);

                        // Same order as in the download loop: storage, then network, then a logged
                        // generic error.
                        if (ModuleManager.getModulesDir() == null) {
                            throw new MissingStorageException();
                        }
                        if (!FensaTorApplication.isNetworkAvailable()) {
                            throw new NoInternetException();
                        }

                        // Log the exception.
                        FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(),
                                e, "Get modules total size error", false, "None");

                        return FensaTorApplication.getAppContext().getString(R.string.unknown_error);
                    }

                    // Update the progress bar to percentage-based.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogFragment dialog = dialogRef.get();
                            if (dialog != null) {
                                dialog.setIndeterminate(false);
                                dialog.setStatus(FensaTorApplication.getAppContext().getString(R.string.downloading_images));
                                dialog.updateProgress(new ProgressUpdate(0, 0L, totalSize, 0, moduleCount));
                            }
                        }
                    });

                    // Check to make sure that there is sufficient room on the SD Card.
                    long freeSpace = FensaTorApplication.getFreeSpace(modulesDir.getAbsolutePath());
                    // The check covers the whole download before any module is fetched, not one
                    // module at a time.
                    if (totalSize > freeSpace) {
                        Log.e("fensaTor", "Not enough space: " + totalSize + " < " + freeSpace);
                        return FensaTorApplication.getAppContext().getString(R.string.not_enough_space);
                    }

                    // The dialog is gone, so there is no one to show a result to. showError also
                    // ignores a null dialog.
                    if (dialogRef.get() == null) {
                        return null;
                    }

                    // Check if module must be downloaded only over a wifi connection.
                    final ProgressDialogFragment dialog = dialogRef.get();
                    if (dialog.isCheckWifi()) {
                        // Check if we are connected to wifi and if not give the user an option to abort.
                        switch (FensaTorApplication.getWifiStatus()) {
                            case CONNECTED_TO_WIFI:
                                // Allow the app to continue.
                                break;
                            case NOT_CONNECTED_TO_WIFI:
                                // Give the user a choice on whether or not to keep going.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.showWifiConfirm(totalSize);
                                    }
                                });
                                // Cancelling makes AsyncTask skip onPostExecute, so showError
                                // never replaces the confirmation posted just above. checkWifi is
                                // now false, so pressing "continue anyway" calls startDownload,
                                // and the new task skips this check.
                                cancel(true);
                                return null;
                            // Any status other than the two above is treated as having no network.
                            default:
                                // No network available.
                                throw new NoInternetException();
                        }
                    }
                    else if (!FensaTorApplication.isNetworkAvailable()) {
                        // No network available.
                        throw new NoInternetException();
                    }

                    // Set initial progress.
                    publishProgress(new ProgressUpdate(0, 0L, totalSize, 0, moduleCount));

                    // Process each module.
                    int moduleIndex = 0;
                    // Passed to downloadModule as the starting offset. This lets its progress
                    // callbacks report cumulative bytes across all modules against totalSize.
                    long totalDownloaded = 0;

                    for (ModuleQueries.ModuleInfo module : modules) {

                        try {

                            // A module gets at most three attempts, 2 seconds apart. Failures and
                            // exceptions of the first two attempts are discarded. Only the third
                            // attempt's result, or its IOException, reaches the handling below.
                            WebGateway.DownloadResult downloadResult = null;

                            // Try the download up to three times, pausing between attempts.
                            try {
                                // Download.
                                downloadResult = WebGateway.downloadModule(module, this, totalDownloaded, totalSize);
                                if (!downloadResult.result.success) {
                                    downloadResult = null;
                                }
                            }
                            catch (Exception ex) {
                                downloadResult = null;
                            }

                            if (downloadResult == null) {
                                try {
                                    Thread.sleep(2000);
                                }
                                catch (InterruptedException e) {
                                    // Try again immediately.
                                }

                                // Re-try the download.
                                try {
                                    downloadResult = WebGateway.downloadModule(module, this, totalDownloaded, totalSize);
                                    if (!downloadResult.result.success) {
                                        downloadResult = null;
                                    }
                                }
                                catch (Exception ex) {
                                    downloadResult = null;
                                }

                                if (downloadResult == null) {
                                    try {
                                        Thread.sleep(2000);
                                    }
                                    catch (InterruptedException e) {
                                        // Try again immediately.
                                    }

                                    // Try one more time.
                                    downloadResult = WebGateway.downloadModule(module, this, totalDownloaded, totalSize);
                                }
                            }

                            if (!downloadResult.result.success) {
                                // Log the error.
                                AnalyticsTracker.logError(downloadResult.result.exception, "None");
                                String message = downloadResult.result.message;
                                if (message == null) {
                                    message = FensaTorApplication.getAppContext().getString(R.string.unknown_error);
                                }
                                return message;
                            }

                            // Update the installed version.
                            ModuleManager.storeVersion(module.code, module.zipVersion);
                            moduleIndex++;
                            // Replaced rather than added to, because the result is read as a
                            // running total that started from totalDownloaded.
                            totalDownloaded = downloadResult.bytesDownloaded;
                        }
                        catch (IOException e) {
                            // Storage is checked first, then the network, so the user sees the
                            // more specific cause before the generic error.
                            if (ModuleManager.getModulesDir() == null) {
                                throw new MissingStorageException();
                            }
                            if (!FensaTorApplication.isNetworkAvailable()) {
                                throw new NoInternetException();
                            }

                            // Log the exception.
                            FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(),
                                    e, "Download module error", false, module.code);

                            return FensaTorApplication.getAppContext().getString(R.string.unknown_error);
                        }

                        // Update progress.
                        publishProgress(new ProgressUpdate(null, totalDownloaded, totalSize, moduleIndex, moduleCount));
                    }
                }

                // Success (return null message).
                return null;
            }
            catch (MissingStorageException exception) {
                // The exception message becomes the paused-error text shown by showError.
                return exception.getMessage();
            }
            catch (NoInternetException e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String message)
        {
            // Also handles success. A null message launches the modules screen.
            showError(message);
        }

        @Override
        protected void onProgressUpdate(ProgressUpdate... values)
        {
            updateProgress(values);
        }

        // Called on the UI thread periodically as progress updates are published. Enables us to
        // update the dialog box's visible progress indicator.
        protected void updateProgress(ProgressUpdate... values)
        {
            // Update the UI page with this latest information.
            if (dialogRef.get() != null) {
                dialogRef.get().updateProgress(values[0]);
            }
        }

        // Called on the UI thread when the downloading task is complete. Enables us to show an
        // error if needed, or start the modules screen.
        protected void showError(String message)
        {
            // If the user cancelled the download then get out.
            if (isCancelled()) {
                return;
            }

            // If the dialog still exists, show either the error message or launch the
            // modules screen.
            ProgressDialogFragment dialog = dialogRef.get();
            if (dialog != null) {
                if (message == null) {
                    dialog.launchModules();
                }
                else {
                    dialog.showPausedError(message);
                }
            }
        }

        @Override
        public void onProgress(Integer percent, Long downloaded, Long total)
        {
            // Module index and count are unknown to this callback, so they stay null.
            publishProgress(new ProgressUpdate(percent, downloaded, total, null, null));
        }


        // Deletes a directory recursively. When showProgress is set, the sub-directories are
        // counted first so that deleteRecursive() can publish the progress of the deletion.
        private long deleteDir(File dir, boolean showProgress)
        {
            int folderCount = 0;
            if (showProgress) {
                // Get the total number of sub-directories.
                folderCount = countSubdirectories(dir);
                // Publish zero progress if we're counting the subfolder.
                publishProgress(new ProgressUpdate(0, null, null, null, null));
            }
            return deleteRecursive(dir, showProgress, folderCount, 0, 0);
        }


        private long deleteRecursive(File fileOrDirectory, boolean showProgress,
                long totalFolder, long deletedFolder, int percent)
        {
            if (!fileOrDirectory.exists()) {
                return deletedFolder;
            }

            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list()) {
                    deletedFolder = deleteRecursive(new File(fileOrDirectory, child),
                            showProgress, totalFolder, deletedFolder, percent);
                }
                fileOrDirectory.delete();

                // Increase the deleted item count.
                deletedFolder++;

                // If we are counting the progress, publish it.
                if (showProgress) {
                    // The divisor counts the root as well as its subdirectories, so the root,
                    // deleted last, brings the bar to 100. For example, with 3 subdirectories the
                    // divisor is 4, and the deletions give 25, 50, 75 and then 100 when the root
                    // goes.
                    int currentPercent = Math.round(deletedFolder / (1f + totalFolder) * 100);
                    if (percent != currentPercent) {
                        publishProgress(new ProgressUpdate(currentPercent, null, null, null, null));
                    }
                }
            }
            else {
                fileOrDirectory.delete();
            }

            return deletedFolder;
        }


        /**
         * Counts every nested directory but not the starting one, and ignores plain files. For
         * example, a root holding a/b and c gives 3. A path that is not a directory gives 0.
         */
        private int countSubdirectories(File directory)
        {
            int folderCount = 0;
            if (directory.isDirectory()) {
                for (String file : directory.list()) {
                    File f = new File(directory, file);
                    if (f.isDirectory()) {
                        folderCount++;
                        folderCount += countSubdirectories(f);
                    }
                }
            }
            return folderCount;
        }

        /**
         * Weak, so a finished or long-running task does not hold on to a destroyed dialog.
         */
        protected WeakReference<ProgressDialogFragment> dialogRef = null;
    }


    // Formats a size in bytes as a human-readable string.
    protected static String formatSize(long size)
    {
        // Units and decimal formatting follow the app context's locale.
        return Formatter.formatFileSize(FensaTorApplication.getAppContext(), size);
    }


}
