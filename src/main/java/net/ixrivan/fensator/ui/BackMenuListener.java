package net.ixrivan.fensator.ui;

/**
 * The subcategories menu closed (not to be rebuilt): the labels show again as the categories say.
 */
class BackMenuListener extends StructureMenuListener {

	BackMenuListener(ImgRadioActivity activity) {
		super(activity);
	}
}
