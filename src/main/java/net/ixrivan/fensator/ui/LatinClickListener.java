/*
 * Handles a language choice in the settings' language menu. The popup is closed and the settings
 * reload with that language's label names; Latin "la" is the default, and subclasses pass other
 * codes.
 */
package net.ixrivan.fensator.ui;

import android.view.View;

/**
 * A language of the settings' menu: the settings show the labels' names in it, Latin here.
 */
class LatinClickListener implements View.OnClickListener {
	private final ReglagesActivity activity;
	private final String language;

	LatinClickListener(ReglagesActivity activity) {
		// "la" is the same key that PlistLoader.name falls back to.
		this(activity, "la");
	}

	LatinClickListener(ReglagesActivity activity, String language) {
		this.activity = activity;
		this.language = language;
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before the reload, so it does not stay over the rebuilt screen.
		activity.languagePopup.dismiss();
		activity.reloadWithLanguage(language);
	}
}
