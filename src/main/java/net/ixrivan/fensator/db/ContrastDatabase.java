/*
 * Builds Contrast objects from the "contrasts" list of the plist that PlistLoader has loaded,
 * taking the reference at open and dropping it at close.
 */
package net.ixrivan.fensator.db;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.ixrivan.fensator.parser.PlistLoader;
import net.ixrivan.fensator.ui.model.Contrast;

/**
 * The contrasts of the loaded labels.plist, named in the chosen language.
 */
public class ContrastDatabase {
	private Map<String, Object> labels;

	/**
	 * The context is not kept; the data comes only from PlistLoader.
	 */
	public ContrastDatabase(Context context) {
	}

	public final void open() {
		labels = PlistLoader.getLoaded();
	}

	public final void close() {
		labels = null;
	}

	public final Contrast[] getContrasts() {
		List<Map<String, Object>> list = PlistLoader.list(labels, "contrasts");
		Contrast[] contrasts = new Contrast[list.size()];
		for (int i = 0; i < contrasts.length; i++) {
			Map<String, Object> c = list.get(i);
			// id and value are taken as plain strings, while the name goes through
			// PlistLoader.name to pick the chosen language.
			contrasts[i] = new Contrast((String) c.get("id"), PlistLoader.name(c.get("name")), (String) c.get("value"));
		}
		return contrasts;
	}
}
