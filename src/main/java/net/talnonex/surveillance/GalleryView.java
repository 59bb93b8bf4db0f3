/*
 * Shows a live-camera gallery built from the camera list in the launching intent. The camera
 * flagged as default plays in one main VideoView, and every other camera plays in its own small
 * VideoView in a strip. Each VideoView's id is set to its camera's index in camerasinfo, and the
 * touch handlers read that id back to find the camera. Touching a strip item swaps that camera
 * into the main view and rebuilds the strip. Touching the main view opens SingleView for its
 * camera, and takeTouch blocks further launches until the main player reports it is prepared
 * again.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

import net.talnonex.surveillance.data.VECamera;

public class GalleryView extends Activity{
	private LinearLayout hsv;
	private VideoView mainView1;
	private SharedPreferences myPrefs;
	
	private ProgressBar progress;
	private Intent intent;
	/**
	 * Replaced in onCreate by the intent's "cameras" extra, so the launching intent must carry
	 * extras or getExtras() returns null there.
	 */
	private ArrayList<VECamera> camerasinfo = new ArrayList<VECamera>();
	
	private ViewHolder holder = null;
	
	private boolean takeTouch = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryview);
		
		myPrefs = getSharedPreferences("preference", MODE_PRIVATE);
		
		// Built once and reused by each main-view touch; every launch writes the same keys, so
		// values from an earlier launch are overwritten.
		intent = new Intent().setClass(GalleryView.this, SingleView.class);
		
		camerasinfo = getIntent().getExtras().getParcelableArrayList("cameras");
		hsv = (LinearLayout) findViewById(R.id.horizontalScrollView1);
		mainView1 = (VideoView) findViewById(R.id.imageView1);
		progress = (ProgressBar) findViewById(R.id.progress);
		
		// Returning false tells VideoView the error was not handled here, which leaves its default
		// error handling in place.
		mainView1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	        public boolean onError(MediaPlayer player, int what, int extra) {
	        	
	            return false;
	        }
	    });

		mainView1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println(" id OnClick "+v.getId());
			}
		});
		
		setUpVideos();
	}
	
	private void setUpVideos() {
		for(int i = 0; i < camerasinfo.size(); i++) {
			// A camera counts as default when its isDef string equals "1" in any case. If several
			// match, the last one ends up in the main view; if none matches, the main view gets no
			// path and plays nothing.
			if((camerasinfo.get(i).getIsDef().equalsIgnoreCase("1"))) {
				mainView1.setVideoPath(camerasinfo.get(i).getCamUrl());
				mainView1.start();
				mainView1.setId(i);
			} else{
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Passing hsv as the parent with attachToRoot false gives the element the strip's
				// layout params without adding it yet; addView below attaches it.
				View convertView = mInflater.inflate(R.layout.galleryview_element, hsv, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.mVideoView = (VideoView) convertView.findViewById(R.id.videoview);
				holder.mVideoView.setVideoPath(camerasinfo.get(i).getCamUrl());
				holder.mVideoView.start();
				holder.mVideoView.setId(i);
				holder.title.setText(camerasinfo.get(i).getCamName());
				holder.mVideoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						upDateVideos(v.getId());
						return false;
					}
				});
				hsv.addView(convertView);
			}
			
		}
		
		// Hides the progress bar that upDateVideos shows, once the new main stream is ready.
		mainView1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				System.out.println(" mainView1 start ");
				mp.start();
				progress.setVisibility(View.GONE);
				takeTouch=true;
			}
		});
		
		mainView1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println(" id "+v.getId());
				// Only ids from 0 to 9999 are used as indexes into camerasinfo; a touch on a view
				// with any other id does nothing.
				if(!(v.getId() >= 10000 || v.getId() < 0)) {
					if(takeTouch) {
						takeTouch = false;
						intent.putExtra("url", camerasinfo.get(v.getId()).getCamUrl());
			        	intent.putExtra("camid", camerasinfo.get(v.getId()).getCamId());
			        	intent.putExtra("camName", camerasinfo.get(v.getId()).getCamName());
			        	intent.putExtra("camStatus", camerasinfo.get(v.getId()).getCamStatus());
			        	intent.putExtra("confserver", camerasinfo.get(v.getId()).getConfServer());
			        	intent.putExtra("aspectRatio", camerasinfo.get(v.getId()).getAspectRatio());
			        	intent.putExtra("from", "Gallery");
			        	intent.putParcelableArrayListExtra("cameras", camerasinfo);
			        	startActivity(intent);
					}
				}
				// Returning true consumes every touch on the main view, whether or not it launched
				// anything.
				return true;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

			}
		
		return true;
	}
	
	/**
	 * Hands the same camera list to MatrixView and finishes this activity, so going back from
	 * there does not return here.
	 */
	public void MatrixViewButton(View v){
		Intent intent = new Intent().setClass(GalleryView.this, MatrixView.class);
		intent.putParcelableArrayListExtra("cameras", camerasinfo);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Example with cameras 0, 1 and 2 when camera 2 is tapped: the main view plays camera 2, and
	 * the strip is emptied and refilled with cameras 0 and 1. The progress bar stays up until
	 * onPrepared hides it.
	 */
	private void upDateVideos(int ids) {
		
		mainView1.stopPlayback();
		mainView1.setId(ids);
		mainView1.setVideoPath(camerasinfo.get(ids).getCamUrl());
		
		progress.setVisibility(View.VISIBLE);
		hsv.removeAllViews();
		for(int i = 0; i < camerasinfo.size(); i++) {
			if(i == ids) {
				mainView1.setVideoPath(camerasinfo.get(i).getCamUrl());
				mainView1.start();
				mainView1.setId(i);
			} else{
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View convertView = mInflater.inflate(R.layout.galleryview_element, hsv, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.mVideoView = (VideoView) convertView.findViewById(R.id.videoview);
				holder.mVideoView.setVideoPath(camerasinfo.get(i).getCamUrl());
				holder.mVideoView.start();
				holder.mVideoView.setId(i);
				holder.title.setText(camerasinfo.get(i).getCamName());
				holder.mVideoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						upDateVideos(v.getId());
						return false;
					}
				});
				hsv.addView(convertView);
			}
			
		}
		hsv.invalidate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Leaves the gallery whenever the stored autologin flag is missing or false; Login sets it
		// to true after a successful login.
		if(!myPrefs.getBoolean("autologin", false)){
			finish();
		}
	}
	
	private class ViewHolder {
		TextView title;
		VideoView mVideoView;
	}
}
