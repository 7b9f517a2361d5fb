package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: the real library's native code cannot run on the JVM,
 * so this class hands every call on to android.database.sqlite.SQLiteDatabase. It does NOT
 * encrypt: the database file is plain SQLite.
 */
public class SQLiteDatabase
{
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_ROLLBACK = android.database.sqlite.SQLiteDatabase.CONFLICT_ROLLBACK;
    public static final int CONFLICT_ABORT = android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT;
    public static final int CONFLICT_FAIL = android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase db;

    /**
     * The real class is opened through static methods such as openOrCreateDatabase with a
     * password. Here it only wraps an Android database handed in from this package, so no password
     * is ever applied.
     */
    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db)
    {
        this.db = db;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return db.rawQuery(sql, selectionArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return db.delete(table, whereClause, whereArgs);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm)
    {
        return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm)
    {
        return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        db.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        db.endTransaction();
    }

    public void close()
    {
        db.close();
    }
}
