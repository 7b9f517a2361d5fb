/*
 * Shows the help layout; the base class onCreate may already have called finish before the layout
 * is set.
 */
package net.ixrivan.fensator.ui;

import android.os.Bundle;

import net.ixrivan.fensator.R;

/**
 * Activity display help system
 */
public class HelpActivity extends IxrivanActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
