/*
 * Holds process-wide state in static fields set once in onCreate, so the static getters work only
 * after the application has been created. Preferences are split across two files. The default file
 * holds the languages, server addresses and one-time flags, and the separate "viewer" file holds
 * the viewer settings that resetPreferences wipes. The language methods turn the stored interface
 * language into a Locale, apply it to resources, and map it to content language ids through
 * LanguageQueries.
 */
package fensator.library.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import fensator.library.R;
import fensator.library.activities.ViewerActivity;
import fensator.library.analytics.AnalyticsTracker;
import fensator.library.database.FensaTorDatabaseHelper;
import fensator.library.database.UserDatabaseHelper;
import fensator.library.database.query.LanguageQueries;
import fensator.library.database.query.ModuleQueries;
import fensator.library.fragments.ProfileFragment;
import fensator.library.fragments.SubscribeFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The application: holds the databases, the analytics tracker, the preferences and the language
 * settings that every screen reaches through static calls. A store flavour extends it with the
 * screens of its store (profile, subscribe, restore) and its suggestions provider authority.
 */
public abstract class FensaTorApplication extends Application {

    /**
     * Network state, as the module download checks it.
     */
    public enum WifiStatus {
        CONNECTED_TO_WIFI,
        NOT_CONNECTED_TO_WIFI,
        NOT_CONNECTED
    }

    // True once the app has been through its start.
    public static boolean started = false;

    private static FensaTorApplication instance;
    private static AnalyticsTracker analytics;
    private static FensaTorDatabaseHelper database;
    private static UserDatabaseHelper userDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, because configureContext below and every static helper
        // read instance.
        instance = this;
        analytics = new AnalyticsTracker();
        database = new FensaTorDatabaseHelper(this);
        userDatabase = new UserDatabaseHelper(this);
        // Applies the chosen interface language to the application's own resources at startup.
        configureContext(this);
    }

    /**
     * Authority of the search suggestions provider.
     */
    public abstract String getSuggestionsAuthority();

    /**
     * Shows the store's restore screen.
     */
    public abstract void showRestoreDialog(FragmentManager fragmentManager);

    /**
     * The store's subscribe screen.
     */
    public abstract SubscribeFragment createSubscribeFragment();

    /**
     * The store's account screen.
     */
    public abstract ProfileFragment createProfileFragment();

    public static Context getAppContext() {
        return instance;
    }

    public static AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * The content database (modules, series, slices, structures).
     */
    public static FensaTorDatabaseHelper getDatabase() {
        return database;
    }

    /**
     * The user's database (session, bookmarks, purchases, module order).
     */
    public static UserDatabaseHelper getSecondaryDatabase() {
        return userDatabase;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    // Viewer settings, kept apart so that resetPreferences clears only them.
    private static SharedPreferences getViewerPreferences() {
        return instance.getSharedPreferences("viewer", Context.MODE_PRIVATE);
    }

    // ---- Languages ----

    /**
     * Locale of the interface: the one the user chose, else the device's when the app has it,
     * else the first of the app's languages.
     */
    public static Locale getApplicationLocale(Context context) {
        // Example: the app languages are en and fr, nothing is stored, and the device is in
        // German; de is not in the list, so the first entry, en, is used. A stored choice outside
        // the list is handled the same way.
        List<String> languages = Arrays.asList(context.getResources().getStringArray(R.array.application_languages));
        String language = getPreferences().getString("application_language", Locale.getDefault().getLanguage());
        return new Locale(languages.contains(language) ? language : languages.get(0));
    }

    public static void setApplicationLocale(Locale locale) {
        // Only the language code is stored; the locale's country and variant are dropped.
        getPreferences().edit().putString("application_language", locale.getLanguage()).apply();
    }

    /**
     * Gives the context's resources the application locale.
     */
    public static void configureContext(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // The locale is always computed through the application instance, whichever context is
        // being configured.
        configuration.setLocale(getApplicationLocale(instance));
        // The resources are changed in place, so text loaded afterwards uses the new locale, while
        // views already inflated keep their old text.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Sets only the locale on the given configuration and leaves applying it to the caller.
     */
    public static void updateConfiguration(Configuration configuration) {
        configuration.setLocale(getApplicationLocale(instance));
    }

    /**
     * Applies the application locale to the application and the activity; with restart, the
     * activity is recreated to show it.
     */
    public static void applyLocale(Activity activity, boolean restart) {
        // The application's resources are updated first and the activity's second, so both give
        // text in the same language.
        configureContext(instance);
        configureContext(activity);
        if (restart) {
            // recreate rebuilds the activity, so its views are inflated again with the new locale.
            activity.recreate();
        }
    }

    /**
     * Content language of the interface: the application locale's, else the default language.
     */
    public static int getAppLanguageId() {
        Integer id = LanguageQueries.findLanguageId(getApplicationLocale(instance).getLanguage());
        // Falls back to English's id when the content database has no language for the interface's
        // code.
        return (id != null) ? id : getDefaultLanguageId();
    }

    public static int getDefaultLanguageId() {
        return LanguageQueries.findLanguageId("en");
    }

    public static int getFrenchLanguageId() {
        return LanguageQueries.findLanguageId("fr");
    }

    public static int getLatinLanguageId() {
        return LanguageQueries.findLanguageId("la");
    }

    /**
     * Names of the languages the anatomy can be shown in.
     */
    public static List<String> getLanguages() {
        return LanguageQueries.listLanguages();
    }

    /**
     * Language of the anatomical names: the user's choice, else the interface's.
     */
    public static int getAnatomyLanguageId() {
        // The default is computed on each call, so until the user picks a language the anatomy
        // language follows the interface language.
        return getPreferences().getInt("anatomy_language", getAppLanguageId());
    }

    public static void setAnatomyLanguageId(Integer languageId) {
        if (languageId == null) {
            // Removing the key, rather than storing a value, is what makes the anatomy language
            // follow the interface again.
            resetAnatomyLanguage();
        }
        else {
            getPreferences().edit().putInt("anatomy_language", languageId).apply();
        }
    }

    public static void resetAnatomyLanguage() {
        getPreferences().edit().remove("anatomy_language").apply();
    }

    /**
     * Address of the web site: the setting "server_address", by default the site's own.
     */
    public static String getServerAddress() {
        return getPreferences().getString("server_address", "https://www.vendor.example/");
    }

    /**
     * Address of the capping service: the setting "capping_address", by default the service's own.
     */
    public static String getCappingAddress() {
        return getPreferences().getString("capping_address", "https://www.capping.example/");
    }

    /**
     * Path prefix of the web site: the interface language.
     */
    public static String getSitePathPrefix() {
        return getApplicationLocale(instance).getLanguage();
    }

    // ---- Modules ----

    public static String getModuleCode(int moduleId) {
        // The id is passed as a bound argument, and the cursor is closed in finally even when
        // reading it throws.
        android.database.Cursor cursor = database.query("SELECT ixrivan_code FROM module WHERE _id = ?",
            new String[]{ String.valueOf(moduleId) });
        try {
            // Returns the code from the first row, or null for an unknown id.
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * The modules the content lists, with the zip version each must have.
     */
    public static List<ModuleQueries.ModuleInfo> getDataInfo() {
        return ModuleQueries.listModuleInfo(database);
    }

    // ---- Device ----

    // Named apart from Context.getDeviceId(), which a static method cannot hide.
    public static String getAndroidId() {
        return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        // A network that exists but is not connected counts as unavailable.
        return (info != null) && info.isConnected();
    }

    public static WifiStatus getWifiStatus() {
        NetworkInfo info = getActiveNetwork();
        // Checked before the type, so a Wi-Fi network that is not connected gives NOT_CONNECTED
        // rather than CONNECTED_TO_WIFI.
        if ((info == null) || !info.isConnected()) {
            return WifiStatus.NOT_CONNECTED;
        }
        // Any other connected type, such as mobile, gives NOT_CONNECTED_TO_WIFI.
        return (info.getType() == ConnectivityManager.TYPE_WIFI) ? WifiStatus.CONNECTED_TO_WIFI
            : WifiStatus.NOT_CONNECTED_TO_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active; both callers test for that.
        return manager.getActiveNetworkInfo();
    }

    /**
     * Bytes free for the app on the file system holding the path.
     */
    public static long getFreeSpace(String path) {
        // getAvailableBytes counts the space open to ordinary apps, which can be less than the
        // file system's free space.
        return new StatFs(path).getAvailableBytes();
    }

    /**
     * Tints the drawable in place with a colour resource.
     */
    public static void tintDrawable(Drawable drawable, int colorId) {
        // The colour resource is resolved through the application context.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(instance, colorId));
    }

    // ---- Viewer settings ----

    public static float getLayersOpacity(String moduleCode) {
        // Stored per module under "layers_opacity_" followed by the code; a module that was never
        // set reads 1.0.
        return getViewerPreferences().getFloat("layers_opacity_" + moduleCode, 1.0F);
    }

    public static void setLayersOpacity(String moduleCode, float opacity) {
        getViewerPreferences().edit().putFloat("layers_opacity_" + moduleCode, opacity).apply();
    }

    public static Boolean getDisplayCrossReference() {
        // Cross references are shown unless the user has turned them off.
        return getViewerPreferences().getBoolean("display_cross_reference", true);
    }

    public static void setDisplayCrossReference(boolean display) {
        getViewerPreferences().edit().putBoolean("display_cross_reference", display).apply();
    }

    public static ViewerActivity.ViewMode getViewerMode() {
        // setViewerMode stores name(), which valueOf reads back; with nothing stored, MODE_PINS is
        // used.
        return ViewerActivity.ViewMode.valueOf(
            getViewerPreferences().getString("viewer_mode", ViewerActivity.ViewMode.MODE_PINS.name()));
    }

    public static void setViewerMode(ViewerActivity.ViewMode mode) {
        getViewerPreferences().edit().putString("viewer_mode", mode.name()).apply();
    }

    public static int getMinLabelsFontSizeDp() {
        // 10 dp when never set.
        return getViewerPreferences().getInt("min_labels_font_size", 10);
    }

    public static void setMinLabelsFontSizeDp(int size) {
        getViewerPreferences().edit().putInt("min_labels_font_size", size).apply();
    }

    /**
     * Whether the scroll information popup has been shown; the first call records it as shown.
     */
    public static Boolean hasShownScrollInfoPopup() {
        SharedPreferences preferences = getPreferences();
        // Example: the first call reads false and writes true, so the second call returns true.
        // The flag lives in the default file, so resetPreferences does not bring the popup back.
        boolean shown = preferences.getBoolean("scroll_info_popup_shown", false);
        preferences.edit().putBoolean("scroll_info_popup_shown", true).apply();
        return shown;
    }

    /**
     * Puts the viewer settings back to their defaults.
     */
    public static void resetPreferences() {
        // Only the viewer file is cleared; the languages, addresses and popup flag in the default
        // file remain.
        getViewerPreferences().edit().clear().apply();
    }
}
