package fensator.library.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

public interface DatabaseGateway
{
    enum ConflictAlgorithm
    {
        CONFLICT_NONE, CONFLICT_ROLLBACK, CONFLICT_ABORT, CONFLICT_FAIL, CONFLICT_IGNORE, CONFLICT_REPLACE
    }

    Cursor query(String query, String[] params); // runs a raw query with bound parameters

    int delete(String table, String whereClause, String[] whereArgs);

    long insert(String table, ContentValues initialValues, int conflictAlgorithm); // use conflictCode() to turn the ConflictAlgorithm into a code for the conflictAlgorithm parameter.

    int update(String table, ContentValues values, String whereClause, String[] whereArgs,  int conflictAlgorithm); // use conflictCode() to turn the ConflictAlgorithm into a code for the conflictAlgorithm parameter.

    int conflictCode(ConflictAlgorithm conflictAlgorithm); // turns the ConflictAlgorithm into a code for the conflictAlgorithm parameter of insert() and update()

    interface Transaction 
    {
        void run();
    }

    void runInTransaction(Transaction xaction);

    void checkDatabase() throws IOException; // may throw an exception if there is a problem with accessing internal storage
}
