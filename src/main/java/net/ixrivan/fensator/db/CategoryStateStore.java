/*
 * Keeps an integer state for each category in an SQLite table and exposes the label layers of the
 * labels plist that PlistLoader has already loaded. open creates or opens the database and table
 * and captures the loaded plist, so it must come before every other call; close releases the
 * database. The database file is shared with SubcategoryStateStore, which keeps its own table in
 * it.
 */
package net.ixrivan.fensator.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Map;

import net.ixrivan.fensator.parser.PlistLoader;
import net.ixrivan.fensator.ui.model.ImageGroup;

/**
 * On/off state of each category, kept in the SQLite database "category_states" (1 = shown, the
 * state of a category never set), and the label layers of the loaded labels.plist.
 */
public class CategoryStateStore {
	private final Context context;
	private SQLiteDatabase database;
	private Map<String, Object> labels;

	public CategoryStateStore(Context context) {
		this.context = context;
	}

	public final void open() {
		database = context.openOrCreateDatabase("category_states", Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets every open run this statement without losing stored states.
		database.execSQL("CREATE TABLE IF NOT EXISTS category_state (category INTEGER PRIMARY KEY, state INTEGER)");
		// Only the reference loaded at open time is kept, so a plist loaded later is not seen
		// until open runs again.
		labels = PlistLoader.getLoaded();
	}

	public final void close() {
		database.close();
	}

	public final void setState(int category, int state) {
		// The primary key on category makes this an upsert: a second call for the same category
		// replaces the row.
		database.execSQL("INSERT OR REPLACE INTO category_state (category, state) VALUES (?, ?)",
				new Object[] { category, state });
	}

	public final int getState(int category) {
		Cursor cursor = database.rawQuery("SELECT state FROM category_state WHERE category = ?",
				new String[] { String.valueOf(category) });
		try {
			// With no row yet the default is 1, so a new category starts shown.
			return cursor.moveToFirst() ? cursor.getInt(0) : 1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The label layers (ImageGroup), each displayed.
	 */
	public final ArrayList getImageGroups() {
		ArrayList groups = new ArrayList();
		for (Map<String, Object> layer : PlistLoader.list(labels, "layers")) {
			groups.add(new ImageGroup((String) layer.get("category"), (String) layer.get("folder")));
		}
		return groups;
	}
}
