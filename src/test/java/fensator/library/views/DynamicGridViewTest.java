/*
 * Checks that DynamicGridView.CursorRecyclerViewAdapter follows a cursor after a requery. With an
 * in-memory SQLite database, the adapter's count and rows must grow when the same cursor is
 * requeried, without changeCursor being called again.
 */
package fensator.library.views;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DynamicGridViewTest {

    @Test
    public void aRequeriedCursorWithMoreRowsBindsEachRow() {
        // create(null) opens an in-memory database, so nothing is left on disk between runs.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("INSERT INTO bookmark (title) VALUES ('First'), ('Second')");
        Cursor cursor = db.rawQuery("SELECT _id, title FROM bookmark", null);
        DynamicGridView.CursorRecyclerViewAdapter<RecyclerView.ViewHolder> adapter =
            new DynamicGridView.CursorRecyclerViewAdapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                    return new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cur) { }
            };
        adapter.changeCursor(cursor);
        // getCursorAtExternalPosition gives the cursor at that row; column 1 is the title.
        assertEquals("Second", adapter.getCursorAtExternalPosition(1).getString(1));

        db.execSQL("INSERT INTO bookmark (title) VALUES ('Third')");
        cursor.requery();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Third", adapter.getCursorAtExternalPosition(2).getString(1));
        // The adapter lets go of the cursor before the database is closed.
        adapter.changeCursor(null);
        db.close();
    }
}
