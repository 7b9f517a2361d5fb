/*
 * Finds, for a label key, the numbers of the images that label has a point on, using the "labels"
 * list of the loaded plist.
 */
package net.ixrivan.fensator.db;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.ixrivan.fensator.parser.PlistLoader;

/**
 * The images that show a label of the loaded labels.plist.
 */
public class SearchDatabase {
	private Map<String, Object> labels;

	public SearchDatabase(Context context) {
	}

	public final void open() {
		labels = PlistLoader.getLoaded();
	}

	public final void close() {
		labels = null;
	}

	/**
	 * Numbers of the images with a point of the label with this key, ascending; none when there
	 * is no such label.
	 */
	public final int[] getImageIds(String key) {
		for (Map<String, Object> label : PlistLoader.list(labels, "labels")) {
			if (key.equals(label.get("key"))) {
				// Every image key in points must be a decimal integer, or parseInt throws
				// NumberFormatException.
				Set<String> images = ((Map<String, Object>) label.get("points")).keySet();
				int[] ids = new int[images.size()];
				int i = 0;
				for (String image : images) {
					ids[i++] = Integer.parseInt(image);
				}
				// Map key order is not numeric. Keys "12" and "3" come out as [3, 12], while
				// string order would put 12 first.
				Arrays.sort(ids);
				return ids;
			}
		}
		return new int[0];
	}
}
