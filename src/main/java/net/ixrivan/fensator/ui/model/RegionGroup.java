/*
 * Pairs a key with a list of RegionItems that starts empty.
 */
package net.ixrivan.fensator.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of one region (R_1 to R_3) or one type (T_1 to T_4).
 */
public class RegionGroup {
	private final String key;
	private final List<RegionItem> items = new ArrayList<RegionItem>();

	public RegionGroup(String key) {
		this.key = key;
	}

	public final String getKey() {
		return this.key;
	}

	/**
	 * Returns the field itself, not a copy, so callers fill the group through it.
	 */
	public final List<RegionItem> getItems() {
		return this.items;
	}
}
