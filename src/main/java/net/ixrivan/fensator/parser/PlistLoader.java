/*
 * Turns a property list in Apple's XML form into nested HashMaps, ArrayLists, Strings, Longs,
 * Doubles and Booleans, walking the tags with a pull parser. load() parses labels.plist and builds
 * the Category tree, reading each category's and subcategory's shown state from the two state
 * stores. It then publishes the root dict in a static field and hands the categories and
 * background to IxrivanApp. The static helpers list, integer and name read values back out of the
 * parsed dicts, here and for other readers of getLoaded().
 */
package net.ixrivan.fensator.parser;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.db.CategoryStateStore;
import net.ixrivan.fensator.db.SubcategoryStateStore;
import net.ixrivan.fensator.ui.model.Category;
import net.ixrivan.fensator.ui.model.LabelSubcategory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads property lists in Apple's XML form (dict, array, key, string, integer, real, true, false)
 * into maps, lists, strings, numbers and booleans.
 * <p>
 * labels.plist, in the bundle folder of a series, holds in its root dict: "background" (the
 * colour of the viewer, "FFFFFF" or "000000"); "anchors" (left and right end of the landscape
 * legend, in image pixels); "contrasts" (dicts: "id", "value" = the folder of its images,
 * "contraste_default" for the bundle's own, "name"); "layers" (dicts: "category" key, "folder" of
 * the PNG label layers); "categories" (dicts: "id", "key", "icon", "name", "labels" = label ids,
 * "subcategories" = the same dicts); "labels" (dicts: "id", "key", "color" "RRGGBB", "name",
 * "phone" = shown on phones, true when absent, "points" = dict of image number to [x, y] in image
 * pixels). A "name" is a string or a dict of names by language code: la, en, fr, es, pt, ja, ru.
 */
public class PlistLoader {

	private static final String TAG = "PlistLoader";

	/**
	 * Root dict of the labels.plist loaded last, null before the first load.
	 */
	private static volatile Map<String, Object> loaded;

	/**
	 * Reads labels.plist: keeps it for the databases, and gives IxrivanApp the categories, with
	 * the states the stores of the context hold, and the background colour.
	 */
	public void load(InputStream in, Context context) {
		try {
			// parse() returns the root element's value; it is cast to a dict because labels.plist
			// keeps everything under a root dict.
			Map<String, Object> root = (Map<String, Object>) parse(in);
			CategoryStateStore categoryStore = new CategoryStateStore(context);
			SubcategoryStateStore subcategoryStore = new SubcategoryStateStore(context);
			// Both stores stay open for the whole loop, since every category and subcategory asks
			// for its state once.
			categoryStore.open();
			subcategoryStore.open();
			List<Category> groups = new ArrayList<Category>();
			// A root with no "categories" array gives an empty list, so the app gets an empty
			// category array rather than an error.
			for (Map<String, Object> c : list(root, "categories")) {
				int id = integer(c, "id");
				ArrayList subcategories = new ArrayList();
				// A subcategory's state is keyed by the pair (category id, its own id), so equal
				// subcategory ids under two categories keep separate states. Any nonzero state
				// counts as shown.
				for (Map<String, Object> s : list(c, "subcategories")) {
					subcategories.add(new LabelSubcategory(integer(s, "id"), (String) s.get("key"), s.get("name"),
							(String) s.get("icon"), ids(s), subcategoryStore.getState(id, integer(s, "id")) != 0));
				}
				groups.add(new Category(id, (String) c.get("key"), c.get("name"), (String) c.get("icon"), ids(c),
						subcategories, categoryStore.getState(id) != 0));
			}
			// The stores are closed here only when reading succeeded; a failure inside the loop
			// skips these calls.
			categoryStore.close();
			subcategoryStore.close();
			// The root is published only after every category was built, so getLoaded() never
			// returns a half-read list.
			loaded = root;
			IxrivanApp app = IxrivanApp.getInstance();
			app.setGroups(groups.toArray(new Category[groups.size()]));
			app.setBackgroundColor((String) root.get("background"));
			// Setting a new category list marks the search list as out of date, and loaded is set
			// last, after groups and background are in place.
			app.setSearchListDirty(true);
			app.setLoaded(true);
		} catch (IOException e) {
			// On a read or XML error nothing is set on IxrivanApp and getLoaded() keeps the
			// previous root. A NumberFormatException, ClassCastException or NullPointerException
			// from bad values is not caught and leaves this method.
			Log.e(TAG, "labels.plist : " + e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "labels.plist : " + e);
		} finally {
			// The stream is closed whether parsing succeeded or not; an error on close is ignored.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Root dict of the labels.plist loaded last, null before the first load.
	 */
	public static Map<String, Object> getLoaded() {
		return loaded;
	}

	public static Object parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		// The first nextTag() moves onto the plist start tag, the second onto the root value's
		// start tag, which is where value() expects the parser.
		parser.nextTag(); // plist
		parser.nextTag();
		return value(parser);
	}

	/**
	 * Called with the parser on an element's start tag; it returns with the parser on that
	 * element's end tag, so callers can call nextTag() to reach the next sibling or the parent's
	 * end tag.
	 */
	private static Object value(XmlPullParser parser) throws IOException, XmlPullParserException {
		String tag = parser.getName();
		if ("dict".equals(tag)) {
			Map<String, Object> dict = new HashMap<String, Object>();
			// nextTag() gives START_TAG for the next key and END_TAG at the dict's end, which ends
			// the loop. A repeated key keeps its last value.
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				// nextText() reads the key's text and stops on its end tag; the following
				// nextTag() moves onto the value's start tag.
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, value(parser));
			}
			return dict;
		}
		if ("array".equals(tag)) {
			List<Object> array = new ArrayList<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.add(value(parser));
			}
			return array;
		}
		if ("true".equals(tag) || "false".equals(tag)) {
			// true and false are empty elements, so one nextTag() moves onto their end tag,
			// keeping the same exit position as the other types.
			parser.nextTag();
			return Boolean.valueOf("true".equals(tag));
		}
		// Every other tag is read as text: string, integer and real here, and any other tag, such
		// as date or data, comes back as its raw String.
		String text = parser.nextText();
		if ("integer".equals(tag)) {
			// Integers become Long, so readers go through Number; the text is trimmed so
			// whitespace around a number does not break parsing.
			return Long.valueOf(text.trim());
		}
		if ("real".equals(tag)) {
			return Double.valueOf(text.trim());
		}
		return text;
	}

	/**
	 * The dicts of the array under key; none when the dict or the key is missing.
	 */
	public static List<Map<String, Object>> list(Map<String, Object> dict, String key) {
		// A null dict, a missing key, or a key holding null all give an empty list, so callers can
		// loop without checks.
		Object array = (dict == null) ? null : dict.get(key);
		// The array's elements are not checked here: an element that is not a dict fails only when
		// the caller uses it as one.
		return (array == null) ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) array;
	}

	public static int integer(Map<String, Object> dict, String key) {
		// The value is a Long from parse() and is narrowed to int. A missing key throws
		// NullPointerException.
		return ((Number) dict.get(key)).intValue();
	}

	private static List<Integer> ids(Map<String, Object> dict) {
		List<Integer> ids = new ArrayList<Integer>();
		if (dict.get("labels") != null) {
			// A missing "labels" gives an empty list. Each id is narrowed from Long, so [3, 7] in
			// the plist becomes [3, 7] as Integers.
			for (Object id : (List<Object>) dict.get("labels")) {
				ids.add(Integer.valueOf(((Number) id).intValue()));
			}
		}
		return ids;
	}

	/**
	 * The name in the chosen language (by default the phone's), else the Latin one.
	 */
	public static String name(Object names) {
		String language = IxrivanApp.getInstance().getLanguage();
		// A chosen language takes precedence; with none chosen, the phone's language is used.
		return name(names, (language != null) ? language : IxrivanApp.getInstance().getLangPhone());
	}

	public static String name(Object names, String language) {
		// A plain string name is returned as it is, whatever the language; a null name gives null.
		if (!(names instanceof Map)) {
			return (String) names;
		}
		Object name = ((Map) names).get(language);
		// With names {"la": A, "en": B}, asking for "en" gives B and asking for "fr" falls back to
		// A. With no "la" entry either, the result is null.
		return (String) ((name != null) ? name : ((Map) names).get("la"));
	}
}
