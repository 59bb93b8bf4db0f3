/*
 * Shows recorded camera events for a one-hour window and plays a chosen recording. Three parallel
 * lists (names, times, ids) and the window bounds arrive as intent extras, while the full event
 * array is taken from the application object. Prev and next shift the window by an hour and refill
 * the lists from that array. A row tap switches to video mode, fetches a stream URL off the main
 * thread, then plays it with DemoPlayer on the surface view. Back press, end of stream and errors
 * each return to the list, release the player and clear isVideo.
 */
package net.talnonex.surveillance.data;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.google.android.exoplayer.VideoSurfaceView;
import net.talnonex.surveillance.R;
import net.talnonex.surveillance.TalnoNexApplication;
import net.talnonex.surveillance.adapters.SingleViewDialogAdapter;
import net.talnonex.surveillance.player.DemoPlayer;
import net.talnonex.surveillance.player.DemoUtil;
import net.talnonex.surveillance.player.HlsRendererBuilder;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class SingleViewTimelineActivity extends ListActivity implements
		SurfaceHolder.Callback, DemoPlayer.Listener {
	/**
	 * Supplies the "token" put into the stream URL request, falling back to "0" when none is
	 * stored.
	 */
	private SharedPreferences myPrefs;
	private ProgressBar progressbar;
	private SingleViewDialogAdapter adapter;
	/**
	 * These three lists are parallel: index i in each describes one event, and onListItemClick
	 * reads ids and times by the adapter position, so they must keep the same length and order.
	 */
	private ArrayList<Integer> dialg_events_time;
	private ArrayList<Integer> dialg_events_name;
	private ArrayList<Integer> dialg_events_ids;
	/**
	 * True from a row tap until back, end of stream or error; onBackPressed uses it to choose
	 * between returning to the list and closing the activity.
	 */
	private boolean isVideo = false;
	private TextView header_text, prev, next;
	private VideoSurfaceView mVideoView;
	/**
	 * utc_start and utc_end are epoch seconds bounding the half-open window [start, end) shown in
	 * the list; aspectRatio is width over height, used to size the video.
	 */
	private double utc_start, utc_end,aspectRatio;
	private TalnoNexEvent[] event_arr;
	private String confserver,video_url;
	private DemoPlayer player;
	private MediaController mediaController;
	private RelativeLayout root;
	/**
	 * Kept so back press can cancel a lookup still running; isVideo is only true after this has
	 * been assigned.
	 */
	private AsyncGetUrl urlTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleview_timeline_dialog);

		myPrefs = getSharedPreferences("preference", MODE_PRIVATE);
		progressbar = (ProgressBar) findViewById(R.id.progress);
		mVideoView = (VideoSurfaceView) findViewById(R.id.videoview);
		mVideoView.getHolder().addCallback(this);
		header_text = (TextView) findViewById(R.id.header_text);
		prev = (TextView) findViewById(R.id.prev);
		next = (TextView) findViewById(R.id.next);
		root = (RelativeLayout) findViewById(R.id.root);

		// The lists arriving from the intent are later cleared and refilled in place by prev and
		// next.
		dialg_events_time = getIntent().getIntegerArrayListExtra(
				"dialg_events_time");

		dialg_events_name = getIntent().getIntegerArrayListExtra(
				"dialg_events_name");

		dialg_events_ids = getIntent().getIntegerArrayListExtra(
				"dialg_events_ids");

		utc_start = getIntent().getDoubleExtra("utc_start", 0);
		utc_end = getIntent().getDoubleExtra("utc_end", 0);
		aspectRatio = getIntent().getDoubleExtra("aspectRatio", 0);
		confserver = getIntent().getStringExtra("confserver");
		mediaController = new MediaController(this);
		mediaController.setAnchorView(root);

		// The adapter gets names and times only; ids stay here for building the URL.
		adapter = new SingleViewDialogAdapter(this,
				R.layout.singleview_timeline_dialog_list_element);
		adapter.setDialg_events_name(dialg_events_name);
		adapter.setDialg_events_time(dialg_events_time);
		setListAdapter(adapter);

		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		Time time = new Time();
		time.setToNow();
		// The header subtracts the device's current GMT offset from epoch seconds before
		// formatting, e.g. utc_start 7200 with gmtoff 3600 gives new Date(3600000).
		header_text.setText(sdf.format(new Date((long) (getIntent()
				.getDoubleExtra("utc_start", 0) * 1000 - time.gmtoff * 1000)))
				+ " - "
				+ sdf.format(new Date((long) (getIntent().getDoubleExtra(
						"utc_end", 0) * 1000 - time.gmtoff * 1000))));

		TalnoNexApplication veApp = (TalnoNexApplication) getApplication();
		event_arr = veApp.getEvent_arr();
		// The array is taken from the application and its slot is cleared, so prev/next scan only
		// this copy. A later onCreate reads whatever the application holds at that point; with
		// nothing there, prev and next keep the hour shown.
		veApp.setEvent_arr(null);

		mVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleControlsVisibility();
			}
		});

		// In portrait the view spans the screen width and its height follows the ratio, e.g. width
		// 1080 with ratio 16/9 gives height 607.
		if (Configuration.ORIENTATION_PORTRAIT == getResources()
				.getConfiguration().orientation) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
					.getLayoutParams();
			layoutParams.height = (int) (size.x / aspectRatio);
			layoutParams.width = size.x;
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			mVideoView.setLayoutParams(layoutParams);
		}

		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Null means the application held no events, so the window stays put and the list
				// is unchanged.
				if (event_arr == null)
					return;
				dialg_events_name.clear();
				dialg_events_time.clear();
				dialg_events_ids.clear();

				utc_end = utc_start;
				// The window moves back one hour, and the old start becomes the new end so windows
				// stay contiguous. An event exactly on a boundary is listed in the window it starts.
				utc_start = utc_start - (60 * 60);

				// Only events with status 0 and recording 1 that fall inside the new window are
				// listed; one with timestamp 3600 is kept for [3600, 7200) and skipped for [0,
				// 3600).
				for (int i = 0; i < event_arr.length; i++) {
					if (event_arr[i].getTimestamp() >= utc_start
							&& event_arr[i].getTimestamp() < utc_end) {
						if (event_arr[i].getStatus() == 0
								&& event_arr[i].getRecording() == 1) {
							dialg_events_name.add(event_arr[i].getEvent());
							dialg_events_time.add((int) event_arr[i]
									.getTimestamp());
							dialg_events_ids.add((int) event_arr[i].getId());
						}
					}
				}
				// The same list objects are handed back, and notifyDataSetChanged makes the
				// adapter redraw from their new contents.
				adapter.setDialg_events_name(dialg_events_name);
				adapter.setDialg_events_time(dialg_events_time);
				adapter.notifyDataSetChanged();

				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
				Time time = new Time();
				time.setToNow();
				header_text.setText(sdf.format(new Date(
						(long) (utc_start * 1000 - time.gmtoff * 1000)))
						+ " - "
						+ sdf.format(new Date((long) (utc_end * 1000 - time.gmtoff * 1000))));
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (event_arr == null)
					return;
				dialg_events_name.clear();
				dialg_events_time.clear();
				dialg_events_ids.clear();

				// The window moves forward one hour, e.g. [3600, 7200) becomes [7200, 10800).
				utc_start = utc_end;
				utc_end = utc_end + (60 * 60);

				for (int i = 0; i < event_arr.length; i++) {
					if (event_arr[i].getTimestamp() >= utc_start
							&& event_arr[i].getTimestamp() < utc_end) {
						if (event_arr[i].getStatus() == 0
								&& event_arr[i].getRecording() == 1) {
							dialg_events_name.add(event_arr[i].getEvent());
							dialg_events_time.add((int) event_arr[i]
									.getTimestamp());
							dialg_events_ids.add((int) event_arr[i].getId());
						}
					}
				}
				adapter.setDialg_events_name(dialg_events_name);
				adapter.setDialg_events_time(dialg_events_time);
				adapter.notifyDataSetChanged();

				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
				Time time = new Time();
				time.setToNow();
				header_text.setText(sdf.format(new Date(
						(long) (utc_start * 1000 - time.gmtoff * 1000)))
						+ " - "
						+ sdf.format(new Date((long) (utc_end * 1000 - time.gmtoff * 1000))));
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Video mode hides the list and both arrows, so the lists cannot be refilled while the
		// stream request uses this position.
		getListView().setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.VISIBLE);
		isVideo = true;
		next.setVisibility(View.GONE);
		prev.setVisibility(View.GONE);
		root.setBackgroundColor(Color.TRANSPARENT);
		root.setBackgroundResource(R.drawable.app_background);

		// The request carries the camera from the intent's "camId", the session token, the event's
		// id as recording_log_idx and its timestamp as from.
		String urlstr = confserver + "?action=url" + "&camera_idx="
				+ getIntent().getStringExtra("camId") + "&token="
				+ myPrefs.getString("token", "0") + "&recording_log_idx="
				+ dialg_events_ids.get(position) + "&from="
				+ dialg_events_time.get(position);

		urlTask = new AsyncGetUrl(urlstr);
		urlTask.execute();

		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
		Time time = new Time();
		time.setToNow();

		SimpleDateFormat sdf2 = new SimpleDateFormat("h:mm:ss a");
		// In video mode the header shows the date of the window start and the event time to the
		// second.
		header_text.setText(sdf.format(new Date((long) (utc_start * 1000 - time.gmtoff * 1000)))
				+ " "
				+ sdf2.format(new Date((dialg_events_time.get(position) - time.gmtoff) * 1000)));

		super.onListItemClick(l, v, position, id);
	}

	
	
	/**
	 * Fetches the stream URL in the background; an empty string stands for failure, whether an
	 * exception was thrown or the server's result was not 1.
	 */
	private class AsyncGetUrl extends AsyncTask<Void, Void, String> {
		private String urlstr;

		public AsyncGetUrl(String url) {
			urlstr = url;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return getUrl(urlstr);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On failure the list comes back as it does after a playback error.
			if (!result.equalsIgnoreCase("")) {
				preparePlayer(result);
				video_url = result;
			} else {
				onError(null);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isVideo) {
			// A cancelled AsyncTask skips onPostExecute, so a late reply cannot start playback
			// after returning to the list.
			urlTask.cancel(true);
			mVideoView.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			releasePlayer();
			progressbar.setVisibility(View.GONE);
			isVideo = false;
			next.setVisibility(View.VISIBLE);
			prev.setVisibility(View.VISIBLE);
			root.setBackgroundResource(0);
			root.setBackgroundColor(getResources().getColor(R.color.table_bg));

			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
			Time time = new Time();
			time.setToNow();
			header_text.setText(sdf.format(new Date((long) (utc_start * 1000 - time.gmtoff * 1000)))
					+ " - "
					+ sdf.format(new Date((long) (utc_end * 1000 - time.gmtoff * 1000))));

		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Reads the whole response byte by byte into a buffer that starts at 100 bytes and grows,
	 * decodes it with the platform charset and parses it as JSON; a missing "result" or "url" key
	 * throws and doInBackground turns that into "".
	 */
	private String getUrl(String urlstr) throws Exception {
		URL updateURL = new URL(urlstr);
		URLConnection conn = updateURL.openConnection();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(100);
		int current = 0;

		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}

		String html = new String(baf.toByteArray());
		JSONObject jObject = new JSONObject(html);

		if (jObject.getInt("result") == 1)
			return jObject.getString("url");
		else
			return "";
	}

	/**
	 * A player is built only when none exists, so it keeps the URL it was built with; every path
	 * back to the list releases it so the next tap builds a fresh one. If the surface is not ready
	 * yet, surfaceCreated attaches it later.
	 */
	private void preparePlayer(String url) {
		if (player == null) {
			player = new DemoPlayer(getRendererBuilder(url));
			player.addListener(this);
			mediaController.setMediaPlayer(player.getPlayerControl());
			mediaController.setEnabled(true);
		}
		player.prepare();
		player.setSurface(mVideoView.getHolder().getSurface());
		player.setPlayWhenReady(true);
	}

	/**
	 * Nulling the field after release is what lets preparePlayer build a new player next time and
	 * keeps the lifecycle callbacks from touching a released one.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Pauses without releasing, so onResume can continue from the same position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (player != null)
			player.setPlayWhenReady(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (player != null)
			player.setPlayWhenReady(true);
	}

	@Override
	protected void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * The user agent is built from the app's version string; the fixed string is passed through to
	 * HlsRendererBuilder unchanged.
	 */
	private HlsRendererBuilder getRendererBuilder(String url) {
		String userAgent = DemoUtil.getUserAgent(getString(R.string.version));
		return new HlsRendererBuilder(userAgent, url,
				"applemasterplaylist");
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		// STATE_ENDED, like onError and back press, returns to the list and restores the header of
		// the hour shown.
		switch (playbackState) {
		// While buffering the progress bar stays visible; it is hidden once STATE_READY arrives.
		case DemoPlayer.STATE_BUFFERING:
			mVideoView.setVisibility(View.VISIBLE);
			break;
		case DemoPlayer.STATE_READY:
			mVideoView.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			break;
		case DemoPlayer.STATE_ENDED:
			mVideoView.setVisibility(View.GONE);
			mediaController.hide();
			getListView().setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			isVideo = false;
			next.setVisibility(View.VISIBLE);
			prev.setVisibility(View.VISIBLE);
			root.setBackgroundResource(0);
			root.setBackgroundColor(getResources().getColor(R.color.table_bg));

			SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
			Time time = new Time();
			time.setToNow();
			header_text.setText(sdf.format(new Date((long) (utc_start * 1000 - time.gmtoff * 1000)))
					+ " - "
					+ sdf.format(new Date((long) (utc_end * 1000 - time.gmtoff * 1000))));

			releasePlayer();
			break;
		default:
			break;
		}
	}

	/**
	 * Also called with null from onPostExecute when the URL lookup fails; the exception is not
	 * used.
	 */
	@Override
	public void onError(Exception e) {
		mVideoView.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.GONE);
		isVideo = false;
		next.setVisibility(View.VISIBLE);
		prev.setVisibility(View.VISIBLE);
		root.setBackgroundResource(0);
		root.setBackgroundColor(getResources().getColor(R.color.table_bg));

		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		Time time = new Time();
		time.setToNow();
		header_text.setText(sdf.format(new Date((long) (utc_start * 1000 - time.gmtoff * 1000)))
				+ " - "
				+ sdf.format(new Date((long) (utc_end * 1000 - time.gmtoff * 1000))));

		releasePlayer();
	}

	@Override
	public void onVideoSizeChanged(int width, int height,
			float pixelWidthHeightRatio) {
		// The reported video size is ignored; the ratio from the intent is always applied.
		mVideoView.setVideoWidthHeightRatio((float) aspectRatio);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
	}

	/**
	 * Clears the player's surface before the surface goes away, so it does not keep drawing to a
	 * destroyed one.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			player.blockingClearSurface();
		}
	}

	private void showControls() {
		// A timeout of 0 keeps the controls up until they are toggled off or hidden.
		mediaController.show(0);
	}

	private void toggleControlsVisibility() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			showControls();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On any configuration change the video fills its parent and is centred, replacing the
		// portrait sizing from onCreate.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
				.getLayoutParams();

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

		mVideoView.setLayoutParams(layoutParams);
	}

}
