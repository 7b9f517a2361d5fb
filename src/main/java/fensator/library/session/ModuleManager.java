package fensator.library.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;

import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;
import fensator.library.database.query.ModuleQueries;
import fensator.library.exceptions.MissingStorageException;
import fensator.library.exceptions.ModuleMissingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides module-related utility methods or access to cached module zip files.
 */
public class ModuleManager {
    /**
     * Opened zips are cached by module id only until clearCache. A new code for the same id, or a
     * replaced file, is not picked up before then.
     */
    private final static SparseArray<ModuleZip> moduleCache = new SparseArray<>();
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own. "0000" pads to at least four
     * digits: 7 gives "0007", and 12345 stays "12345".
     */
    private final static ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>() {
        @Override public DecimalFormat initialValue() {
            return createFormatter();
        }

        public DecimalFormat createFormatter() {
            return new DecimalFormat("0000");
        }
    };

    /**
     * Returns the directory containing the modules zips
     * @return the directory containing the modules zips
     * @throws MissingStorageException if the storage doesn't exist
     */
    public static File getModulesDir() throws MissingStorageException {
        File baseDir;
        try {
            // Any failure to reach external storage is reported as missing storage. A null result
            // from getExternalFilesDir is handled the same way below.
            baseDir = FensaTorApplication.getAppContext().getExternalFilesDir(null);
        } catch (Exception e) {
            // Any failure to access the external storage is reported as missing storage
            throw new MissingStorageException();
        }

        if(baseDir == null)
            throw new MissingStorageException();
        return new File(baseDir, "v5/.files/");
    }

    /**
     * Returns the zip file of a module to be downloaded
     * @param moduleCode module code
     * @return the zip file of a module
     * @throws MissingStorageException if the storage doesn't exist
     */
    public static File getModuleZipFile(String moduleCode) throws MissingStorageException {
        // Unlike getModulesDir, exceptions thrown by getExternalFilesDir are not caught here.
        File baseDir = FensaTorApplication.getAppContext().getExternalFilesDir(null);
        if(baseDir == null)
            throw new MissingStorageException();
        return new File(baseDir, "v5/.files/" + moduleCode + ".zip");
    }

    /**
     * Returns the temporary path for downloading a module zip
     * @param moduleCode module code
     * @return the zip file of a module
     * @throws MissingStorageException if the storage doesn't exist
     */
    public static File getModuleTmpFile(String moduleCode) throws MissingStorageException {
        File baseDir = FensaTorApplication.getAppContext().getExternalFilesDir(null);
        if(baseDir == null)
            throw new MissingStorageException();
        // The temporary file sits beside the final zip. For code X the paths are X.zip.tmp and
        // X.zip.
        return new File(baseDir, "v5/.files/" + moduleCode + ".zip.tmp");
    }

    /**
     * Returns a zip file of a module already downloaded
     * @param moduleId module id
     * @param moduleCode module code
     * @return a zip file of a module already downloaded
     * @throws MissingStorageException if the storage doesn't exist
     * @throws ModuleMissingException if the module doesn't exist or is invalid
     */
    public static ModuleZip getModule(int moduleId, String moduleCode) throws MissingStorageException, ModuleMissingException {
        // A cached zip is returned without checking that its file still exists. Call clearCache
        // after deleting or replacing a zip.
        ModuleZip module = moduleCache.get(moduleId);
        if(module == null) {
            File zipFile = getModuleZipFile(moduleCode);
            if(!zipFile.exists())
                throw new ModuleMissingException(moduleId, moduleCode);

            String fileName = zipFile.getAbsolutePath();

            try {
                module = new ModuleZip(fileName);
                moduleCache.put(moduleId, module);
            } catch (IOException e) {
                Log.e("ModuleZip", "Invalid file : " + fileName);
                throw new ModuleMissingException(moduleId, moduleCode);
            }
        }
        return module;
    }

    /**
     * Clears the cache
     */
    public static void clearCache() {
        moduleCache.clear();
    }

    /**
     * Deletes a module zip
     * @param moduleCode module code
     * @return true if the zip was deleted successfully or didn't exist, otherwise false
     * @throws MissingStorageException if the storage doesn't exist
     */
    public static boolean deleteModuleZip(String moduleCode) throws MissingStorageException {
        File module = getModuleZipFile(moduleCode);
        // A zip that does not exist counts as successfully deleted.
        return module.exists() ? module.delete() : true;
    }

    /**
     * Loads a cross-ref image
     * @param storageDrawable its bitmap is reused if it has the same size as the loaded image, or null
     * @param moduleId module id
     * @param moduleCode module code
     * @param crossRefId cross-ref id
     * @param imageIndex image index
     * @return the image, or null if it isn't available
     */
    public static Bitmap loadCrossRef(Drawable storageDrawable, int moduleId, String moduleCode, int crossRefId, int imageIndex) {
        try {
            // Uses an empty series code and an unpadded index. For example, cross-ref 5, image 2
            // gives "<code>#crossref-5-2.jpg" before EntryNames converts it. Storage or module
            // errors yield null.
            return loadBitmapFromDrawable(storageDrawable, moduleId, moduleCode, "", "crossref-" + crossRefId + "-", imageIndex, ".jpg");
        } catch (MissingStorageException err) {
        } catch (ModuleMissingException err) {
        }
        return null;
    }

    /**
     * @see #loadBitmapFromDrawable(Drawable, int, String, String, String, int, String)
     * @param moduleId module id
     * @param moduleCode module code
     * @param seriesCode series code
     * @param prefix prefix
     * @param imageIndex image index
     * @param extension image extension
     * @return the bitmap, or null if the image doesn't exist in the module
     * @throws MissingStorageException if the storage or the image is missing
     * @throws ModuleMissingException if the module isn't downloaded yet
     */
    public static Bitmap loadBitmap(int moduleId, String moduleCode, String seriesCode, String prefix, int imageIndex, String extension)
            throws MissingStorageException, ModuleMissingException {
        return loadBitmapInternal(null, moduleId, moduleCode, seriesCode, prefix, imageIndex, extension);
    }

    /**
     * Loads a bitmap of a module from the ZIP file
     * @param drawable its bitmap is reused if it has the same size as the loaded image, or null
     * @param moduleId module id
     * @param moduleCode module code
     * @param seriesCode series code
     * @param prefix prefix
     * @param imageIndex image index
     * @param extension image extension
     * @return a bitmap of a module from the ZIP file
     * @throws MissingStorageException if the module isn't available
     * @throws ModuleMissingException if the module isn't downloaded yet
     */
    public static Bitmap loadBitmapFromDrawable(Drawable drawable, int moduleId, String moduleCode, String seriesCode, String prefix, int imageIndex, String extension)
            throws MissingStorageException, ModuleMissingException {
        Bitmap bitmap = null;
        if(drawable != null && drawable instanceof BitmapDrawable) {
           bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return loadBitmapInternal(bitmap, moduleId, moduleCode, seriesCode, prefix, imageIndex, extension);
    }

    public static Bitmap loadBitmapInternal(Bitmap bitmap, int moduleId, String moduleCode, String seriesCode, String prefix, int imageIndex, String extension)
            throws MissingStorageException, ModuleMissingException {
        try {
            // Only the "#images-" prefix pads the index. For example, series "t1", index 7 and
            // ".jpg" give "<code>#t1#images-0007.jpg". Other prefixes use the plain number.
            return decodeBitmap(moduleId, moduleCode, EntryNames.toEntryName(moduleCode + "#" + seriesCode + prefix +
                ("#images-".equals(prefix) ? decimalFormat.get().format(imageIndex) : String.valueOf(imageIndex)) + extension), bitmap);
        } catch (IOException e) {
            // Undecodable entries also raise IOException, so they surface here as
            // MissingStorageException.
            throw new MissingStorageException("Missing " + moduleCode, e);
        }
    }

    private static Bitmap decodeBitmap(int moduleId, String moduleCode, String imgName, Bitmap prevBitmap)
        throws MissingStorageException, ModuleMissingException, IOException {
        BitmapFactory.Options options = null;
        // Reusing a bitmap first needs the image size. Reuse happens only when width and height
        // match exactly at sample size 1; otherwise a fresh bitmap is decoded.
        if(prevBitmap != null) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            if(canDecodeBounds(moduleId, moduleCode, imgName, options)) {
                if (prevBitmap.getWidth() != options.outWidth || prevBitmap.getHeight() != options.outHeight || options.inSampleSize != 1) {
                    options = null;
                } else {
                    options.inJustDecodeBounds = false;
                    options.inBitmap = prevBitmap;
                }
            } else return null;
        }

        if(options == null)
            options = new BitmapFactory.Options();
        // A mutable result can itself be passed later as inBitmap for reuse.
        options.inMutable = true;

        Bitmap bitmap = null;
        // The entry is opened again because the bounds pass consumed and closed its own stream.
        InputStream stream = getModule(moduleId, moduleCode).openEntry(imgName);
        // A missing entry yields null rather than an exception.
        if(stream != null) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {}
            }
            // A failed decode becomes an IOException, which loadBitmapInternal turns into
            // MissingStorageException.
            if (bitmap == null) {
                Log.e("ModuleZip", "Invalid file : " + imgName);
                throw new IOException("Invalid file : " + imgName);
            }
        }

        return bitmap;
    }

    private static boolean canDecodeBounds(int moduleId, String moduleCode, String imgName, BitmapFactory.Options options)
            throws MissingStorageException, ModuleMissingException, IOException {
        InputStream stream = getModule(moduleId, moduleCode).openEntry(imgName);
        if(stream == null) {
            return false;
        } else {
            // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
            // decoded.
            BitmapFactory.decodeStream(stream, null, options);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {}
            }
            return true;
        }
    }

    /**
     * Returns the app preferences to check module versions stored
     * @return the app preferences to check module versions stored
     */
    public static SharedPreferences getPreferences() {
        return FensaTorApplication.getAppContext().getSharedPreferences("modules_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns a list of the modules that are missing or not up-to-date
     * @param database primary database gateway to load modules
     * @return a list of the modules that are missing or not up-to-date
     * @throws MissingStorageException if the storage doesn't exist
     */
    public static List<ModuleQueries.ModuleInfo> listModules(DatabaseGateway database) throws MissingStorageException {
        SharedPreferences prefs = getPreferences();
        List<ModuleQueries.ModuleInfo> moduleInfos = new ArrayList<>();
        // A module is listed when its zip is missing or its stored version differs.
        for(ModuleQueries.ModuleInfo module : ModuleQueries.listModuleInfo(database)) {
            if(!isModuleUpToDate(module, prefs))
                moduleInfos.add(module);
        }
        return moduleInfos;
    }

    /**
     * Checks whether a module version is stored and if the module exists in the filesystem
     * @param module module to be checked
     * @param prefs preferences to check module versions stored
     * @return whether a module version is stored and if the module exists in the filesystem
     * @throws MissingStorageException if the storage doesn't exist
     */
    public static boolean isModuleUpToDate(ModuleQueries.ModuleInfo module, SharedPreferences prefs) throws MissingStorageException {
        File moduleFile = getModuleZipFile(module.code);
        int version = getStoredVersion(module.code, prefs);
        // Any version mismatch counts as out of date, including a stored version higher than the
        // database one.
        return (moduleFile.exists() && version == module.zipVersion);
    }

    /**
     * Returns a stored version for a module code in the given preferences
     * @param moduleCode module code
     * @param prefs preferences to check module versions stored
     * @return a stored version for a module code, or -1
     */
    public static int getStoredVersion(String moduleCode, SharedPreferences prefs) {
        // -1 marks a module with no stored version.
        return prefs.getInt("moduleVersion_" + moduleCode, -1);
    }

    /**
     * Stores a module code and its version in the preferences
     * @param moduleCode module code
     * @param version module version
     * @return true in case of success, or false
     */
    public static boolean storeVersion(String moduleCode, int version) {
        SharedPreferences.Editor editor = getPreferences().edit();
        putVersion(moduleCode, version, editor);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * Puts a module code and its version in a preference editor (commit will be called by the caller)
     * @param moduleCode module code
     * @param version module version
     * @param editor to update version stored for a module
     */
    public static void putVersion(String moduleCode, int version, SharedPreferences.Editor editor) {
        // Stored under one key per module code, "moduleVersion_<code>".
        editor.putInt("moduleVersion_" + moduleCode, version);
    }

    /**
     * Returns a bitmap object for an icon from the assets
     * @param iconCode icon code (icons/<code>.png)
     * @return a bitmap
     * @throws IOException if the icon can't be opened
     */
    public static Bitmap loadIcon(String iconCode) throws IOException {
        InputStream stream = null;
        try {
            stream = FensaTorApplication.getAppContext().getAssets().open("icons/" + iconCode + ".png");
            // decodeStream returns null for undecodable data, so a bad icon yields null rather
            // than an exception.
            return BitmapFactory.decodeStream(stream);
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap loadCategoryIcon(String icon) {
        Bitmap bitmap = null;
        if(icon != null) {
            try {
                InputStream stream = FensaTorApplication.getAppContext().getAssets()
                    .open("cats/" + icon + ".png");
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException ignore) { }
        }
        // The default icon is used both when no icon is given and when the named one cannot be
        // opened or decoded.
        if(bitmap == null) {
            try {
                InputStream stream = FensaTorApplication.getAppContext().getAssets()
                        .open("cats/anatomie-generale.png");
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (IOException e) {
                // A missing default icon is an app packaging problem, so it is thrown unchecked.
                throw new IllegalStateException("Missing default icon for structures");
            }
        }
        return bitmap;
    }
}
