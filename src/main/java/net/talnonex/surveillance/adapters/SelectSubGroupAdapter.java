/*
 * Styles the camera list's flat rows using a type array that runs parallel to the titles. Type
 * decides a row's indent, weight and background. Headers and sub groups are drawn bold and cameras
 * normal.
 */
package net.talnonex.surveillance.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.talnonex.surveillance.R;

/**
 * The camera list's rows: group headers (type 0), sub groups (1) and cameras (2), each drawn
 * in its own style.
 */
public class SelectSubGroupAdapter extends ArrayAdapter<String> {
	private int[] type;
	private int[] rowColors;
	/**
	 * count may be smaller than the titles array; only the first count rows are shown.
	 */
	private int count;

	public SelectSubGroupAdapter(Context context, int resource, int count, int[] type, String[] list_title) {
		super(context, resource, list_title);
		this.count = count;
		this.type = type;
		rowColors = context.getResources().getIntArray(R.array.row_colors);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		float density = getContext().getResources().getDisplayMetrics().density;
		// The indent starts at 8dp and grows 16dp per level: a header gets 8dp, a sub group 24dp
		// and a camera 40dp. Each is multiplied by display density to get pixels.
		row.setPadding((int) (density * (8 + 16 * type[position])), row.getPaddingTop(), 0, row.getPaddingBottom());
		row.setTypeface(null, type[position] == 2 ? Typeface.NORMAL : Typeface.BOLD);
		// row_colors is indexed by type, so it needs at least three entries.
		row.setBackgroundColor(rowColors[type[position]]);
		return row;
	}
}
