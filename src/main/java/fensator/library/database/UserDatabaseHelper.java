/*
 * Keeps the user's own data (users, bookmarks, legacy records and saved module settings) in the
 * plain SQLite file fensaTorUser.db, and implements DatabaseGateway over it. The framework's
 * SQLiteOpenHelper calls onCreate for a new file, onUpgrade when the stored version is below 4,
 * and onDowngrade when it is above 4. checkDatabase forces that open-and-migrate step early. The
 * query, insert, update and delete methods each fetch the helper's cached database handle.
 * Conflict policies reach insert and update only as the numeric codes that conflictCode returns.
 */
package fensator.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fensator.library.storage.tables.BookmarkTable;
import fensator.library.storage.tables.LegacyTable;
import fensator.library.storage.tables.ModuleSaveTable;
import fensator.library.storage.tables.UserTable;

/**
 * Database gateway class used to access user defined data
 */
public class UserDatabaseHelper extends SQLiteOpenHelper implements DatabaseGateway {

    public UserDatabaseHelper(Context context)
    {
        super(context, "fensaTorUser.db", null, 4);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // A new file gets all four tables at once, already in their latest shape, so onUpgrade
        // never runs for it.
        db.execSQL(UserTable.createTableSql());
        db.execSQL(BookmarkTable.createTableSql());
        db.execSQL(LegacyTable.createTableSql());
        db.execSQL(ModuleSaveTable.createTableSql());
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        // The old and new versions are joined with nothing between them, so an upgrade from 2 to 4
        // logs "v24".
        String message = "Updating database : fensaTorUser.db v" + oldVersion + "" + newVersion;
		Log.w("UserDatabaseGateway", message);

        // bring database up to the latest version
        if (oldVersion == 1) db.execSQL(UserTable.addMailColumnSql());
        if (oldVersion < 3) db.execSQL(ModuleSaveTable.deleteAllSql());
        if (oldVersion < 4) db.execSQL(BookmarkTable.addDataColumnSql());
	}

	/**
	 * Overriding this replaces the framework default, which throws on a downgrade, so an older app
	 * version can still open a newer file, with the schema left untouched.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The user data is kept as it is on a downgrade
        Log.e("UserDatabaseGateway", "");
	}

    @Override
	public void checkDatabase() {
        // Opening the writable database runs any pending onCreate or onUpgrade, and the handle is
        // then closed again.
        getWritableDatabase().close();
	}

    @Override
    public Cursor query(String sql, String [] params) { return getReadableDatabase().rawQuery(sql, params); }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table,whereClause,whereArgs);
    }

    @Override
    public long insert(String table, ContentValues initialValues, int conflictAlgorithm) {
        return getWritableDatabase().insertWithOnConflict(table, null, initialValues, conflictAlgorithm);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        return getWritableDatabase().updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    /**
     * Maps the gateway enum onto the android SQLiteDatabase constants. Every enum value has a
     * case, so the default branch is only a fallback, and a null argument makes the switch throw
     * NullPointerException.
     */
    @Override
    public int conflictCode(ConflictAlgorithm conflictAlgorithm)
    {
        switch(conflictAlgorithm)
        {
            case CONFLICT_NONE: return SQLiteDatabase.CONFLICT_NONE;
            case CONFLICT_ABORT: return SQLiteDatabase.CONFLICT_ABORT;
            case CONFLICT_FAIL: return SQLiteDatabase.CONFLICT_FAIL;
            case CONFLICT_IGNORE: return SQLiteDatabase.CONFLICT_IGNORE;
            case CONFLICT_REPLACE: return SQLiteDatabase.CONFLICT_REPLACE;
            case CONFLICT_ROLLBACK: return SQLiteDatabase.CONFLICT_ROLLBACK;
            default: return 0;
        }
    }

    @Override
    public void runInTransaction(Transaction xaction)
    {
        // The work commits only if xaction.run returns normally. An exception skips
        // setTransactionSuccessful, so endTransaction rolls back. beginTransactionNonExclusive
        // opens an immediate rather than an exclusive transaction.
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try
        {
            xaction.run();
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }
}
