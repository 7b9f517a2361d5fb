/*
 * Checks whether a module has cross-reference titles, and returns the titles of one series in one
 * language. The cursor returned by crossReferenceTitles must be closed by the caller.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class CrossReferenceTitleQueries {
    public static boolean hasCrossReferenceTitles(DatabaseGateway gateway, int moduleId) {
        // LIMIT 1 makes the count 0 or 1, so the query stops at the first matching title.
        String qry = "SELECT crt.sort_order FROM cross_reference_titles as crt INNER JOIN series as s ON (crt.series_id = s._id AND s.module_id = ?) LIMIT 1";
        String[] params = new String[]{String.valueOf(moduleId)};
        Cursor cur = gateway.query(qry, params);
        final boolean hasRows = cur.getCount() > 0;
        cur.close();
        return hasRows;
    }

    public static Cursor crossReferenceTitles(DatabaseGateway gateway, int languageId, int seriesId) {
        // This is an inner join, so a title with no translation in the requested language is left
        // out of the result.
        String qry = "SELECT crt.sort_order, t.value as value, crt.destination FROM cross_reference_titles as crt INNER JOIN translation as t ON (crt.series_id = ? AND t.ixrivan_key = crt.name_id AND t.lang_id = ?)";
        String[] params = new String[]{String.valueOf(seriesId), String.valueOf(languageId)};
        return gateway.query(qry, params);
    }
}
