/*
 * Builds and runs queries for the points placed on a slice. Each point carries pixel coordinates,
 * a colour, a filter, a priority and an optional structure. The two main lookups share one join
 * shape: the structure, its translated name in the requested language, and its icon. Both add a
 * structure filter only when a structure id is given, and they differ only in the ORDER BY column.
 * Every method returns an open Cursor, which the caller must close.
 */
package fensator.library.database.query;

import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

public class PointQueries {

	/**
	 * Selects the ORDER BY column and direction used by pointsBySortOrder.
	 */
	public enum PointSortOrder {
		X_DESC,X_ASC,Y_DESC,Y_ASC // descending or ascending, for either X or Y
	}

	/**
	 * Points for a slice and a structure, given a sort order
	 */
	public static Cursor pointsBySortOrder(DatabaseGateway database, int languageId, int sliceId, Integer structureId, PointSortOrder sort){

		final String LANGUAGE_ID = String.valueOf(languageId);
		final String SLICE_ID = String.valueOf(sliceId);
		// Kept null when no structure is given, because in that case no third argument is bound.
		final String STRUCTURE_ID = (structureId == null) ? null : String.valueOf(structureId);

		// LEFT JOINs keep points that have no structure, translation or icon, and those rows come
		// back with null value and icon. The structure clause is appended only for a non-null
		// structureId, which must match the argument count below.
		String queryStart =
				"SELECT p._id,p.x_pixel,p.y_pixel,p.color,p.filter_id,p.priority,p.structure_id,t.value AS value,i.name AS icon FROM point p "
						+ "LEFT JOIN structure s ON (s._id = p.structure_id) "
						+ "LEFT JOIN translation t ON (t.ixrivan_key = s.name_id AND t.lang_id = ?) "
						+ "LEFT JOIN icon i ON (i._id = s.icon_id) "
						+ "WHERE p.slice_id = ?"
						+ ((structureId == null) ? "" : " AND p.structure_id = ?");

		String queryEnd = " ORDER BY p.";

		String query;
		String[] args;

		// A null sort throws NullPointerException here, before any query runs.
		switch (sort) {

			// in descending order on X axis
			case X_DESC:
				query = queryStart + queryEnd + "x_pixel DESC";
				break;

			// in ascending order on X axis
			case X_ASC:
				query = queryStart + queryEnd + "x_pixel ASC";
				break;

			// in descending order on Y axis
			case Y_DESC:
				query = queryStart + queryEnd + "y_pixel DESC";
				break;

			// in ascending order on Y axis
			default:
				// Y_ASC lands here, as would any constant later added to the enum.
				query = queryStart + queryEnd + "y_pixel ASC";
		}

		// The argument order follows the placeholders: language in the translation join, then
		// slice, then structure when present.
		if (structureId == null) {
			args = new String[] { LANGUAGE_ID, SLICE_ID };
		} else {
			args = new String[] { LANGUAGE_ID, SLICE_ID, STRUCTURE_ID };
		}

		return database.query(query, args);
	}

	/**
	 * Points for a slice and a structure, ordered by priority
	 */
	public static Cursor pointsByPriority(DatabaseGateway database, int languageId, int sliceId, Integer structureId){

		final String LANGUAGE_ID = String.valueOf(languageId);
		final String SLICE_ID = String.valueOf(sliceId);
		final String STRUCTURE_ID = (structureId == null) ? null : String.valueOf(structureId);

		String queryStart =
				"SELECT p._id,p.x_pixel,p.y_pixel,p.color,p.filter_id,p.priority,p.structure_id,t.value AS value,i.name AS icon FROM point p "
						+ "LEFT JOIN structure s ON (s._id = p.structure_id) "
						+ "LEFT JOIN translation t ON (t.ixrivan_key = s.name_id AND t.lang_id = ?) "
						+ "LEFT JOIN icon i ON (i._id = s.icon_id) "
						+ "WHERE p.slice_id = ?"
						+ ((structureId == null) ? "" : " AND p.structure_id = ?");

		String queryEnd = " ORDER BY p.";

		String query;
		String[] args;

		// Sorts by the point's priority column in ascending order.
		query = queryStart + queryEnd + "priority";

		if (structureId == null) {
			args = new String[] { LANGUAGE_ID, SLICE_ID };
		} else {
			args = new String[] { LANGUAGE_ID, SLICE_ID, STRUCTURE_ID };
		}

		return database.query(query, args);
	}

	/**
	 * Returns the list of points for a given slice, that identify a structure
	 */
	public static Cursor pointsForStructure(DatabaseGateway database, int sliceId, int structureId){

		// Returns only _id and the pixel coordinates, without the joins.
		String query = "SELECT _id,x_pixel,y_pixel FROM point WHERE slice_id = ? AND structure_id = ?";
		String[] args = new String[] { String.valueOf(sliceId), String.valueOf(structureId) };

		return database.query(query, args);

	}

	public static Cursor pointStructures(DatabaseGateway database, int sliceId){

		// Lists every point on the slice with its structure_id, which may be null.
		String query = "SELECT _id,structure_id FROM point WHERE slice_id = ?";
		String[] args = new String[] { String.valueOf(sliceId) };

		return database.query(query, args);
	}


}
