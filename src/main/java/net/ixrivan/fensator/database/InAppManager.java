/*
 * Reads the module catalogue from a plist asset, turns its module dicts into ModuleInfo objects
 * and marks each one as purchased or not from the products bought. open must run before any other
 * call, since it sets both the preferences and the parsed catalogue; close drops only the
 * catalogue. loadModules and loadGroups push their results into the IxrivanApp singleton instead
 * of returning them, while getModule, getProductIds and getModuleNames answer directly. Purchase
 * flags are kept in preferences and written by setPurchased, so every ModuleInfo built afterwards
 * shows the last recorded state.
 */
package net.ixrivan.fensator.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.ixrivan.fensator.classes.IxrivanApp;
import net.ixrivan.fensator.parser.PlistLoader;
import net.ixrivan.fensator.ui.model.ModuleInfo;
import net.ixrivan.fensator.ui.model.RegionGroup;
import net.ixrivan.fensator.ui.model.Serie;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The module catalogue of the app and the in-app products bought.
 * <p>
 * The catalogue is the asset modules.plist; its root dict holds "products" (a dict of product id,
 * "002", "003", "004", to the ids of its modules) and "modules" (dicts: "id", "name", "comment",
 * "icon", "region" R_1 to R_3, "type" T_1 to T_4, "series" = dicts "id", "name", "icon", "images" =
 * number of images, "bundle" = its bundle folder). A module in no product is free. The products
 * bought are kept in the preferences "inapp_purchases".
 */
public class InAppManager {
	private static final String TAG = "InAppManager";
	private final Context context;
	/**
	 * Root dict of the catalogue; it stays null when the asset cannot be read or parsed, and it is
	 * null again after close.
	 */
	private Map<String, Object> catalogue;
	private SharedPreferences purchases;

	public InAppManager(Context context) {
		this.context = context;
	}

	public final void open() {
		purchases = context.getSharedPreferences("inapp_purchases", Context.MODE_PRIVATE);
		try {
			InputStream in = context.getAssets().open("modules.plist");
			try {
				// The plist root must be a dict, or this cast throws ClassCastException.
				catalogue = (Map<String, Object>) PlistLoader.parse(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "modules.plist : " + e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "modules.plist : " + e);
		}
	}

	public final void close() {
		catalogue = null;
	}

	/**
	 * Gives IxrivanApp the modules, in catalogue order.
	 */
	public final void loadModules() {
		List<Map<String, Object>> modules = PlistLoader.list(catalogue, "modules");
		ModuleInfo[] entries = new ModuleInfo[modules.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = module(modules.get(i));
		}
		IxrivanApp.getInstance().setEntries(entries);
	}

	/**
	 * Gives IxrivanApp the modules grouped by "region" or by "type", groups in key order.
	 */
	public final void loadGroups(String mode) {
		// The TreeMap sorts groups by their key string, for example R_1, R_2, R_3.
		TreeMap<String, RegionGroup> groups = new TreeMap<String, RegionGroup>();
		for (Map<String, Object> module : PlistLoader.list(catalogue, "modules")) {
			String key = (String) module.get(mode);
			// A module without the mode key gives a null key, and the naturally ordered TreeMap
			// rejects it here with a NullPointerException.
			if (!groups.containsKey(key)) {
				groups.put(key, new RegionGroup(key));
			}
			groups.get(key).getItems().add(module(module));
		}
		IxrivanApp.getInstance().setRecentList(new ArrayList<RegionGroup>(groups.values()));
	}

	/**
	 * The module with this id, null when the catalogue has none.
	 */
	public final ModuleInfo getModule(int id) {
		for (Map<String, Object> module : PlistLoader.list(catalogue, "modules")) {
			// This is a linear scan and the first module with a matching id wins, so a duplicate
			// id hides the modules after it.
			if (PlistLoader.integer(module, "id") == id) {
				return module(module);
			}
		}
		return null;
	}

	private ModuleInfo module(Map<String, Object> module) {
		List<Map<String, Object>> list = PlistLoader.list(module, "series");
		Serie[] series = new Serie[list.size()];
		for (int i = 0; i < series.length; i++) {
			Map<String, Object> s = list.get(i);
			series[i] = new Serie(PlistLoader.integer(s, "id"), (String) s.get("name"), (String) s.get("icon"),
					PlistLoader.integer(s, "images"), (String) s.get("bundle"));
		}
		int id = PlistLoader.integer(module, "id");
		// A module listed in no product keeps true, which is how free modules come out as
		// purchased.
		boolean purchased = true;
		// Example: module 7 is listed in 002, not bought, and in 003, bought. 002 sets false and
		// the loop goes on; 003 sets true and the loop stops. One bought product is enough.
		for (String productId : getProductIds()) {
			// The id is boxed as a Long, so it matches only when the product's list holds Long
			// elements; an Integer of the same value is not equal to it.
			if (moduleIds(productId).contains(Long.valueOf(id))) {
				purchased = isPurchased(productId);
				if (purchased) {
					break;
				}
			}
		}
		return new ModuleInfo(id, (String) module.get("name"), (String) module.get("comment"),
				(String) module.get("icon"), purchased, series);
	}

	private List<Object> moduleIds(String productId) {
		return (List<Object>) ((Map<String, Object>) catalogue.get("products")).get(productId);
	}

	/**
	 * The product ids, in order.
	 */
	public final String[] getProductIds() {
		Map<String, Object> products = (Map<String, Object>) catalogue.get("products");
		// The TreeMap copy sorts the keys as strings, giving "002", "003", "004". The array size
		// fits because the copy has the same keys.
		return new TreeMap<String, Object>(products).keySet().toArray(new String[products.size()]);
	}

	public final boolean isPurchased(String productId) {
		return purchases.getBoolean(productId, false);
	}

	/**
	 * Records whether the product is bought.
	 */
	public final void setPurchased(String productId, boolean purchased) {
		// commit writes synchronously, so a read right after this call sees the new flag. Its
		// boolean result is ignored.
		purchases.edit().putBoolean(productId, purchased).commit();
	}

	/**
	 * The names of the modules of the product.
	 */
	public final String[] getModuleNames(String productId) {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> module : PlistLoader.list(catalogue, "modules")) {
			// Here the raw catalogue id object is compared, whereas module() compares a Long.
			if (moduleIds(productId).contains(module.get("id"))) {
				names.add((String) module.get("name"));
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
