/*
 * Chooses between current and deprecated Android APIs by the running SDK level. Callers get one
 * method each for setting a configuration locale, parsing HTML into styled text and closing a
 * content provider client. Each deprecated call sits in its own private method so the deprecation
 * warning is suppressed only there.
 */
package fensator.library.session;

import android.content.ContentProviderClient;
import android.content.res.Configuration;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Locale;

public class CompatUtils {
    public static void setLocale(Configuration config, Locale locale) {
        // Configuration.setLocale exists from API 17, so older levels write the locale field
        // directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            config.setLocale(locale);
        else setLocaleLegacy(config, locale);
    }

    @SuppressWarnings("deprecation")
    private static void setLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }

    public static Spanned fromHtml(String html) {
        // From API 24 the two-argument form is required, and FROM_HTML_MODE_LEGACY keeps the
        // parsing of the older single-argument call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else return fromHtmlLegacy(html);
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtmlLegacy(String html) {
        return Html.fromHtml(html);
    }

    public static void closeClient(ContentProviderClient client) {
        // ContentProviderClient.close exists from API 24, and release is used below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            client.close();
        else releaseClient(client);
    }

    @SuppressWarnings("deprecation")
    private static void releaseClient(ContentProviderClient client) {
        client.release();
    }
}
