/*
 * Lists the default-screen choices as checkable rows and marks the one that matches the saved
 * "def_screen". The preference is read again on each getView, so a new choice shows as soon as the
 * rows are redrawn.
 */
package net.talnonex.surveillance.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * One row per default-screen choice; the one saved as "def_screen" is checked.
 */
public class PreferencesAdapter extends ArrayAdapter<String> {
	private SharedPreferences myPrefs;

	public PreferencesAdapter(Context context, int resource, ArrayList<String> prefs_list) {
		super(context, resource, prefs_list);
		myPrefs = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
		// The match ignores case. With nothing saved, "Camera List" counts as the choice, so that
		// row is checked on first use.
		row.setChecked(getItem(position).equalsIgnoreCase(myPrefs.getString("def_screen", "Camera List")));
		return row;
	}
}
