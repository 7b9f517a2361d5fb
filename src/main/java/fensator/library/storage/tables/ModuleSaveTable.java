/*
 * Keeps saved modules as ixrivan_code plus sort order. The UNIQUE code together with a REPLACE
 * insert means saving the same code again replaces its row with the new order. queryAll has no
 * ORDER BY, so callers must sort themselves.
 */
package fensator.library.storage.tables;

import android.content.ContentValues;
import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class ModuleSaveTable {
    public static String createTableSql() {
        return "CREATE TABLE ModuleSave(" +
                "ixrivan_code TEXT NOT NULL UNIQUE," +
                "sort_order INTEGER NOT NULL" +
                ")";
    }

    public static String deleteAllSql() {
        return "DELETE FROM ModuleSave";
    }

    public static Cursor queryAll(DatabaseGateway gateway) {
        return gateway.query("SELECT * FROM ModuleSave", null);
    }

    public static long insertModuleSave(DatabaseGateway gateway, String ixrivanCode, int sortOrder) {
        ContentValues values = new ContentValues(2);
        values.put("ixrivan_code", ixrivanCode);
        values.put("sort_order", sortOrder);
        return gateway.insert(
                "ModuleSave",
                values,
                gateway.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_REPLACE)
        );
    }
}
