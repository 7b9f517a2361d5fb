package fensator.library.database;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Arrays;

public class QueryCursorLoader extends AsyncTaskLoader {
    DatabaseGateway gateway = null;
    String query = null;
    String[] args = null;
    android.database.Cursor cursor = null;

    @Override
    public void deliverResult(Object data) { deliverCursor((android.database.Cursor) data); }
    @Override
    public Object loadInBackground() { return loadCursor(); }
    @Override
    public void onCanceled(Object data) { closeCursor((android.database.Cursor) data); }

    /* Runs on a separate thread */
    public android.database.Cursor loadCursor() {
        // Run the query
        android.database.Cursor c = queryCursor();
        if(c != null) {
            // Fill the cursor window while still on the background thread
            c.getCount();
        }
        return c;
    }

    /* Runs on the UI thread */
    public void deliverCursor(android.database.Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        android.database.Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    public QueryCursorLoader(Context context, DatabaseGateway gateway, String query, String[] args) {
        super(context);
        this.gateway = gateway;
        this.query = query;
        this.args = args;
    }

    /**
     * Starts an asynchronous load of the query data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p/>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverCursor(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    public void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    @Override
    public void dump(String prefix, java.io.FileDescriptor fd, java.io.PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("mRawQuery=");
        writer.println(this.query);
        writer.print(prefix);
        writer.print("mArgs=");
        writer.println(Arrays.toString(this.args));
    }

    protected android.database.Cursor queryCursor() {
        return gateway.query(query, args);
    }
}
