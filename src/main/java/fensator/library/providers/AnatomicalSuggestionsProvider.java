/*
 * Serves search suggestions for anatomical structures from the app database, using the first
 * selection argument as the search text. A module set through setActiveModule limits the search to
 * that module for the access levels listed in query. With no module set, only premium users get a
 * search across all modules. When no search runs or nothing matches, the cursor holds one
 * explanatory row instead of being empty, and a blank query returns an empty cursor. Insert,
 * update, delete and getType are stubs that change nothing.
 */
package fensator.library.providers;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.SuggestionQueries;
import fensator.library.session.CompatUtils;
import fensator.library.session.UserSession;

public abstract class AnatomicalSuggestionsProvider extends ContentProvider {
    /**
     * Null means no active module; query then uses the global premium search.
     */
    protected Integer moduleId = null;

    /**
     * Finds this process's provider instance through the authority from getSuggestionsAuthority and sets its
     * module directly. getLocalContentProvider returns an instance only when the provider runs in
     * the same process.
     */
    public static void setActiveModule(Integer moduleId) {
        String authority = ((FensaTorApplication)FensaTorApplication.getAppContext()).getSuggestionsAuthority();

        ContentResolver resolver = FensaTorApplication.getAppContext().getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(authority);
        AnatomicalSuggestionsProvider provider = (AnatomicalSuggestionsProvider)client.getLocalContentProvider();
        provider.setModuleId(moduleId);
        // The module stays set on the provider instance until the next call; passing null switches
        // later queries to the global search.
        CompatUtils.closeClient(client);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Suggestions need non-empty text in selectionArgs[0]; anything else falls through to the
        // empty cursor below.
        if (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].length() > 0) {
            String query = selectionArgs[0];
            cursor = null;
            if (this.moduleId != null) {
                UserSession.AccessLevel accessLevel = UserSession.getAccessLevel(this.moduleId);
                // Only LEGACY, FREE and PREMIUM run the module search; any other access level
                // leaves cursor null and yields the premium-required row.
                switch (accessLevel) {
                    case LEGACY:
                    case FREE:
                    case PREMIUM:
                        cursor = SuggestionQueries.searchStructuresInModule(FensaTorApplication.getDatabase(), FensaTorApplication.getAnatomyLanguageId(), query, this.moduleId);
                        break;
                }
            } else if (UserSession.isPremium()) {
                cursor = SuggestionQueries.searchSuggestions(FensaTorApplication.getDatabase(), FensaTorApplication.getAnatomyLanguageId(), query);
            }

            if (cursor == null) {
                // A single row in SEARCH_COLUMNS order: zero ids, the message as text, slot 3 left
                // null, and a suggestion type the caller can use to tell this row from a real
                // result.
                cursor = new MatrixCursor(SuggestionQueries.SEARCH_COLUMNS, 1);
                Object[] row = new Object[5];
                row[0] = 0;
                row[1] = 0;
                row[2] = FensaTorApplication.getAppContext().getString(R.string.search_require_premium);
                row[4] = SuggestionQueries.SuggestionType.NOT_ALLOWED;
                ((MatrixCursor)cursor).addRow(row);
            } else if (cursor.getCount() < 1) {
                // An empty result is closed and replaced so the list shows a nothing-found row
                // instead of no rows.
                cursor.close();
                cursor = new MatrixCursor(SuggestionQueries.SEARCH_COLUMNS, 1);
                Object[] row = new Object[5];
                row[0] = 0;
                row[1] = 0;
                row[2] = FensaTorApplication.getAppContext().getString(R.string.nothing_found);
                row[4] = SuggestionQueries.SuggestionType.NOTHING_FOUND;
                ((MatrixCursor)cursor).addRow(row);
            }
        } else {
            // An empty cursor with the same columns, so callers can read its column layout without
            // special handling.
            cursor = new MatrixCursor(SuggestionQueries.SEARCH_COLUMNS, 0);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Suggestions are only read through query, so the provider reports no MIME type and
        // ignores writes.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }


    protected void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }
}
