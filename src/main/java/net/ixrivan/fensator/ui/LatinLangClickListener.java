/*
 * Handles a language choice in the viewer's menu by passing the language code to the activity.
 * Latin "la" is the default and subclasses pass other codes.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

/**
 * A language of the viewer's menu: the labels show in it, Latin here.
 */
class LatinLangClickListener implements View.OnClickListener {
	private final ImgRadioActivity activity;
	private final String language;

	LatinLangClickListener(ImgRadioActivity activity) {
		// "la" matches the fallback key used by PlistLoader.name.
		this(activity, "la");
	}

	LatinLangClickListener(ImgRadioActivity activity, String language) {
		this.activity = activity;
		this.language = language;
	}

	@Override
	public void onClick(View v) {
		activity.onClickActionLang(language);
	}
}
