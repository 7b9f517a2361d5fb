/*
 * Checked exception for unusable external storage: the no-argument form takes its message from a
 * localized string resource, the other keeps a given message and cause.
 */
package fensator.library.exceptions;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;

public class MissingStorageException extends Exception {

    public MissingStorageException() {
        super(FensaTorApplication.getAppContext().getString(R.string.missing_external_storage));
    }

    public MissingStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
