/*
 * Looks up a label's name in the chosen language by its key, in the plist PlistLoader has loaded;
 * open takes that plist and close drops it.
 */
package net.ixrivan.fensator.db;

import android.content.Context;

import java.util.Map;

import net.ixrivan.fensator.parser.PlistLoader;

/**
 * Names of the labels of the loaded labels.plist in the chosen language.
 */
public class NameDatabase {
	private Map<String, Object> labels;

	public NameDatabase(Context context) {
	}

	public final void open() {
		labels = PlistLoader.getLoaded();
	}

	public final void close() {
		labels = null;
	}

	/**
	 * The name of the label with this key, null when there is none.
	 */
	public final String getName(String key) {
		for (Map<String, Object> label : PlistLoader.list(labels, "labels")) {
			// This is a linear scan and the first match wins; a null key throws
			// NullPointerException here.
			if (key.equals(label.get("key"))) {
				return PlistLoader.name(label.get("name"));
			}
		}
		return null;
	}
}
