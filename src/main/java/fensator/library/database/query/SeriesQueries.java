/*
 * Reads series rows for a module, their translated titles and their sort order. The methods that
 * return a Cursor leave it open for the caller. The single-value lookups close their cursor and
 * return null when no row matches.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class SeriesQueries {

	public final static Cursor seriesForModule(DatabaseGateway database, int languageId, int moduleId){
		String lang = String.valueOf(languageId);
		String module = String.valueOf(moduleId);

		// The LEFT JOIN keeps series with no translation in the language, and their value comes
		// back null. The language id is bound first, then the module id.
		String query = "SELECT _id,value,number_of_images,canvas_width,canvas_height,modality_id,background_color,start_index FROM series "
						+ "LEFT JOIN translation ON (name_id = ixrivan_key AND lang_id = ?) "
						+ "WHERE module_id = ? "
						+ "ORDER BY sort_order";

		return database.query(query, new String[] { lang, module });

	}

	/**
	 * Mutable holder for series fields. No method in this class fills it.
	 */
	public static class SeriesInfo {
		public int id, numberOfImages, canvasWidth, canvasHeight, modalityId, startIndex, endIndex;
		public String title, backgroundColor;
	}

	/**
	 * Find the human name of a given series, given the series id
	 */
	public static String seriesTitle(DatabaseGateway db, int languageId, int seriesId) {

		// Stays null when the series is missing or has no title in the requested language.
		String ret = null;
		Cursor c = db.query("SELECT value FROM series se,translation WHERE _id = ? AND name_id = ixrivan_key AND lang_id = ?", new String[]{ String.valueOf(seriesId), String.valueOf(languageId)});

		if (c.moveToFirst()){
			int valIdx = c.getColumnIndex("value");
			ret = c.getString(valIdx);
		}

		c.close();

		return ret;

	}

	public static Integer seriesSortOrder(DatabaseGateway db, int seriesId){
		// Null means no series exists with this id.
		Integer ret = null;
		Cursor c = db.query("SELECT sort_order FROM series WHERE _id = ?", new String[] { String.valueOf(seriesId) });

		if (c.moveToFirst()){
			ret = c.getInt(0);
		}
		c.close();

		return ret;
	}

	public static Cursor seriesByModuleAndSortOrder(DatabaseGateway database, int moduleId, int sortOrder) {
		// Finds the series of a module at one sort_order position.
		return database.query("SELECT _id,number_of_images,start_index,number_of_images FROM series WHERE module_id = ? AND sort_order = ?", new String[] { String.valueOf(moduleId), String.valueOf(sortOrder) });
	}

}
