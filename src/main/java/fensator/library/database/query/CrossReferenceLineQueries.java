/*
 * Returns a cursor over the sort order and two end points of each cross-reference line in one
 * slice. The caller must close it.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class CrossReferenceLineQueries {
    public static Cursor crossReferenceLines(DatabaseGateway gateway, int sliceId) {
        String qry = "SELECT sort_order,pt1x,pt1y,pt2x,pt2y FROM cross_reference_lines WHERE slice_id LIKE ?";
        String[] params = new String[]{String.valueOf(sliceId)};
        return gateway.query(qry, params);
    }
}
