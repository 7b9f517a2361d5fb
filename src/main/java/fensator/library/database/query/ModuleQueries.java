/*
 * Reads modules, their translated names and their ordering from the module table, joined to
 * translation through a module's short_name_id or name_id matching ixrivan_key and filtered by
 * lang_id. Methods either return an open Cursor, which the caller must close, or read a Cursor
 * into a value or list and close it before returning. Two methods return SQL text rather than
 * running it, so the caller must bind one language id per placeholder. resetSortOrder writes
 * sort_order back from region_sort_order, the column that buildRegionsQuery also sorts on.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleQueries {

	/**
	 * List position matters when this is passed to buildRegionsQuery, because each region's
	 * priority is its 1-based position in the list.
	 */
	public final static List<String> REGIONS = Arrays.asList("HeadNeck", "ThoraxAbdoPelvis", "Limbs", "Spine");

	public static String getModulesQuery(){
		return "SELECT _id,ixrivan_code,value AS name,pack " +
				"FROM module m,translation " +
				"WHERE short_name_id = ixrivan_key AND lang_id = ?";
	}

	/**
	 * Builds the query that will load the modules from a given list of regions (by natural order).
	 * Each region is preceded by a header row with a negative id.
	 * The query must be parameterized with the id of the requested language, once per region
	 */
	public static String buildRegionsQuery(List<String> regions){
		// For regions ["HeadNeck","Limbs"], the first pass adds a header row with _id -1, priority
		// 1 and that region's modules at priority 1. The second pass adds " UNION ", a header with
		// _id -2, and Limbs modules at priority 2. The list needs at least one region, or the
		// subquery has no body.
		StringBuilder qry = new StringBuilder("SELECT * FROM (");

		int i = 0;

		for (String region : regions){
			if (i != 0){
				qry.append(" UNION ");
			}

			i ++;
			// The header row has sort_order and region_sort_order of 0, so it sorts ahead of its
			// region's modules whenever their sort_order is above zero. Its negative _id keeps it
			// apart from real module ids.
			qry.append("SELECT ").append( i * -1).append(" AS ").append("_id").append(", ").append("NULL AS ").append("ixrivan_code").append(", ").append("NULL AS ").append("value").append(", ").append("NULL AS ").append("pack").append(", \"").append(region).append("\" AS ").append("region").append(", ").append(i).append(" AS ").append("priority").append(", 0 AS ").append("sort_order").append(", 0 AS ").append("region_sort_order").append(" UNION ")
					.append(" SELECT ").append("_id").append(", ").append("ixrivan_code").append(", ").append("value").append(", ").append("pack").append(", ").append("region").append(", ").append(i).append(" AS ").append("priority").append(", ").append("sort_order").append(", ").append("region_sort_order").append(" FROM ").append("module").append(", ")
					.append("translation").append(" WHERE ").append("region").append(" = \"").append(region).append("\" AND ").append("short_name_id").append(" = ").append("ixrivan_key").append(" AND ").append("lang_id").append(" = ?");
		}

		// Priority sorts first, so regions appear in list order and each region's rows stay
		// together.
		qry.append(") res ORDER BY res." + "priority" + ", res." + "sort_order" + ", res." + "region_sort_order");

		return qry.toString();
	}

	/**
	 * List all the modules, in a given language. The cursor will have the id, imaioskey and the name of the module
	 */
	public static Cursor modulesByLanguage(DatabaseGateway database, int langId){

		String lang = String.valueOf(langId);
		// The returned cursor is open, and the caller must close it.
		return database.query(ModuleQueries.getModulesQuery(), new String[]{ lang });

	}

	/**
	 *
	 * List All the modules ixrivan keys and ids
	 */
	public static Cursor listModuleCodes(DatabaseGateway database){

		return database.query("SELECT _id,ixrivan_code FROM module", null);

	}

	/**
	 * List Modules and related information
	 */
	public static Cursor listModulesBySortOrder(DatabaseGateway database){

		String query = "SELECT _id,ixrivan_code,sort_order FROM module ORDER BY sort_order";
		return database.query(query, null);

	}

	public static void resetSortOrder(DatabaseGateway database, String mkey){

		// Sets sort_order back to region_sort_order for the single module with this code.
		Cursor c = database.query("UPDATE module SET sort_order = region_sort_order WHERE ixrivan_code = ?", new String[]{mkey});
		try {
			// The cursor is moved once before it is closed.
			c.moveToFirst();
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception e){
				// Close errors are only printed, so the caller sees no failure.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Library local id
	 */
	public static Cursor moduleById(DatabaseGateway database, int id){
		String moduleId = String.valueOf(id);

		return database.query("SELECT * FROM module WHERE _id = ?", new String[]{moduleId});
	}



	public static List<ModuleInfo> listModuleInfo(DatabaseGateway database){

		List<ModuleInfo> ret = new ArrayList<ModuleInfo>();
		Cursor modCursor = database.query("SELECT _id,ixrivan_code,zipVersion FROM module", null);


		// Column indexes are resolved once, before the loop, and not on every row.
		int mcid = modCursor.getColumnIndex("_id");
		int mckey = modCursor.getColumnIndex("ixrivan_code");
		int mczipversion = modCursor.getColumnIndex("zipVersion");

		while (modCursor.moveToNext()){

			int id = modCursor.getInt(mcid);
			String mkey = modCursor.getString(mckey);
			int zipVers = modCursor.getInt(mczipversion);

			ret.add(new ModuleInfo(id, mkey, zipVers));
		}

		modCursor.close();

		return ret;

	}

	/**
	 * Find the human name of the module
	 */
	public static String moduleName(DatabaseGateway db, int languageId, int moduleId) {

		// Stays null when the module has no translation in the requested language.
		String ret = null;
		Cursor c;

		c = db.query("SELECT value FROM module m,translation WHERE _id = ? AND short_name_id = ixrivan_key AND lang_id = ?", new String[]{ String.valueOf(moduleId), String.valueOf(languageId) });

		if( c.moveToFirst() ){
			int valIdx = c.getColumnIndex("value");
			ret = c.getString(valIdx);
		}
		c.close();

		return ret;

	}

	/**
	 * Find the module's id based on the IXRIVAN key
	 */
	public static Integer findModuleId(DatabaseGateway db, String moduleKey) {

		Cursor moduleIdCursor = db.query(
				"SELECT _id FROM module WHERE " + "ixrivan_code" + " = ?",
				new String[]{ moduleKey });

		Integer moduleId = null;

		if (moduleIdCursor.moveToFirst()){
			int columnIndex = moduleIdCursor.getColumnIndex("_id");

			// A NULL _id gives null, the same result as no matching row.
			if (moduleIdCursor.isNull(columnIndex))
				moduleId = null;
			else
				moduleId = moduleIdCursor.getInt(columnIndex);
		}

		moduleIdCursor.close();

		return moduleId;

	}

	public static Cursor searchModules(DatabaseGateway db, int languageId, String query){

		// The query is wrapped in % signs so it matches anywhere in the name. Any % or _ inside it
		// also acts as a LIKE wildcard.
		String[] args = new String[]{ String.valueOf(languageId), "%" + query + "%" };

		// A match on either the short name or the full name qualifies, so a module whose two names
		// both match can return two rows.
		String queryVal = "SELECT m._id,m.ixrivan_code,t.value as name " +
				"FROM module m,translation t " +
				"WHERE (m.short_name_id = t.ixrivan_key OR m.name_id = t.ixrivan_key) AND t.lang_id = ? AND t.value LIKE ? " +
				"ORDER BY m.sort_order";
		return db.query(queryVal, args);

	}

	public static Cursor modulesByPriority(DatabaseGateway database, int nameId) {

		// A match in a filter scores 10, a match in a series scores 5, and a match in either slice
		// title scores 1. Grouping by module with HAVING priority = MAX(priority) keeps one row
		// per module at its best score. For example, a module matched by both a filter and a slice
		// title returns priority 10.
		String query =
				// modules where the name is a filter, a series or a slice title, highest priority first
				"SELECT m._id,ixrivan_code,priority " +
						"FROM module m " +
						"INNER JOIN ( " +
						"SELECT 10 AS 'priority',f.name_id,f.module_id " +
						"FROM filter f " +
						"WHERE f.name_id = ? " +
						"GROUP BY f.module_id " +
						"UNION " +
						"SELECT 5 AS 'priority',se.name_id,se.module_id " +
						"FROM series se " +
						"WHERE se.name_id = ? " +
						"GROUP BY se.module_id " +
						"UNION " +
						"SELECT 1 AS 'priority',s.title_id1 AS name_id,se.module_id " +
						"FROM slice s " +
						"INNER JOIN series se ON (se._id = s.series_id) " +
						"WHERE s.title_id1 = ? " +
						"GROUP BY se.module_id " +
						"UNION " +
						"SELECT 1 AS 'priority',s.title_id2 AS name_id,se.module_id " +
						"FROM slice s " +
						"INNER JOIN series se ON (se._id = s.series_id) " +
						"WHERE s.title_id2 = ? " +
						"GROUP BY se.module_id" +

						") UNIONJACK ON (m._id = UNIONJACK.module_id) " +
						"GROUP BY module_id " +
						"HAVING priority = MAX(priority) " +
						"ORDER BY priority desc";

		String id = String.valueOf(nameId);
		// The same id fills all four placeholders, one for each branch of the UNION.
		return database.query(query, new String[]{ id, id, id, id });

	}

	/**
	 * Immutable holder for one row read by listModuleInfo.
	 */
	public static class ModuleInfo {
		public final int id;
		public final String code;
		public final int zipVersion;

		public ModuleInfo(int id, String code, int zipVersion) {
			this.id = id;
			this.code = code;
			this.zipVersion = zipVersion;
		}
	}

}
