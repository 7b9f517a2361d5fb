package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class SliceQueries {

	/**
	 * Find the first slice (absolute sort order of first displayed slice) and the last slice (last slice to be found in the series) in a series
	 */
	public static Cursor seriesStartEnd(DatabaseGateway database, int seriesId){
		// An aggregate without GROUP BY always yields exactly one row. When the series has no
		// slices, both columns are NULL.
		return database.query("SELECT MIN(sort_order) as start_index, MAX(sort_order) as end_index FROM slice " +
				"WHERE series_id = ?", new String[] { String.valueOf(seriesId) });
	}

	/**
	 * Find the first and last slices in a module
	 */
	public static Cursor moduleStartEnd(DatabaseGateway database, int moduleId){
		// The module filter sits in the join condition, so only slices of this module's series
		// count. A module with no slices gives one row of NULLs.
		return database.query("SELECT MIN(s.sort_order) as start_index, MAX(s.sort_order) as end_index FROM slice as s " +
				"INNER JOIN series as se ON (s.series_id = se._id AND se.module_id = ?)", new String[] { String.valueOf(moduleId) });
	}

	/**
	 * Returns the query that fetches all the slices of a given series
	 * Provide as arguments the requested language id three times, then the series id
	 */
	public static String getSliceSeriesQuery(){
		// Because of the LEFT JOINs, slices missing a title or a series name still appear, with
		// those columns null.
		return "SELECT s._id, s.sort_order, s.left, s.right, t1.value as title1, t2.value as title2, se.background_color as background_color, se.start_index as series_start_index, t3.value as series_title FROM slice s, series se "
				+ "LEFT JOIN translation t1 ON (t1.ixrivan_key = s.title_id1 AND t1.lang_id = ?) "
				+ "LEFT JOIN translation t2 ON (t2.ixrivan_key = s.title_id2 AND t2.lang_id = ?) "
				+ "LEFT JOIN translation t3 ON (t3.ixrivan_key = se.name_id AND t3.lang_id = ?) "
				+ "WHERE s.series_id = se._id AND se._id = ? ORDER BY s.sort_order";
	}

	/**
	 * Returns the query that fetches all slices of a module
	 * Provide as arguments the requested language id three times, then the module id
	 */
	public static String getSlicesInModuleQuery(){
		return "SELECT s._id, s.sort_order, s.left, s.right, t1.value as title1, t2.value as title2, se.background_color as background_color, se.start_index as series_start_index, t3.value as series_title FROM slice s, series se "
				+ "LEFT JOIN translation t1 ON (t1.ixrivan_key = s.title_id1 AND t1.lang_id = ?) "
				+ "LEFT JOIN translation t2 ON (t2.ixrivan_key = s.title_id2 AND t2.lang_id = ?) "
				+ "LEFT JOIN translation t3 ON (t3.ixrivan_key = se.name_id AND t3.lang_id = ?) "
				+ "WHERE s.series_id = se._id AND se.module_id = ? "
				+ "ORDER BY s.sort_order";
	}

	/**
	 * Returns the cursor for the slice with the given sort order in a module, along with its series information
	 */
	public static Cursor slicesAtSortOrder(DatabaseGateway database, int languageId, int moduleId, int sortOrder){

		// Arguments bind by placeholder position in the text: language for t1, t2 and tori, then
		// sortOrder matched against s.sort_order, then the module id, then language for t3. Moving
		// a join changes this order.
		String lang = String.valueOf(languageId);
		String module = String.valueOf(moduleId);

		StringBuilder query = new StringBuilder("SELECT s._id,s.left,s.right,t1.value as title1,t2.value as title2,tori.value as orientation,se.background_color as background_color,se.modality_id as modality_id,se.canvas_width as canvas_height,se.canvas_height as canvas_width,se.start_index as series_start_index,t3.value as series_name,se._id as series_id,se.sort_order as series_sort_order FROM slice as s LEFT JOIN translation t1 ON (t1.ixrivan_key = s.title_id1 AND t1.lang_id = ?) LEFT JOIN translation t2 ON (t2.ixrivan_key = s.title_id2 AND t2.lang_id = ?) LEFT JOIN translation tori ON (tori.ixrivan_key = s.orientation_name_id AND tori.lang_id = ?) ");

		// Sort order and module are both in the INNER JOIN condition, so every series of the
		// module with a slice at that sort order contributes a row.
		query.append("INNER JOIN series as se ON (s.sort_order = ? AND s.series_id = se._id AND se.module_id = ?) LEFT JOIN translation t3 ON (t3.ixrivan_key = se.name_id AND t3.lang_id = ?)");

		return database.query(query.toString(), new String[]{
				lang,lang,lang,String.valueOf(sortOrder),module,lang
		});
	}

}
