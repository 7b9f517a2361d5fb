/*
 * Turns the "labels" list of the loaded plist into IndexEntry objects: either all of them for
 * search, or only those with a point on one image, placed at that point. Each label dict holds
 * "points", a dict from an image number written as a string to an [x, y] pair, and its names are
 * resolved by PlistLoader.name.
 */
package net.ixrivan.fensator.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixrivan.fensator.parser.PlistLoader;
import net.ixrivan.fensator.ui.model.IndexEntry;

/**
 * The labels of the loaded labels.plist, named in the chosen language.
 */
public class LabelDatabase {
	private Map<String, Object> labels;

	public LabelDatabase(Context context) {
	}

	public final void open() {
		labels = PlistLoader.getLoaded();
	}

	public final void close() {
		labels = null;
	}

	/**
	 * The labels (IndexEntry) with a point on the image, at that point.
	 */
	public final ArrayList getLabels(int image) {
		return labelsOf(image, false);
	}

	/**
	 * The labels shown on phones with a point on the image.
	 */
	public final ArrayList getPhoneLabels(int image) {
		return labelsOf(image, true);
	}

	private ArrayList labelsOf(int image, boolean phone) {
		ArrayList entries = new ArrayList();
		for (Map<String, Object> label : PlistLoader.list(labels, "labels")) {
			// The image number is looked up as a string key, and a label without a points dict
			// fails here.
			List<Number> point = (List<Number>) ((Map) label.get("points")).get(String.valueOf(image));
			// Only an explicit false keeps a label off phones; a label with no "phone" key stays
			// in.
			if (point != null && !(phone && Boolean.FALSE.equals(label.get("phone")))) {
				// Example: with points {"12": [104.5, 88]} and image 12, the entry is placed at x
				// 104.5, y 88.
				entries.add(entry(label, point.get(0).floatValue(), point.get(1).floatValue()));
			}
		}
		return entries;
	}

	/**
	 * Left and right end of the landscape legend, in image pixels.
	 */
	public final int[] getLegendAnchors() {
		List<Number> anchors = (List<Number>) labels.get("anchors");
		// intValue drops the fraction of each anchor, truncating toward zero.
		return new int[] { anchors.get(0).intValue(), anchors.get(1).intValue() };
	}

	/**
	 * Every label (IndexEntry), in the order of labels.plist.
	 */
	public final ArrayList getSearchList() {
		ArrayList entries = new ArrayList();
		for (Map<String, Object> label : PlistLoader.list(labels, "labels")) {
			// Search entries belong to no image, so they carry the position 0, 0.
			entries.add(entry(label, 0, 0));
		}
		return entries;
	}

	private static IndexEntry entry(Map<String, Object> label, float x, float y) {
		// The name is resolved twice, once in the chosen language and once in "la".
		return new IndexEntry(PlistLoader.integer(label, "id"), (String) label.get("key"), PlistLoader.name(label.get("name")),
				PlistLoader.name(label.get("name"), "la"), (String) label.get("color"), x, y);
	}
}
