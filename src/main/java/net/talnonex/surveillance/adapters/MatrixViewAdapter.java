/*
 * Feeds a grid of live camera tiles from a list of cameras held by reference. Each position is one
 * camera, drawn in a VideoCell. The cell's child with id 0 plays that camera's url and its child
 * with id 1 shows the camera name.
 */
package net.talnonex.surveillance.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

import net.talnonex.surveillance.data.VECamera;
import net.talnonex.surveillance.data.VideoCell;

/**
 * One VideoCell per camera: its video view (id 0) plays the camera's url, its text (id 1) shows
 * the name.
 */
public class MatrixViewAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<VECamera> cameras;

	public MatrixViewAdapter(Context context, ArrayList<VECamera> cameras) {
		this.context = context;
		this.cameras = cameras;
	}

	@Override
	public int getCount() {
		return cameras.size();
	}

	@Override
	public Object getItem(int position) {
		return cameras.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is pointed at the new position's url and started again, so every bind
		// restarts playback. Any convertView passed in must be a VideoCell, or the cast fails.
		VideoCell cell = convertView == null ? new VideoCell(context) : (VideoCell) convertView;
		VideoView video = (VideoView) cell.findViewById(0);
		video.setVideoPath(cameras.get(position).getCamUrl());
		video.start();
		((TextView) cell.findViewById(1)).setText(cameras.get(position).getCamName());
		return cell;
	}
}
