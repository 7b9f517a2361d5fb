package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's SQLiteOpenHelper: the real library's native code cannot run on the JVM,
 * so this class hands on to android.database.sqlite.SQLiteOpenHelper. It does NOT encrypt: the
 * passphrase is accepted and ignored, and the database file is plain SQLite.
 */
public abstract class SQLiteOpenHelper
{
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version)
    {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version)
        {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** The passphrase is ignored: nothing is encrypted. */
    public synchronized SQLiteDatabase getWritableDatabase(String password)
    {
        // Each call wraps the Android helper's database in a new SQLiteDatabase object, and so
        // does getReadableDatabase. SQLCipher's helper instead hands back the same database object
        // for as long as it stays open.
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    /** The passphrase is ignored: nothing is encrypted. */
    public synchronized SQLiteDatabase getReadableDatabase(String password)
    {
        return new SQLiteDatabase(helper.getReadableDatabase());
    }
}
