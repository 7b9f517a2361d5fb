/*
 * Turns ids from the alignments table into Paint.Align values. On the first call it reads the
 * whole table from the application's main database into a static SparseArray, and later calls only
 * look up that map, so the table is read once per process and changes to it are not seen
 * afterwards.
 */
package fensator.library.database.query;

import android.database.Cursor;
import android.graphics.Paint;

import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;

public class AlignmentCache {
    protected static android.util.SparseArray<Paint.Align> alignments = null;

    public static Paint.Align alignmentFor(int id) {
        if (alignments == null) {
            alignments = new android.util.SparseArray<>();
            String qry = "SELECT _id,value FROM alignments";
            DatabaseGateway database = FensaTorApplication.getDatabase();
            Cursor c = database.query(qry, null);
            Paint.Align al;
            while (c.moveToNext()) {
                int alId = c.getInt(0);
                // Both "end" and "right" map to RIGHT. "start", "left" and any other text, for
                // example "justify", map to LEFT.
                switch (c.getString(1)) {
                    case "right":
                    case "end":
                        al = Paint.Align.RIGHT;
                        break;
                    case "center":
                        al = Paint.Align.CENTER;
                        break;
                    case "left":
                    case "start":
                    default:
                        al = Paint.Align.LEFT;
                        break;
                }
                alignments.put(alId, al);
            }
            c.close();
        }

        // An id missing from the table also yields LEFT.
        return alignments.get(id, Paint.Align.LEFT);
    }
}
