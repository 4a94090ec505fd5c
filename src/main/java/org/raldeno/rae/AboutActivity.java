/*
 * Shows the about screen by inflating the about layout when the activity is created; it keeps no
 * state.
 */
package org.raldeno.rae;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: logo, app name, description and author.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
