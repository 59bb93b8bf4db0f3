/*
 * Builds its whole screen in code: one centred TextView holding the app name and, on a second
 * line, the version string, both read from resources.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getString(R.string.app_name) + "\n" + getString(R.string.version));
		setContentView(text);
	}
}
