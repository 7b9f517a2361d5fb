/*
 * Screen, session, event and purchase calls write at info level, errors and exceptions at error
 * level, and logEvent chooses between info and warning. Nothing is kept between calls.
 */
package fensator.library.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics: screens, events, errors and purchases. The analytics backend is not part
 * of this tree, so every call is written to the Android log under the tag "Analytics".
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";

    /**
     * Logs an error with the screen (or module) it happened on. A null exception logs the screen
     * alone.
     */
    public static void logError(Exception exception, String screenName)
    {
        // Static, unlike the other methods, so it can be called without going through the tracker
        // the application holds.
        Log.e(TAG, "Error on " + screenName, exception);
    }

    public void startSession()
    {
        Log.i(TAG, "Session start");
    }

    public void startScreen(String screenName)
    {
        Log.i(TAG, "Screen start: " + screenName);
    }

    public void stopScreen(String screenName)
    {
        Log.i(TAG, "Screen stop: " + screenName);
    }

    public void trackScreen(String screenName, String moduleCode, int structureId)
    {
        Log.i(TAG, "Screen: " + screenName + " module " + moduleCode + " structure " + structureId);
    }

    public void trackEvent(String category, String action, String label, Long value, String screenName, Integer moduleId)
    {
        // Null arguments are printed as "null" by string concatenation, so every argument may be
        // null here.
        Log.i(TAG, "Event: " + category + "/" + action + "/" + label + " value " + value
            + " on " + screenName + " module " + moduleId);
    }

    /**
     * Logs a message; a false success flag logs it as a warning.
     */
    public void logEvent(String message, Boolean success, String screenName)
    {
        // A null success counts as success: only Boolean.FALSE selects the warning level.
        Log.println(Boolean.FALSE.equals(success) ? Log.WARN : Log.INFO, TAG, message + " on " + screenName);
    }

    public void logException(Context context, Throwable throwable, String message, boolean fatal, String screenName)
    {
        // fatal only adds a prefix; the level is error either way.
        Log.e(TAG, (fatal ? "Fatal: " : "") + message + " on " + screenName, throwable);
    }

    public void reportError(String message, boolean fatal, String screenName)
    {
        Log.e(TAG, (fatal ? "Fatal: " : "") + message + " on " + screenName);
    }

    public void logPurchase(String sku, String orderId, double price, String currencyCode)
    {
        // Example: sku "a", order "o1", price 4.99 and currency "EUR" give "Purchase: a order o1
        // 4.99 EUR".
        Log.i(TAG, "Purchase: " + sku + " order " + orderId + " " + price + " " + currencyCode);
    }
}
