/*
 * Stores an integer state for each category and subcategory pair in SQLite; open must run before
 * setState or getState, and close releases the database.
 */
package net.ixrivan.fensator.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * On/off state of each subcategory, kept in the SQLite database "category_states" (1 = shown, the
 * state of a subcategory never set).
 */
public class SubcategoryStateStore {
	private final Context context;
	private SQLiteDatabase database;

	public SubcategoryStateStore(Context context) {
		this.context = context;
	}

	public final void open() {
		// This is the same database file as CategoryStateStore but a separate table.
		database = context.openOrCreateDatabase("category_states", Context.MODE_PRIVATE, null);
		// The pair forms the primary key, so the same subcategory number can appear under
		// different categories.
		database.execSQL("CREATE TABLE IF NOT EXISTS subcategory_state (category INTEGER, subcategory INTEGER,"
				+ " state INTEGER, PRIMARY KEY (category, subcategory))");
	}

	public final void close() {
		database.close();
	}

	public final void setState(int category, int subcategory, int state) {
		// An existing pair has its row replaced, not a second row added.
		database.execSQL("INSERT OR REPLACE INTO subcategory_state (category, subcategory, state) VALUES (?, ?, ?)",
				new Object[] { category, subcategory, state });
	}

	public final int getState(int category, int subcategory) {
		Cursor cursor = database.rawQuery("SELECT state FROM subcategory_state WHERE category = ? AND subcategory = ?",
				new String[] { String.valueOf(category), String.valueOf(subcategory) });
		try {
			// A pair that was never set reads as 1.
			return cursor.moveToFirst() ? cursor.getInt(0) : 1;
		} finally {
			cursor.close();
		}
	}
}
