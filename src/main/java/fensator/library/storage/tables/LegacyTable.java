/*
 * Creates and accesses a legacy table keyed by PID, each row holding nonce, time and signature
 * text. Every read, insert and delete binds the PID as a parameter. Inserts use REPLACE, so a
 * second record for the same PID overwrites the first.
 */
package fensator.library.storage.tables;

import android.content.ContentValues;
import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class LegacyTable {
    public static String createTableSql() {
        return "CREATE TABLE legacy(" +
                "PID STRING NOT NULL PRIMARY KEY," +
                "nonce  TEXT NOT NULL," +
                "time INTEGER NOT NULL," +
                "signature TEXT NOT NULL" +
                ")";
    }

    public static Cursor queryByPid(DatabaseGateway gateway, String pid) {
        return gateway.query("SELECT * FROM legacy WHERE PID = ?", new String[]{pid});
    }

    /**
     * Any exception, such as a missing table, is printed and reported as false. Otherwise the
     * result is true only when the count is above zero.
     */
    public static boolean hasLegacyRows(DatabaseGateway gateway) {
        try {
            Cursor cursor = gateway.query("SELECT COUNT(*) FROM legacy", null);
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static int deleteByPid(DatabaseGateway gateway, String pid) {
        return gateway.delete("legacy", "PID = ?", new String[]{pid});
    }

    /**
     * The values are put under the same names as the columns in createTableSql. A null nonce or
     * signature breaks the NOT NULL rule, and the insert fails.
     */
    public static long insertLegacyRecord(DatabaseGateway gateway, String pid, String nonce, Long time, String signature) {
        ContentValues values = new ContentValues(5);
        values.put("PID", pid);
        values.put("nonce", nonce);
        values.put("time", time);
        values.put("signature", signature);
        return gateway.insert(
                "legacy",
                values,
                gateway.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_REPLACE)
        );
    }
}
