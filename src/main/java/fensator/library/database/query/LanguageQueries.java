package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.application.FensaTorApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries related to the existing languages
 */
public class LanguageQueries {


	/**
	 * Find the id of a given language name
	 */
	public static Integer findLanguageId(String langName) {

		Integer res = null;

		// LIKE compares case-insensitively for ASCII in SQLite and treats % and _ in langName as
		// wildcards. Only the first matching row is used, and null is returned when nothing
		// matches.
		Cursor langQuery = FensaTorApplication.getDatabase().query("SELECT _id FROM language WHERE lang LIKE ?",
				new String[]{ langName });

		if (langQuery.moveToNext()){
			res = langQuery.getInt(0);
		}
		langQuery.close();

		return res;
	}

	/**
	 * List all the available languages by Name
	 */
	public static List<String> listLanguages() {

		List<String>	langs = new ArrayList<String>();

		Cursor langQuery = FensaTorApplication.getDatabase().query("SELECT lang FROM language", null);

		// An empty table gives an empty list, never null.
		while (langQuery.moveToNext()){
			langs.add(langQuery.getString(0));
		}
		langQuery.close();

		return langs;
	}

	/**
	 * Lookup the name of a language by id
	 */
	public static String findLanguageName(int langId) {

		String res = null;
		Cursor langNameQuery = FensaTorApplication.getDatabase().query("SELECT lang FROM language WHERE _id = ?",
				new String[]{ String.valueOf(langId) });

		if (langNameQuery.moveToNext()){
			res = langNameQuery.getString(0);
		}

		langNameQuery.close();

		return res;

	}

}
