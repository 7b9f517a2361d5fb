/*
 * Loads the contrasts of one module, with names in one language, and groups them by series id. The
 * result is a SparseArray of lists that callers index by series.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

import java.util.ArrayList;
import java.util.List;

public class ContrastQueries {
    /**
     * A plain value holder for one contrast row. The name is null when the translation is missing.
     */
    public static class Contrast {
        public Contrast(int _id, String name, String ixrivanCode) {
            id = _id;
            this.name = name;
            this.code = ixrivanCode;
        }

        public int id = 0;
        public String name = null;
        public String code = null;
    }

    public static android.util.SparseArray<List<Contrast>> contrastsBySeries(DatabaseGateway gateway, int languageId, int moduleId) {
        android.util.SparseArray<List<Contrast>> contrastsBySeries = new android.util.SparseArray<>();
        // The LEFT JOIN keeps contrasts that have no translation in the requested language, and
        // leaves their name null. Ordering by series and then sort_order makes each list come out
        // in sort_order.
        String qry = "SELECT c._id,c.series_id,t.value AS name,c.ixrivan_code FROM contrast c,series s " + "LEFT JOIN translation t ON (c.name_id = t.ixrivan_key AND t.lang_id = ?) " + "WHERE c.series_id = s._id AND s.module_id = ? " + "ORDER BY c.series_id,c.sort_order";
        Cursor cur = gateway.query(qry, new String[]{String.valueOf(languageId), String.valueOf(moduleId)});
        final int id_index = cur.getColumnIndex("_id");
        final int series_id_index = cur.getColumnIndex("series_id");
        final int name_index = cur.getColumnIndex("name");
        final int code_index = cur.getColumnIndex("ixrivan_code");
        List<Contrast> contrastList = null;
        while (cur.moveToNext()) {
            int cid = cur.getInt(id_index);
            int sid = cur.getInt(series_id_index);
            String name = cur.getString(name_index);
            String code = cur.getString(code_index);
            // Creates a list the first time a series id appears. For example, rows (series 5, id
            // 1), (5, 2), (7, 3) give {5: [1, 2], 7: [3]}.
            contrastList = contrastsBySeries.get(sid);
            if (contrastList == null) {
                contrastsBySeries.put(sid, contrastList = new ArrayList<Contrast>());
            }
            contrastList.add(new Contrast(cid, name, code));
        }
        cur.close();
        return contrastsBySeries;
    }
}
