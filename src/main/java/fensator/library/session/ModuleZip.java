/*
 * Wraps one ZipFile opened in the constructor and hands out entry streams by name, returning null
 * for an absent entry instead of throwing.
 */
package fensator.library.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A downloaded module zip, opened once and read by entry name (see EntryNames for the layout).
 * ModuleManager keeps one per module; reading several entries at once from different threads is
 * safe, since ZipFile is.
 */
public class ModuleZip {
    protected final ZipFile zipFile;

    /**
     * @param path absolute path of the zip file
     * @throws IOException if the file can't be opened or isn't a zip
     */
    public ModuleZip(String path) throws IOException {
        this.zipFile = new ZipFile(path);
    }

    /**
     * @param entryName entry name inside the zip, as given by EntryNames.toEntryName
     * @return a stream on the entry (to be closed by the caller), or null if there is no such entry
     * @throws IOException if the entry can't be read
     */
    public InputStream openEntry(String entryName) throws IOException {
        ZipEntry entry = zipFile.getEntry(entryName);
        // Directory entries have no data of their own, so they are treated like an absent entry;
        // callers must check for null.
        if (entry == null || entry.isDirectory())
            return null;
        // Each call opens a new stream on the same ZipFile.
        return zipFile.getInputStream(entry);
    }
}
