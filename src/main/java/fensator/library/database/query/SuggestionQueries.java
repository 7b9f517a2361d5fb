/*
 * Builds parameterized SQL queries against the anatomy content database through a DatabaseGateway
 * and returns Cursors for search suggestions and for structure, slice, filter and translation
 * lookups. The two search methods share one pipeline: they strip accents from the input, lowercase
 * it, wrap it in % wildcards for LIKE, and add a second LIKE against an anatomical synonym from
 * findSynonym only when the language is the French one. searchSuggestions runs a module query and
 * a structure query and joins them into one MergeCursor, putting a title row before each group
 * that has results. getStructureName closes its own cursor; every other method hands its Cursor to
 * the caller, who must close it.
 */
package fensator.library.database.query;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SuggestionQueries {

    /**
     * Column names and order for the title rows and for the empty result. They match the aliases
     * selected by the module and structure queries, so rows from every cursor in the MergeCursor
     * line up.
     */
    public static final String[] SEARCH_COLUMNS = {"_id", "suggest_intent_data", "suggest_text_1", "parent_name", "search_type"};

    // French common terms mapped to their anatomical names
    protected static Map<String, String> SYNONYMS = null;
    /**
     * Builds the map on the first call and reuses it afterwards. Keys are lowercase and
     * accent-free to match the normalized search text, and the lookup is on the whole string, so
     * "rotule" gives "patella" but "rotul" gives null.
     */
    protected static String findSynonym(String search) {
        if (SYNONYMS == null) {
            SYNONYMS = new HashMap<>();
            SYNONYMS.put("amygdale", "tonsille");
            SYNONYMS.put("astragale", "talus");
            SYNONYMS.put("bassin", "pelvis");
            SYNONYMS.put("cubitus", "ulna");
            SYNONYMS.put("gros orteil", "hallux");
            SYNONYMS.put("omoplate", "scapula");
            SYNONYMS.put("perone", "fibula");
            SYNONYMS.put("rotule", "patella");
            SYNONYMS.put("tendon d'achille", "tendon calcaneen");
            SYNONYMS.put("trompe d'eustache", "trompe auditive");
            SYNONYMS.put("apophyse", "processus");
            SYNONYMS.put("bourrelet", "labrum");
            SYNONYMS.put("cavite", "incisure");
            SYNONYMS.put("echancrure", "incisure");
            SYNONYMS.put("sommet", "apex");
        }
        // Returns null when there is no exact key match, and callers read that as "no synonym".
        return SYNONYMS.get(search);
    }


    /**
     * Search suggestions.
     * Modules and structures.
     *
     * @param lang_id language id
     * @param search search text
     * @return suggestions: with columns _id(int), suggest_intent_data(int), search_type(string), suggest_text_1(string), parent_name(string)
     */
    public static Cursor searchSuggestions(DatabaseGateway gateway, int lang_id, String search) {
        // The id is bound as text because gateway.query takes String arguments.
        String lang_id_ = String.valueOf(lang_id);
        // NFD splits an accented letter into its base letter plus combining marks, and \p{M}
        // removes the marks. For example, "Péroné" becomes "perone", which is a key in SYNONYMS.
        String normalizedSearch = Normalizer
                .normalize(search, Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\p{M}", "");
        // Wildcards on both sides turn this into a substring match, so "tal" matches any
        // normalized translation that contains "tal". A % or _ typed by the user is passed through
        // and acts as a LIKE wildcard.
        String codeSearchParam = "%" + normalizedSearch + "%";

        String synonyms = null;

        if (FensaTorApplication.getFrenchLanguageId() == lang_id) {
            synonyms = findSynonym(normalizedSearch.toLowerCase(Locale.FRENCH));
        }

        String selectionModules, selectionStructures;
        String[] selectionArgsModules, selectionArgsStructures;

        // Each argument array must follow the order of the ? placeholders. In the structure query,
        // the parent_trad language placeholder comes last, after the optional synonym clause, so
        // it is also last in both structure arrays.
        if (synonyms == null) {
            // No synonym
            selectionModules = "";
            selectionStructures = "";

            selectionArgsModules = new String[]{
                    lang_id_,
                    codeSearchParam,
            };
            selectionArgsStructures = new String[]{
                    lang_id_,
                    codeSearchParam,
                    lang_id_,
            };
        } else {
            // Synonym
            selectionModules = " OR translation.normalized LIKE ?";
            selectionStructures = " OR translation.normalized LIKE ?";

            selectionArgsModules = new String[]{
                    lang_id_,
                    codeSearchParam,
                    "%" + synonyms + "%",
            };
            selectionArgsStructures = new String[]{
                    lang_id_,
                    codeSearchParam,
                    "%" + synonyms + "%",
                    lang_id_,
            };
        }

        // The module _id is negated and shifted, so module 5 becomes -6, while the structure query
        // gives structure 5 the _id 6. The real id stays in suggest_intent_data. The enum name is
        // embedded as a quoted literal. Ordering by length and then text puts shorter names first,
        // so "talus" comes before "talus accessoire".
        String Q =
                // module as module item
                "SELECT ((module._id * -1) - 1) AS _id" +
                        ",module._id AS suggest_intent_data" +
                        ",translation.value AS suggest_text_1" +
                        ",null AS parent_name" +
                        ",\"" + SuggestionType.MODULE_ITEM + "\" AS search_type" +
                        " FROM module" +
                        " INNER JOIN translation ON (translation.ixrivan_key = short_name_id"
                        + " AND translation.lang_id = ?"
                        + " AND ( translation.normalized LIKE ?" + selectionModules + " ) )" +
                        " ORDER BY length(" + SearchManager.SUGGEST_COLUMN_TEXT_1 + ")," + SearchManager.SUGGEST_COLUMN_TEXT_1;
        Cursor modules = gateway.query(Q, selectionArgsModules);

        MatrixCursor modulesTitle = null;
        // A title row is added only when the group has rows. An empty cursor is closed and set to
        // null so that it is left out of the merge.
        if (modules.getCount() > 0) {
            // A single row with _id -1 and a label from the string resources; parent_name is null
            // because a title has no parent.
            modulesTitle = new MatrixCursor(SEARCH_COLUMNS, 1);
            modulesTitle.addRow(new Object[]{
                    -1,
                    -1,
                    FensaTorApplication.getAppContext().getString(R.string.modules),
                    null,
                    SuggestionType.MODULE_TITLE
            });
        } else {
            modules.close();
            modules = null;
        }


        // search structure item
        Q =
                "SELECT (structure._id + 1) AS _id" +
                        ",structure._id AS suggest_intent_data" +
                        ",translation.value AS suggest_text_1" +
                        ",parent_trad.value AS parent_name" +
                        ",\"" + SuggestionType.STRUCTURE_ITEM + "\" AS search_type" +
                        " FROM structure" +
                        " INNER JOIN translation ON (translation.ixrivan_key = name_id"
                        + " AND translation.lang_id = ?"
                        + " AND ( translation.normalized LIKE ?"
                        + selectionStructures
                        + " ) )" + " LEFT JOIN translation AS parent_trad "
                        + " ON (parent_trad.ixrivan_key = (SELECT name_id FROM structure AS sp WHERE sp._id = structure.parent_id)"
                        + " AND parent_trad.lang_id = ?)" +
                        " ORDER BY length(" + SearchManager.SUGGEST_COLUMN_TEXT_1 + ")," + SearchManager.SUGGEST_COLUMN_TEXT_1;
        Cursor structure = gateway.query(Q, selectionArgsStructures);
        MatrixCursor structuresTitle = null;
        if (structure.getCount() > 0) {
            structuresTitle = new MatrixCursor(SEARCH_COLUMNS, 1);
            // The structure title row uses _id 0, so it sits below every shifted structure _id,
            // which starts at 1.
            structuresTitle.addRow(new Object[]{
                    0,
                    0,
                    FensaTorApplication.getAppContext().getString(R.string.anatomical_parts),
                    null,
                    SuggestionType.STRUCTURE_TITLE
            });
        } else {
            structure.close();
            structure = null;
        }

        // Merge modules & structures
        Cursor[] res;
        // When both groups exist, modules come first and structures second, each after its title.
        // When both are empty, the caller still gets a Cursor with the expected columns and zero
        // rows.
        if ((modulesTitle != null) && (structuresTitle != null)) {
            res = new Cursor[]{modulesTitle, modules, structuresTitle, structure};
        } else if (modulesTitle != null) {
            res = new Cursor[]{modulesTitle, modules};
        } else if (structuresTitle != null) {
            res = new Cursor[]{structuresTitle, structure};
        } else {
            res = new Cursor[]{
                    new MatrixCursor(SEARCH_COLUMNS, 0)
            };
        }
        // Closing the returned MergeCursor closes each cursor merged into it.
        return new MergeCursor(res);
    }

    /**
     * Search structures in given module.
     *
     * @param lang_id   language id
     * @param search    search text
     * @param module_id module id
     * @return structures with columns _id(int), suggest_intent_data(int), search_type(string), suggest_text_1(string), parent_name(string)
     */
    public static Cursor searchStructuresInModule(DatabaseGateway gateway, int lang_id, String search, int module_id) {

        // Uses the same normalization and synonym steps as searchSuggestions, so the same input
        // matches the same translations.
        String lang_id_ = String.valueOf(lang_id);
        String module_id_ = String.valueOf(module_id);

        String normalizedSearch = Normalizer
                .normalize(search, Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\p{M}", "");
        String codeSearchParam = "%" + normalizedSearch + "%";

        String synonyms = null;

        if (FensaTorApplication.getFrenchLanguageId() == lang_id) {
            synonyms = findSynonym(normalizedSearch.toLowerCase(Locale.FRENCH));
        }

        String selectionStructures;
        String[] selectionArgsStructures;

        // The module id comes first because its placeholder sits in the inner subquery, before the
        // translation placeholders.
        if (synonyms == null) {
            // No synonym
            selectionStructures = "";

            selectionArgsStructures = new String[]{
                    module_id_,
                    lang_id_,
                    codeSearchParam,
                    lang_id_,
            };
        } else {
            // Synonym
            selectionStructures = " OR translation.normalized LIKE ?";

            selectionArgsStructures = new String[]{
                    module_id_,
                    lang_id_,
                    codeSearchParam,
                    "%" + synonyms + "%",
                    lang_id_,
            };
        }
        // The derived table lists each structure that has at least one point on a slice of a
        // series in the given module. DISTINCT, both there and in the outer select, stops a
        // structure with many points from repeating. Unlike searchSuggestions, _id here is the raw
        // structure id.
        String Q =
                "SELECT DISTINCT structure._id"
                        + ",structure._id AS suggest_intent_data"
                        + ",translation.value AS suggest_text_1"
                        + ",parent_trad.value AS parent_name"
                        + ",\"" + SuggestionType.STRUCTURE_ITEM + "\" AS search_type"
                        + " FROM structure"
                        + " INNER JOIN ("
                        + " SELECT DISTINCT structure_id FROM point AS p"
                        + " INNER JOIN slice AS s ON (s._id = p.slice_id)"
                        + " INNER JOIN series AS se ON (se._id = s.series_id AND se.module_id = ?)"
                        + ") AS structureModule ON (structureModule.structure_id = structure._id)"
                        + " INNER JOIN translation ON (translation.ixrivan_key = structure.name_id"
                        + " AND translation.lang_id = ?"
                        + " AND ( translation.normalized LIKE ?"
                        + selectionStructures
                        + " ) )" + " LEFT JOIN translation AS parent_trad "
                        + " ON (parent_trad.ixrivan_key = (SELECT name_id FROM structure AS sp WHERE sp._id = structure.parent_id)"
                        + " AND parent_trad.lang_id = ?)"
                        + " ORDER BY length(" + SearchManager.SUGGEST_COLUMN_TEXT_1 + ")," + SearchManager.SUGGEST_COLUMN_TEXT_1;
        return gateway.query(Q, selectionArgsStructures);
    }

    /**
     * Structure details.
     *
     * @param lang_id      language id
     * @param structure_id structure id
     * @return <li>name: name in language specified by lang_id</li>
     * <li>name_id: name id</li>
     * <li>patronym: patronym</li>
     * <li>description: description in language specified by lang_id</li>;
     * Data at index 0
     */
    public static Cursor getStructureDetails(DatabaseGateway gateway, int lang_id, int structure_id) {
        // The INNER JOIN on the name returns no row when the structure has no name in this
        // language. The description is LEFT JOINed and comes back as null when missing. lang_id is
        // bound twice, once per join.
        String lang_id_ = String.valueOf(lang_id);
        String structure_id_ = String.valueOf(structure_id);
        String Q =
                "SELECT t.value AS name,"
                        + "name_id,"
                        + "patronym, "
                        + "d.value AS description"
                        + " FROM structure AS s "
                        + " INNER JOIN translation AS t"
                        + " ON (t.ixrivan_key = s.name_id AND t.lang_id = ?)"
                        + " LEFT JOIN description AS d"
                        + " ON (d.desc_key = s.desc_key AND d.lang_id = ?)"
                        + " WHERE s._id = ?";
        return gateway.query(Q, new String[]{
                lang_id_,
                lang_id_,
                structure_id_
        });
    }

    /**
     * Filters icons.
     *
     * @param lang_id      language id
     * @param module_id    module id
     * @param structure_id structure id
     * @return <li>value: filter name in language specified by lang_id</li>
     * <li>name: icon name</li>
     * <p>
     * Data at index 0
     */
    public static Cursor getFilterIcons(DatabaseGateway gateway, int lang_id, int module_id, int structure_id) {
        String lang_id_ = String.valueOf(lang_id);
        String module_id_ = String.valueOf(module_id);
        String structure_id_ = String.valueOf(structure_id);

        // Takes the distinct filter ids used by the points of this structure on slices of series
        // in the module, then attaches each filter's translated name and icon name. A filter that
        // lacks either of these is dropped by the inner joins.
        String Q =
                "SELECT t.value, i.name FROM ( "
                        + "SELECT DISTINCT p.filter_id "
                        + "FROM point p "
                        + "INNER JOIN slice s ON (p.slice_id = s._id AND p.structure_id = ?) "
                        + "INNER JOIN series se ON (s.series_id = se._id AND se.module_id = ?)"
                        + ") as fid "
                        + "INNER JOIN filter f ON (fid.filter_id = f._id) "
                        + "INNER JOIN translation t ON (f.name_id = t.ixrivan_key AND t.lang_id = ?) "
                        + "INNER JOIN icon i ON (f.icon_id = i._id)";

        // The arguments follow the placeholders: structure, then module, then language.
        return gateway.query(Q, new String[]{
                structure_id_,
                module_id_,
                lang_id_
        });
    }

    /**
     * Parent structure.
     *
     * @param lang_id      language id
     * @param structure_id structure id
     * @return <li>_id: parent id</li>;
     * <li>name: parent name</li>;
     * Data at index 0
     */
    public static Cursor getParentStructure(DatabaseGateway gateway, int lang_id, int structure_id) {
        // Returns no row for a structure whose parent_id matches no structure, or whose parent has
        // no name in the requested language.
        String Q =
                "SELECT sp._id, t.value AS name" +
                        " FROM structure AS s " +
                        " INNER JOIN structure AS sp ON (sp._id = s.parent_id)" +
                        " INNER JOIN translation AS t" +
                        " ON (t.ixrivan_key = sp.name_id AND t.lang_id = ?)" +
                        " WHERE s._id = ?";
        return gateway.query(Q, new String[]{
                String.valueOf(lang_id),
                String.valueOf(structure_id)
        });
    }

    /**
     * Slices containing specified structure.
     *
     * @param structure_id structure id
     * @return <li>slice_index: slice index</li>;
     * <li>series_id: series id</li>;
     * <li>full_search: this series has full search</li>;
     * <li>module_id: module id</li>;
     * <li>background_color: series background color</li>;
     */
    public static Cursor getStructureSlices(DatabaseGateway gateway, int structure_id) {
        // GROUP BY s._id gives one row per slice however many points the structure has on it. The
        // series columns are the same within a group because each slice belongs to one series.
        // There is no ORDER BY, so the query does not fix the row order.
        String selection = "SELECT s.sort_order AS slice_index," +
                " se._id AS series_id," +
                " se.full_search AS full_search," +
                " se.module_id AS module_id," +
                "se.background_color as background_color" +
                " FROM point AS p " +
                " INNER JOIN slice AS s ON (s._id = p.slice_id)" +
                " INNER JOIN series AS se ON (se._id = s.series_id)" +
                " WHERE p.structure_id = ?" +
                " GROUP BY s._id";
        return gateway.query(selection, new String[]{
                String.valueOf(structure_id)
        });
    }

    /**
     * Slices containing specified structure in given module.
     *
     * @param structure_id structure id
     * @param moduleId     module id
     * @return <li>slice_index: slice index</li>;
     * <li>series_id: series id</li>;
     */
    public static Cursor getStructureSliceIndexes(DatabaseGateway gateway, int structure_id, int moduleId) {
        // The module filter sits in the series join, and the rows are sorted by slice sort_order.
        String Q = "SELECT s.sort_order AS slice_index, se._id AS series_id" +
                " FROM point AS p " +
                " INNER JOIN slice AS s ON (s._id = p.slice_id)" +
                " INNER JOIN series AS se ON (se._id = s.series_id AND se.module_id = ?)" +
                " WHERE p.structure_id = ?" +
                " GROUP BY s._id ORDER BY s.sort_order";
        return gateway.query(Q, new String[]{
                String.valueOf(moduleId),
                String.valueOf(structure_id)
        });
    }

    /**
     * All Slices containing specified structure in given series
     *
     * @param structure_id structure id
     * @return <li>slice_index: slice index</li>;
     */
    public static Cursor getStructureSliceIndexesForSeries(DatabaseGateway gateway, int structure_id, Integer seriesId) {
        // A null seriesId makes String.valueOf bind the text "null".
        String selection = "SELECT s.sort_order AS slice_index" +
                " FROM point AS p " +
                " INNER JOIN slice AS s ON (s._id = p.slice_id AND s.series_id = ?)" +
                " WHERE p.structure_id = ?" +
                " GROUP BY s._id ORDER BY s.sort_order";
        return gateway.query(selection, new String[]{
                String.valueOf(seriesId),
                String.valueOf(structure_id)
        });
    }

    /**
     * Translations of the specifies structure.
     *
     * @param structure_id structure id
     * @return <li>lang_id: translation language id</li>;
     * <li>lang: translation language name</li>;
     * <li>name: translation name</li>;
     * <li>pronunciation: translation pronunciation</li>;
     */
    public static Cursor getStructureTranslations(DatabaseGateway gateway, int structure_id) {
        // One row per language that has a name for the structure, with the language name joined
        // in, ordered by lang_id.
        String Q =
                "SELECT t.lang_id, l.lang AS lang, t.value AS name, t.pronunciation AS pronunciation"
                        + " FROM structure AS s INNER JOIN translation AS t ON (t.ixrivan_key = s.name_id)"
                        + " INNER JOIN language AS l ON (l._id = t.lang_id)"
                        + " WHERE s._id = ?"
                        + " ORDER BY t.lang_id";
        return gateway.query(Q, new String[]{
                String.valueOf(structure_id)
        });
    }

    /**
     * Get structure latin name.
     *
     * @param structureId structure id
     * @return structure name (latin language), or null if not found.
     */
    public static String getStructureName(DatabaseGateway gateway, int structureId) {
        String structure_id_ = String.valueOf(structureId);

        // The Latin language id is an int and is concatenated into the SQL, so only the structure
        // id is bound.
        String Q =
                "SELECT t.value"
                        + " FROM structure AS s INNER JOIN translation AS t"
                        + " ON (t.ixrivan_key = s.name_id AND t.lang_id = "
                        + FensaTorApplication.getLatinLanguageId() + ")"
                        + " WHERE s._id = ?";
        Cursor c = gateway.query(Q, new String[]{structure_id_});
        String name = null;
        // Only the first row is read. The result is null when the structure does not exist or has
        // no Latin name. The cursor is closed here, not by the caller.
        if (c.moveToNext()) name = c.getString(0);
        c.close();
        return name;
    }

    /**
     * Structure plain text description.
     *
     * @param lang_id      translation language id
     * @param structure_id structure id
     * @return <li>description: description in language specified by lang_id</li>
     */
    public static Cursor getStructureDescription(DatabaseGateway gateway, int lang_id, int structure_id) {
        // The description uses an INNER JOIN here, so a missing description yields no row, whereas
        // getStructureDetails yields a row with a null description.
        String selection = "SELECT d.value AS description" +
                " FROM structure AS s " +
                " INNER JOIN description AS d ON (d.desc_key = s.desc_key AND d.lang_id = ?)" +
                " WHERE s._id = ?";
        return gateway.query(selection, new String[]{
                String.valueOf(lang_id),
                String.valueOf(structure_id)
        });
    }

    /**
     * Values of the search_type column. Each constant's name is concatenated into the SQL as a
     * quoted literal, so every row carries the name as text, for example "STRUCTURE_ITEM".
     */
    public enum SuggestionType {
        NOTHING_FOUND,
        NOT_ALLOWED,
        MODULE_TITLE,
        MODULE_ITEM,
        STRUCTURE_TITLE,
        STRUCTURE_ITEM
    }
}
