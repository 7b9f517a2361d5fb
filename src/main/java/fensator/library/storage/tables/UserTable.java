/*
 * Keeps at most one user. insertUser always writes _id 1 with REPLACE, overwriting any earlier
 * user, queryUser reads that row, and deleteUser clears the table. The name, inf1, inf2 and token
 * columns are NOT NULL, so passing null for any of them makes the insert fail; expire, time,
 * nonce, signature, provider and mail may be null.
 */
package fensator.library.storage.tables;

import android.content.ContentValues;
import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class UserTable {
    public static String createTableSql() {
        return "CREATE TABLE " +
                "user" +
                "(_id INTEGER NOT NULL PRIMARY KEY," +
                "uid INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "inf1 TEXT NOT NULL," +
                "inf2 TEXT NOT NULL," +
                "token TEXT NOT NULL," +
                "expire INTEGER," +
                "time INTEGER," +
                "nonce TEXT," +
                "signature TEXT," +
                "provider TEXT," +
                "isInstitution INTEGER," +
                "mail TEXT" +
                ")";
    }

    /**
     * Adds the mail column to a user table created without it.
     */
    public static String addMailColumnSql() {
        return "ALTER TABLE user ADD COLUMN mail TEXT";
    }

    public static Cursor queryUser(DatabaseGateway gateway) {
        return gateway.query("SELECT * FROM user WHERE _id = 1", null);
    }

    public static int deleteUser(DatabaseGateway gateway) {
        return gateway.delete("user", null, null);
    }

    public static long insertUser(DatabaseGateway gateway, int uid, String name, String mail, String inf1, String inf2, String token, Long expire, Long time,
                                  String nonce, String signature, String provider, boolean isInstitution) {
        // 5 is only an initial capacity, and ContentValues grows to hold all thirteen values.
        ContentValues values = new ContentValues(5);
        values.put("_id", 1);
        values.put("uid", uid);
        values.put("name", name);
        values.put("mail", mail);
        values.put("inf1", inf1);
        values.put("inf2", inf2);
        values.put("token", token);
        values.put("expire", expire);
        values.put("time", time);
        values.put("nonce", nonce);
        values.put("signature", signature);
        values.put("provider", provider);
        // A Boolean is bound as 1 or 0 in the INTEGER column.
        values.put("isInstitution", isInstitution);
        return gateway.insert(
                "user",
                values,
                gateway.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_REPLACE)
        );
    }
}
