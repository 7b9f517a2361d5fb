/*
 * Checks search suggestions in two ways. The first goes through the suggestions content provider,
 * reached with a ContentProviderClient for the application's authority after the active module is
 * set statically. The second calls SuggestionQueries.searchSuggestions directly for the search of
 * all modules. Both return cursors that rows flattens into comparable strings. The anatomy
 * language is reset after each test because one test switches it for the whole application.
 */
package fensator.library.providers;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.SuggestionQueries;
import fensator.library.session.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The suggestions a guest gets per module access level, in the anatomy language; and the rows of
 * the search of all modules, which only premium users get.
 */
@RunWith(RobolectricTestRunner.class)
public class AnatomicalSuggestionsProviderTest {

    // Sample content: knee_mri is free, thorax_ct premium, head_ct in the legacy pack R_1.
    private static final Integer KNEE_MRI = 1;
    private static final Integer THORAX_CT = 2;
    private static final Integer HEAD_CT = 3;

    @Before
    public void copyContent() throws Exception {
        FensaTorApplication.getDatabase().checkDatabase();
        // Logging out makes every test run as a guest, which the access checks below depend on.
        UserSession.logout(false);
    }

    @After
    public void resetLanguage() {
        FensaTorApplication.resetAnatomyLanguage();
    }

    /** Each row as "type text", or "type text (parent)" when it has a parent name. */
    private static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            String parent = cursor.getString(cursor.getColumnIndex("parent_name"));
            // The text is read by position as the third column, while the type and parent are read
            // by name. For example, type STRUCTURE_ITEM, text Patella and parent Knee joint give
            // "STRUCTURE_ITEM Patella (Knee joint)".
            rows.add(cursor.getString(cursor.getColumnIndex("search_type")) + " " + cursor.getString(2)
                + (parent == null ? "" : " (" + parent + ")"));
        }
        cursor.close();
        return rows;
    }

    private static List<String> suggest(Integer moduleId, String text) {
        // The provider learns the module through static state, so the module must be set before
        // the query.
        AnatomicalSuggestionsProvider.setActiveModule(moduleId);
        String authority = ((FensaTorApplication) FensaTorApplication.getAppContext()).getSuggestionsAuthority();
        try (ContentProviderClient client = FensaTorApplication.getAppContext().getContentResolver().acquireContentProviderClient(authority)) {
            // The typed text travels as the only selection argument, with Uri.EMPTY as the URI.
            return rows(client.getLocalContentProvider().query(Uri.EMPTY, null, null, new String[]{ text }, null));
        }
    }

    @Test
    public void aGuestGetsTheStructuresOfAFreeModuleOnlyInTheAnatomyLanguage() {
        assertEquals(Arrays.asList("STRUCTURE_ITEM Patella (Bones of the lower limb)", "STRUCTURE_ITEM Patellar ligament (Knee joint)"),
            suggest(KNEE_MRI, "pat"));
        // A text with no match gives one NOTHING_FOUND row, while an empty text gives no row at
        // all.
        assertEquals(Arrays.asList("NOTHING_FOUND Nothing found"), suggest(KNEE_MRI, "heart"));
        assertEquals(Arrays.asList(), suggest(KNEE_MRI, ""));
        // A premium module, a legacy-pack module and no module at all each give a guest the single
        // NOT_ALLOWED row.
        for (Integer closed : new Integer[]{ THORAX_CT, HEAD_CT, null }) {
            assertEquals(Arrays.asList("NOT_ALLOWED Searching requires a premium subscription"), suggest(closed, "pat"));
        }

        FensaTorApplication.setAnatomyLanguageId(FensaTorApplication.getFrenchLanguageId());
        assertEquals(Arrays.asList("STRUCTURE_ITEM Ménisque médial (Articulation du genou)",
            "STRUCTURE_ITEM Ménisque latéral (Articulation du genou)"), suggest(KNEE_MRI, "menisque"));
    }

    @Test
    public void theSearchOfAllModulesGivesTheModulesThenTheStructuresUnderTheirTitles() {
        assertEquals(Arrays.asList("MODULE_TITLE Modules", "MODULE_ITEM Knee MRI", "STRUCTURE_TITLE Anatomical structures",
            "STRUCTURE_ITEM Knee joint"), rows(SuggestionQueries.searchSuggestions(FensaTorApplication.getDatabase(), 1, "knee")));
    }

    @Test
    public void aStructureIsShownWithTheNameOfItsParent() {
        // A second "Patella" (name key 4) under a structure named "Knee joint" (key 17) whose own id
        // is not that key, shown on the first slice of the knee.
        ContentValues values = new ContentValues();
        values.put("_id", 51);
        values.put("name_id", 17);
        FensaTorApplication.getDatabase().insert("structure", values, 0);
        // The same ContentValues is reused: _id and name_id are overwritten and parent_id is
        // added, so the child row keeps no value from the parent's.
        values.put("_id", 50);
        values.put("name_id", 4);
        values.put("parent_id", 51);
        FensaTorApplication.getDatabase().insert("structure", values, 0);
        values = new ContentValues();
        values.put("slice_id", 1);
        values.put("structure_id", 50);
        FensaTorApplication.getDatabase().insert("point", values, 0);

        List<String> expected = Arrays.asList("STRUCTURE_ITEM Patella (Bones of the lower limb)", "STRUCTURE_ITEM Patella (Knee joint)");
        // The provider's first two rows are compared. The all-modules search is compared from
        // index 1, after the title row that heads its structures.
        assertEquals(expected, suggest(KNEE_MRI, "patella").subList(0, 2));
        assertEquals(expected, rows(SuggestionQueries.searchSuggestions(FensaTorApplication.getDatabase(), 1, "patella")).subList(1, 3));
    }
}
