/*
 * Turns ModuleManager's missing-storage exception into a null result for callers that test the
 * directory instead of catching the exception.
 */
package app.core.util;

import fensator.library.exceptions.MissingStorageException;
import fensator.library.session.ModuleManager;

import java.io.File;

/**
 * Where the app's data lands: the directory of the module zips.
 */
public class DataLocation {

    /**
     * The directory of the module zips, or null when the storage is missing.
     */
    public static File getDataDirectory() {
        try {
            return ModuleManager.getModulesDir();
        } catch (MissingStorageException e) {
            // Callers must read null as "no storage".
            return null;
        }
    }
}
