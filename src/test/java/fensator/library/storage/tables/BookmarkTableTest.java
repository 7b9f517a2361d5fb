/*
 * Checks BookmarkTable against the secondary database. A bookmark is written with insertBookmark,
 * listed with selectAllSql, and read back by parsing the stored data with the Bookmark
 * constructor. The helper insert always writes the same thorax bookmark under a new title. rows
 * reads id, title and data by column position, so the tests depend on those positions and on the
 * list's order.
 */
package fensator.library.storage.tables;

import android.database.Cursor;

import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTableTest {

    private final DatabaseGateway users = FensaTorApplication.getSecondaryDatabase();

    private long insert(String title) throws JSONException {
        // Returns the new row's id, which the delete test passes to updateSortOrder and
        // deleteBookmarks.
        return BookmarkTable.insertBookmark(users, new BookmarkTable.Bookmark(7, title, 3, "thorax_ct", 4,
            "contraste_lung", 10, 20, 300, 400, 5, 0, Arrays.asList("heart", "lungs"), Arrays.asList(23, 27)));
    }

    /** The rows as the bookmarks list reads them: id, title and stored data, in their order. */
    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = users.query(BookmarkTable.selectAllSql(), null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{ cursor.getString(0), cursor.getString(3), cursor.getString(4) });
            }
        }
        return rows;
    }

    @Test
    public void aStoredBookmarkReadsBackTheSameViewAfterTheOthers() throws Exception {
        insert("First");
        insert("Second");
        String[] row = rows().get(1);
        assertEquals("Second", row[1]);

        // When the second argument is not null, it replaces the order in the parsed data: 9 below
        // gives json order 9, while null keeps the stored value.
        BookmarkTable.Bookmark read = new BookmarkTable.Bookmark(row[2], null);
        assertEquals(Integer.valueOf(7), read.serverId);
        assertEquals("Second", read.title);
        assertEquals(3, read.userLevel);
        assertEquals("thorax_ct", read.getModuleCode());
        assertEquals(4, read.getSliceSortOrder());
        assertEquals("contraste_lung", read.getContrastCode());
        assertEquals(Arrays.asList(10, 20, 300, 400), Arrays.asList(read.getTranslationX(), read.getTranslationY(),
            read.getTranslationWidth(), read.getTranslationHeight()));
        assertEquals(5, read.getOrientation());
        assertEquals(Arrays.asList("heart", "lungs"), read.getFilters());
        assertEquals(Arrays.asList(23, 27), read.getPoints());
        // Each new bookmark goes last, and its data says so.
        assertEquals(2, read.sortOrder);
        assertEquals(9, new BookmarkTable.Bookmark(row[2], 9).json.getInt("order"));
    }

    @Test
    public void dataWithOnlyATitleAndAModuleTakesTheDefaultsAndWithoutATitleIsRefused() throws Exception {
        // Data with only a name and a module code takes defaults for the rest: server id -1, user
        // level 10, contrast code "contraste_", sizes and order 0, and empty filter and point
        // lists.
        BookmarkTable.Bookmark read = new BookmarkTable.Bookmark("{\"name\": \"Old\", \"module_imaioscode\": \"knee_mri\"}", null);
        assertEquals(Integer.valueOf(-1), read.serverId);
        assertEquals(10, read.userLevel);
        assertEquals("contraste_", read.getContrastCode());
        assertEquals(0, read.getTranslationWidth());
        assertEquals(0, read.sortOrder);
        assertEquals(0, read.getFilters().size() + read.getPoints().size());
        try {
            new BookmarkTable.Bookmark("{\"module_imaioscode\": \"knee_mri\"}", null);
            fail();
        } catch (JSONException expected) {
            // A bookmark needs its title.
        }
    }

    @Test
    public void severalBookmarksAreDeletedAtOnceAndTheOthersKeepTheirOrder() throws Exception {
        long first = insert("First");
        long second = insert("Second");
        long third = insert("Third");
        long fourth = insert("Fourth");
        // Moving the last bookmark to order 0 puts it ahead of all the others.
        BookmarkTable.updateSortOrder(users, fourth, 0);

        // Id 999 matches no row and is passed alongside real ids; the delete must neither fail nor
        // touch other rows.
        BookmarkTable.deleteBookmarks(users, new long[]{ first, third, 999 });

        List<String[]> rows = rows();
        assertEquals(2, rows.size());
        // The rows left come back as fourth then second: the reordered bookmark first, then the
        // untouched one in its place.
        assertEquals(String.valueOf(fourth), rows.get(0)[0]);
        assertEquals(String.valueOf(second), rows.get(1)[0]);
    }
}
