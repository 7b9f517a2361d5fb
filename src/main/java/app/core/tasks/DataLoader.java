/*
 * Runs on a worker thread. load creates the modules directory and asks the server for the combined
 * size of the listed modules. It then downloads them one by one, storing each module's version as
 * soon as its zip arrives. Progress updates and the final result reach the views only through
 * runOnUiThread. The first failure ends the loop, and its text becomes the message passed to
 * navigateToModules.
 */
package app.core.tasks;

import android.text.format.Formatter;

import fensator.library.activities.DataActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.session.ModuleManager;
import fensator.library.webgateway.WebGateway;

import net.ixrivan.fensator.R;

import java.io.IOException;
import java.util.List;

/**
 * Downloads the module zips that are missing or out of date, showing the progress in the
 * activity's ProgressFragment, then opens the modules screen with the error met, if any.
 */
public class DataLoader implements Runnable, WebGateway.ProgressListener {

    protected final DataActivity activity;

    public DataLoader(DataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // load runs here on the calling thread; only the navigation is posted to the UI thread,
        // with null meaning every download succeeded.
        final String message = load();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.navigateToModules(message);
            }
        });
    }

    /**
     * Returns null when every zip is in place, else the message to show.
     */
    protected String load() {
        try {
            // The result of mkdirs is not checked, since it is also false when the directory
            // already exists; a MissingStorageException from any step is caught below and returns
            // its own message.
            ModuleManager.getModulesDir().mkdirs();
            List<ModuleQueries.ModuleInfo> modules = ModuleManager.listModules(FensaTorApplication.getDatabase());
            WebGateway.ModulesSizeResult sizeResult = WebGateway.fetchModulesTotalSize(modules);
            // Without a total size the progress cannot be computed, so a failed size query stops
            // before any download starts.
            if (!sizeResult.result.success) {
                return errorMessage(sizeResult.result);
            }
            long downloaded = 0;
            for (ModuleQueries.ModuleInfo module : modules) {
                WebGateway.DownloadResult downloadResult = WebGateway.downloadModule(module, this, downloaded, sizeResult.totalSize);
                if (!downloadResult.result.success) {
                    return errorMessage(downloadResult.result);
                }
                // The version is stored only after the module's own download succeeds, so modules
                // not reached by a run that fails midway keep their old stored version.
                ModuleManager.storeVersion(module.code, module.zipVersion);
                // The returned count replaces the running total rather than being added to it, and
                // is passed as the starting count of the next downloadModule call.
                downloaded = downloadResult.bytesDownloaded;
                // Example: 30 MB of 120 MB gives 100 * 30 / 120 = 25. Math.max keeps a zero total
                // from dividing by zero, and the multiplication is done in long before the cast to
                // int.
                onProgress((int) (100 * downloaded / Math.max(1L, sizeResult.totalSize)), downloaded, sizeResult.totalSize);
            }
            return null;
        } catch (MissingStorageException e) {
            return e.getMessage();
        } catch (IOException e) {
            // Any other I/O failure gets the generic localized message instead of the exception's
            // text.
            return activity.getString(R.string.unknown_error);
        }
    }

    protected String errorMessage(WebGateway.ServerResult result) {
        // Prefers the server's own message and falls back to the generic error when the result
        // carries none.
        return (result.message != null) ? result.message : activity.getString(R.string.unknown_error);
    }

    @Override
    public void onProgress(final Integer percent, final Long downloaded, final Long total) {
        // Called from worker threads, both through the listener passed to
        // WebGateway.downloadModule and by load after each module, so all view work is posted to
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment is looked up on every update instead of being kept, so a fragment
                // recreated with the activity is still found.
                DataActivity.ProgressFragment fragment = (DataActivity.ProgressFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(DataActivity.ProgressFragment.fragmentTag);
                // The views exist only once the dialog has been created.
                if ((fragment == null) || (fragment.progressBar == null)) {
                    return;
                }
                fragment.updateProgressStyle(false);
                fragment.statusText.setText(R.string.downloading_images);
                fragment.progressBar.setProgress(percent);
                fragment.progressFractionText.setText(Formatter.formatFileSize(activity, downloaded) + " / "
                    + Formatter.formatFileSize(activity, total));
                fragment.progressPercentageText.setText(percent + "%");
            }
        });
    }
}
