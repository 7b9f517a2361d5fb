/*
 * Stores bookmarks in a bookmarks table, with a few columns for ordering and lookup and the whole
 * bookmark as JSON text in data. Bookmark keeps its parsed fields together with the JSONObject
 * they were read from or built into, and its setters update both so that the JSON written by
 * insertBookmark stays in step. insertBookmark gives a new bookmark the sort order after the
 * current maximum, updateSortOrder rewrites only that column, and deleteBookmarks removes a batch
 * inside one transaction.
 */
package fensator.library.storage.tables;

import android.content.ContentValues;
import android.database.Cursor;

import fensator.library.database.DatabaseGateway;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkTable {
    public static class Bookmark {
        Integer serverId;
        String title;
        int userLevel;
        String moduleCode;
        int sliceSortOrder;
        String contrastCode;
        int translationX;
        int translationY;
        int translationWidth;
        int translationHeight;
        int orientation;
        int sortOrder;
        List<String> filters;
        List<Integer> points;
        /**
         * The object serialized into the data column. The first constructor reads the fields from
         * it; the second constructor writes the fields into it.
         */
        JSONObject json;

        /**
         * "name" and the module code key are required, and getString throws JSONException if
         * either is missing. Other keys fall back to defaults: id_server -1, user 10,
         * slice_sortorder 0 and orientation 0. Without a translation object, the four translation
         * ints stay 0.
         */
        public Bookmark(String json_data, Integer sort_order) throws JSONException {
            json = new JSONObject(json_data);
            serverId = json.optInt("id_server", -1);
            title = json.getString("name");
            userLevel = json.optInt("user", 10);
            moduleCode = json.getString("module_imaioscode");
            sliceSortOrder = json.optInt("slice_sortorder", 0);
            contrastCode = json.optString("contrast_imaioscode", "");
            // A missing or blank contrast code, such as "  ", becomes "contraste_" in the field
            // only; json keeps the original value.
            if (contrastCode.trim().equals("")) contrastCode = "contraste_"; // default contrast code
            JSONObject translation = json.optJSONObject("translation");
            if (translation != null) {
                translationX = translation.optInt("x", 0);
                translationY = translation.optInt("y", 0);
                translationWidth = translation.optInt("w", 0);
                translationHeight = translation.optInt("h", 0);
            }
            orientation = json.optInt("orientation", 0);
            // A non-null sort_order overrides the stored "order" and is written back into json.
            // Otherwise "order" is read, defaulting to 0.
            if (sort_order != null) {
                sortOrder = sort_order;
                json.put("order", sortOrder);
            } else {
                sortOrder = json.optInt("order", 0);
            }

            // A missing filters or points array gives an empty list, never null. An element that
            // cannot be read as a string or int throws JSONException.
            JSONArray jFilters = json.optJSONArray("filters");
            if (jFilters != null) {
                filters = new ArrayList<>(jFilters.length());
                for (int i = 0; i < jFilters.length(); i++) {
                    filters.add(jFilters.getString(i));
                }
            } else {
                filters = new ArrayList<>();
            }

            JSONArray jPoints = json.optJSONArray("points");
            if (jPoints != null) {
                points = new ArrayList<>(jPoints.length());
                for (int i = 0; i < jPoints.length(); i++) {
                    points.add(jPoints.getInt(i));
                }
            } else {
                points = new ArrayList<>();
            }
        }

        /**
         * Builds json from the arguments, writing a null serverId as -1 to match the parser's
         * default. The translation object is always written. A null filters or points list is
         * stored as an empty JSON array, but the field itself stays null. The contrast code is not
         * defaulted here.
         */
        public Bookmark(Integer serverId,
                        String title,
                        int userLevel,
                        String moduleCode,
                        int sliceSortOrder,
                        String contrastCode,
                        int translationX,
                        int translationY,
                        int translationWidth,
                        int translationHeight,
                        int orientation,
                        int sortOrder,
                        List<String> filters,
                        List<Integer> points
        ) throws JSONException {
            this.serverId = serverId;
            this.title = title;
            this.userLevel = userLevel;
            this.moduleCode = moduleCode;
            this.sliceSortOrder = sliceSortOrder;
            this.contrastCode = contrastCode;
            this.translationX = translationX;
            this.translationY = translationY;
            this.translationWidth = translationWidth;
            this.translationHeight = translationHeight;
            this.orientation = orientation;
            this.sortOrder = sortOrder;
            this.filters = filters;
            this.points = points;

            json = new JSONObject();
            json.put("id_server", serverId == null ? -1 : serverId);
            json.put("name", title);
            json.put("user", userLevel);
            json.put("module_imaioscode", moduleCode);
            json.put("slice_sortorder", sliceSortOrder);
            json.put("contrast_imaioscode", contrastCode);

            JSONObject js = new JSONObject();
            js.put("x", translationX);
            js.put("y", translationY);
            js.put("w", translationWidth);
            js.put("h", translationHeight);
            json.put("translation", js);

            json.put("orientation", orientation);
            json.put("order", sortOrder);

            JSONArray jFilters = new JSONArray();
            if (filters != null) {
                for (String filter : filters) jFilters.put(filter);
            }
            json.put("filters", jFilters);

            JSONArray jPoints = new JSONArray();
            if (points != null) {
                for (Integer point : points) jPoints.put(point);
            }
            json.put("points", jPoints);
        }

        /**
         * Keeps the field and the "order" key equal. A JSONException is only printed, so the field
         * may still change while json does not.
         */
        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            try {
                json.put("order", this.sortOrder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * With Android's JSONObject, a null title removes the "name" key from json.
         */
        public void setTitle(String title) {
            this.title = title;
            try {
                json.put("name", this.title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getModuleCode() {
            return moduleCode;
        }

        public int getSliceSortOrder() {
            return sliceSortOrder;
        }

        public String getContrastCode() {
            return contrastCode;
        }

        public int getTranslationX() {
            return translationX;
        }

        public int getTranslationY() {
            return translationY;
        }

        public int getTranslationWidth() {
            return translationWidth;
        }

        public int getTranslationHeight() {
            return translationHeight;
        }

        public int getOrientation() {
            return orientation;
        }


        public List<String> getFilters() {
            return filters;
        }

        public List<Integer> getPoints() {
            return points;
        }
    }


    /**
     * data holds the JSON from Bookmark.json. sort_order, module_code, slice_sort_order and title
     * repeat values from it as separate columns.
     */
    public static String createTableSql() {
        return "CREATE TABLE bookmarks("
                + "_id INTEGER NOT NULL PRIMARY KEY,"
                + "sort_order "
                + "INTEGER NOT NULL,"
                + "module_code "
                + "STRING NOT NULL,"
                + "slice_sort_order "
                + "INTEGER NOT NULL,"
                + "title "
                + "TEXT NOT NULL,"
                + "data "
                + "TEXT)";
    }

    /**
     * Adds the data column to a bookmarks table that lacks it. SQLite rejects this with a
     * duplicate column error if the column already exists.
     */
    public static String addDataColumnSql() {
        return "ALTER TABLE bookmarks ADD COLUMN data TEXT";
    }

    /**
     * Rows come back in ascending sort_order, with columns in the order listed.
     */
    public static String selectAllSql() {
        return "SELECT " +
                "_id," +
                "module_code," +
                "slice_sort_order," +
                "title," +
                "data" +
                " FROM " +
                "bookmarks" +
                " ORDER BY " +
                "sort_order";
    }

    /**
     * On an empty table MAX returns NULL, which the platform SQLite cursor reads as 0, giving
     * order 1. If the existing orders are 1 to 4, the new bookmark gets 5.
     */
    public static long insertBookmark(DatabaseGateway gateway, Bookmark b) {
        String query = "SELECT MAX(sort_order) AS max_sort_order FROM bookmarks";
        Cursor cursor = gateway.query(query, null);
        int order;
        try {
            cursor.moveToNext();
            order = cursor.getInt(cursor.getColumnIndex("max_sort_order")) + 1;
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        // Set before the values are built, so that the sort_order column and the "order" key
        // inside data hold the same number.
        b.setSortOrder(order);

        ContentValues values = new ContentValues(5);
        values.put("sort_order", order);
        values.put("module_code", b.getModuleCode());
        values.put("slice_sort_order", b.getSliceSortOrder());
        values.put("title", b.title);
        values.put("data", b.json.toString());

        // No _id is supplied, so SQLite assigns a new row id and REPLACE has no existing row to
        // collide with on the key.
        return gateway.insert(
                "bookmarks",
                values,
                gateway.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_REPLACE)
        );
    }

    /**
     * Changes only the column. The "order" key inside data keeps the value it had at insert.
     */
    public static long updateSortOrder(DatabaseGateway gateway, long bookmarkId, int order) {
        ContentValues values = new ContentValues(1);
        values.put("sort_order", order);
        return gateway.update(
                "bookmarks",
                values,
                "_id= ?",
                new String[]{String.valueOf(bookmarkId)},
                gateway.conflictCode(DatabaseGateway.ConflictAlgorithm.CONFLICT_REPLACE)
        );
    }

    /**
     * Deletes each id separately inside one runInTransaction call. An id with no row deletes
     * nothing, and an empty array does nothing.
     */
    public static void deleteBookmarks(final DatabaseGateway gateway, final long[] bookmarksId) {
        gateway.runInTransaction(new DatabaseGateway.Transaction() {
            @Override
            public void run() {
                for (long id : bookmarksId) {
                    gateway.delete(
                            "bookmarks",
                            "_id = ?",
                            new String[]{String.valueOf(id)}
                    );
                }
            }
        });
    }
}
