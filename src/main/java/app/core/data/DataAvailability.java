/*
 * Decides whether a download is due by checking each listed module against the disk and against
 * the version the preferences record for it, and stops at the first module that needs one.
 */
package app.core.data;

import android.content.SharedPreferences;

import fensator.library.database.query.ModuleQueries;
import fensator.library.session.ModuleManager;

import java.io.File;
import java.util.List;

/**
 * Tells whether there is data to load into the data directory.
 */
public class DataAvailability {

    /**
     * True when the directory is there and a module of the list has no zip in it or a stored
     * version other than the listed one.
     */
    public static boolean isAvailable(File directory, List<ModuleQueries.ModuleInfo> dataInfo) {
        // A null directory means there is nowhere to load into, so the answer is false even when
        // every zip is absent.
        if (directory == null) {
            return false;
        }
        SharedPreferences prefs = ModuleManager.getPreferences();
        for (ModuleQueries.ModuleInfo module : dataInfo) {
            // An empty list gives false. Example: a module "x" listed with zipVersion 3 whose
            // stored version is 2 makes the method return true even though x.zip exists.
            if (!new File(directory, module.code + ".zip").exists()
                    || (ModuleManager.getStoredVersion(module.code, prefs) != module.zipVersion)) {
                return true;
            }
        }
        return false;
    }
}
