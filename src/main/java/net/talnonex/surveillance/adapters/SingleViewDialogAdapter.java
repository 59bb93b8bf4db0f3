/*
 * Lists one hour's recorded events in a dialog from two parallel lists set from outside: event
 * types and their times in seconds. Each row shows the time as "h:mm:ss a" next to a swatch
 * coloured by type. The row count follows the types list, so the times list must be at least as
 * long.
 */
package net.talnonex.surveillance.adapters;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.talnonex.surveillance.R;

/**
 * One row per recorded event of the hour: its time, and its type's colour from event_colors.
 */
public class SingleViewDialogAdapter extends BaseAdapter {
	private Context context;
	private int resource;
	private ArrayList<Integer> dialg_events_name = new ArrayList<Integer>();
	private ArrayList<Integer> dialg_events_time = new ArrayList<Integer>();

	public SingleViewDialogAdapter(Context context, int resource) {
		this.context = context;
		this.resource = resource;
	}

	public void setDialg_events_name(ArrayList<Integer> dialg_events_name) {
		this.dialg_events_name = dialg_events_name;
	}

	public void setDialg_events_time(ArrayList<Integer> dialg_events_time) {
		this.dialg_events_time = dialg_events_time;
	}

	@Override
	public int getCount() {
		return dialg_events_name.size();
	}

	@Override
	public Object getItem(int position) {
		return dialg_events_name.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(resource, parent, false);
		// Event times are wall-clock seconds, as the timeline's; the offset is taken back off.
		Time time = new Time();
		time.setToNow();
		((TextView) convertView.findViewById(R.id.event_time)).setText(new SimpleDateFormat("h:mm:ss a")
				.format(new Date((dialg_events_time.get(position) - time.gmtoff) * 1000)));
		convertView.findViewById(R.id.event_color).setBackgroundColor(
				context.getResources().getIntArray(R.array.event_colors)[dialg_events_name.get(position) - 1]);
		return convertView;
	}
}
