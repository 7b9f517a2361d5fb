package fensator.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.ModuleQueries;
import fensator.library.storage.tables.ModuleSaveTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class FensaTorDatabaseHelper extends net.sqlcipher.database.SQLiteOpenHelper implements DatabaseGateway {
    private final String passphrase;

    public FensaTorDatabaseHelper(Context context)
    {
        super(context, "fensaTor.db", null, 14);
        passphrase = buildPassphrase();
    }

    @Override
    public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {}
    
    @Override
    public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	if(oldVersion > newVersion) {
            Log.e("DatabaseGateway", "REMOVING OLD database : fensaTor.db v" + oldVersion + "" + newVersion);
    		FensaTorApplication.getAppContext().getDatabasePath("fensaTor.db").delete();
    	}

    }

    /**
     * Creates an empty database on the <strong>system</strong> and rewrites it with your
     * own database.
     * */
    @Override
    public void checkDatabase() throws IOException {
        boolean mustCopy = true;
        File dbFile = FensaTorApplication.getAppContext().getDatabasePath("fensaTor.db");
        SharedPreferences prefs = FensaTorApplication.getPreferences();
        if (dbFile.exists() && prefs.getInt("database_version", 0) >= 14) try
        {
            getWritableDatabase(passphrase); // This will execute the SQL cipher query, if this completes without exceptions, then we are good.
            ModuleQueries.listModuleCodes(this).close(); // This will execute the SQL cipher query, if this completes without exceptions, then we are good.
            mustCopy = false;
        } catch(Exception ignored) {
        }

        if (mustCopy) {
            //Either we must copy the database, or the existing database is unusable in SLCipher.
            dbFile.delete();

            if(dbFile.exists()){
                throw new IOException("Couldn't update database");
            }

            // By calling this method and empty database will be created into the default system path
            // of your application so we are gonna be able to overwrite that database with our database.
            this.getWritableDatabase("").close();

            InputStream myInput = FensaTorApplication.getAppContext().getResources().openRawResource(R.raw.fensator);

            // Path to the just created empty db
            String outFileName = dbFile.getAbsolutePath();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[2048];
            int length;
            while ((length = myInput.read(buffer, 0, buffer.length)) != -1) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            // Make sure we can access the new DB.
            getWritableDatabase(passphrase);

            // We update the version.
            {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("database_version", 14);
                edit.commit();
            }

            // now we must transfer user values, for example the sort (custom order) of each module from the OLD table to the NEW table.
            final DatabaseGateway gateway = FensaTorApplication.getDatabase();

            gateway.runInTransaction(new DatabaseGateway.Transaction() {
                @Override
                public void run() {
                    Map<String, Integer> sortCodes = new HashMap<>();
                    
                	Cursor cur = ModuleSaveTable.queryAll(FensaTorApplication.getSecondaryDatabase());
                    
                    try {   // in finally, we guarantee the cursor get closed.
                    	final int ixrivan_code = cur.getColumnIndex("ixrivan_code");
                    	final int sort_order = cur.getColumnIndex("sort_order");
                    	
                        while (cur.moveToNext()) {
                        	final String user_ixrivan_code = cur.getString(ixrivan_code);
                        	final int user_sort_order = cur.getInt(sort_order);
                        	
                            sortCodes.put(user_ixrivan_code, user_sort_order);
                        }
                        
                    } finally {
                        try { cur.close(); } catch (Exception ignored) {}
                    }

                    // traverse over the modules.
                    final Cursor details = ModuleQueries.listModuleCodes(gateway);

                    try {   // in finally, we guarantee the cursor get closed.
                    	final int ixrivan_code = details.getColumnIndex("ixrivan_code");
                    	
                        ContentValues updateValues = new ContentValues(1);
                        while (details.moveToNext()) {
                            final String ic = details.getString(ixrivan_code);
                            final Integer user_sort_order = sortCodes.get(ic);
                            if(user_sort_order != null) {
                                updateValues.put("sort_order", user_sort_order);
                                gateway.update("module", updateValues, "ixrivan_code = ?", new String[]{ic}, gateway.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_IGNORE));
                            } else {
                                ModuleQueries.resetSortOrder(gateway, ic);
                            }
                        }
                        
                    } finally {
                        try { details.close(); } catch (Exception ignored) {}
                    }
                }
            });
        }
    }

    @Override
    public Cursor query(String sql, String [] params) { return getReadableDatabase(passphrase).rawQuery(sql, params); }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) { return getWritableDatabase(passphrase).delete(table,whereClause,whereArgs); }

    @Override
    public long insert(String table, ContentValues initialValues, int conflictAlgorithm) {
        return getWritableDatabase(passphrase).insertWithOnConflict(table, null, initialValues, conflictAlgorithm);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs,  int conflictAlgorithm) {
        return getWritableDatabase(passphrase).updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }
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
        final SQLiteDatabase db = getWritableDatabase(passphrase);
        db.beginTransaction();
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

    protected String buildPassphrase() {
        final String passphrase = "";
        final char[] array = new String(Base64.decode(passphrase, Base64.NO_PADDING)).toCharArray();
        // XOR:
        for (int i = 0; i < array.length; i++) array[i] ^= 128;
        String ret = String.valueOf(array);
        StringBuilder r1 = new StringBuilder(ret);
        return r1.reverse().toString();
    }

}
