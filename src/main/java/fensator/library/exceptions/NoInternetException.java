/*
 * Checked exception whose message is a localized string resource, read through the application
 * context when it is constructed.
 */
package fensator.library.exceptions;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;

public class NoInternetException extends Exception {
    public NoInternetException() {
        super(FensaTorApplication.getAppContext().getString(R.string.no_internet_connexion));
    }
}
