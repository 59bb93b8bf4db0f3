/*
 * Shows one camera's live HLS stream in a video surface above a 24-hour event timeline loaded from
 * that camera's configuration server. The host must call setContext and initializeCameraState
 * before the view is created, because onCreateView reads the context, camera name and aspect
 * ratio, and must call setCameraLoading only after the views exist. Each timeline load runs on
 * AsyncLoadGetTimelineData: the background step fills event_arr through getTimeLineData (and logs
 * in again through getUserData when updateGrp is set), then the UI step hands event_arr to the
 * TimeLineView and shows the spinner or the no-recording text depending on timeLineOpen. Tapping
 * the timeline picks the hour under the last touch and opens SingleViewTimelineActivity with that
 * hour's recorded events, handing the full event array over through the application object. The
 * player is built in onResume when absent and released in onPause, and also when the camera is not
 * on.
 */
package net.talnonex.surveillance.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import com.google.android.exoplayer.VideoSurfaceView;
import net.talnonex.surveillance.R;
import net.talnonex.surveillance.TalnoNexApplication;
import net.talnonex.surveillance.player.DemoPlayer;
import net.talnonex.surveillance.player.DemoUtil;
import net.talnonex.surveillance.player.HlsRendererBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the video view's SurfaceHolder.Callback so the player's surface follows the view's
 * surface, and as the DemoPlayer listener so playback state can drive the video spinner.
 */
public class SingleViewFragment extends Fragment implements
SurfaceHolder.Callback, DemoPlayer.Listener{
	
	private ImageView liveViewAvailable; 
	private RelativeLayout mTimelineLayout;
	private TimeLineView mTimelineView;
	/**
	 * Filled together by showExpandedTimelineEvents, so index i of each list describes the same
	 * event: its event code, its timestamp in seconds and its id.
	 */
	private ArrayList<Integer> dialg_events_ids,dialg_events_name,dialg_events_time;
	/**
	 * Pixel offset of the timeline's zero point from the layout's left edge; it is subtracted from
	 * the touch x before the pixel is turned into seconds.
	 */
	private int marginLeft = 30;
	private ImageView imageview, gallView, matView;
	private ProgressBar progress, progress_video;
	private TextView no_recording;
	/**
	 * notCalled filters the date picker callback; noEvents and timeLineLoadOnProgress remember the
	 * last load's state for openingTimeline; landScape starts true and is cleared only when a
	 * portrait layout is applied, and setCameraLoading reads it to decide on gallView.
	 */
	private boolean notCalled = true, isTablet = false, noEvents = false,
			timeLineOpen = false, timeLineLoadOnProgress = false,paused=false,
			updateGrp=false,landScape = true;
	private Context context;
	private TextView timeline_h_text, cam_name;
	private Button change_date, refresh;
	/**
	 * Written on the background thread by getTimeLineData and read on the UI thread; it is null
	 * until the first successful load and again right after a date is picked.
	 */
	private TalnoNexEvent[] event_arr;
	private SharedPreferences myPrefs;
	private View rootView;
	private String result;
	/**
	 * Bounds of the loaded day in seconds, shifted by the GMT offset; endtime is always starttime
	 * plus 86400, one day.
	 */
	private long starttime;
	private long endtime;
	/**
	 * Video width divided by height, set by initializeCameraState; the portrait layout divides the
	 * screen width by it, so it must not be zero.
	 */
	private double aspectRatio;
	private String camId;
	/**
	 * Last touch x on the timeline layout, stored by the touch listener before the click fires, so
	 * the click handler knows which hour was tapped.
	 */
	private float x;
	
	// Video player
	private VideoSurfaceView mVideoView;
	private RelativeLayout view_frame;
	private String url,camName,camStatus, confserver, from;

	/* The player */
	private DemoPlayer player;
	
	/**
	 * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
	 */
	public SingleViewFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The rest of this method looks up views in rootView, so the inflate must come first.
		rootView = inflater.inflate(R.layout.fragment_singleview, container,
				false);

		// Large and extra-large screen layouts both count as tablets; the flag picks the layout
		// branch in onConfigurationChanged and the gallView rule in setCameraLoading.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			isTablet = true;
		}
		
		mVideoView = (VideoSurfaceView) rootView.findViewById(R.id.video_view);
		mVideoView.getHolder().addCallback(this);
		
		imageview = (ImageView) rootView.findViewById(R.id.imageview);
		gallView = (ImageView) rootView.findViewById(R.id.gallView);
		matView = (ImageView) rootView.findViewById(R.id.matView);
		liveViewAvailable = (ImageView) rootView.findViewById(R.id.liveViewAvailable);
		mTimelineLayout = (RelativeLayout) rootView.findViewById(R.id.act_timeline);
		mTimelineView = (TimeLineView) rootView.findViewById(R.id.timeline_view);
		change_date = (Button) rootView.findViewById(R.id.change_date);
		refresh = (Button) rootView.findViewById(R.id.refresh);
		timeline_h_text = (TextView) rootView.findViewById(R.id.timeline_h_text);
		cam_name = (TextView) rootView.findViewById(R.id.cam_name);
		no_recording = (TextView) rootView.findViewById(R.id.no_recording);
		progress = (ProgressBar) rootView.findViewById(R.id.progress);
		progress_video = (ProgressBar) rootView.findViewById(R.id.progress_video);
		view_frame = (RelativeLayout) rootView.findViewById(R.id.view_frame);
		cam_name.setText(camName);
		
		// Portrait only: narrow 3dp side margins, and video and placeholder image sized to the
		// full screen width; landscape keeps the layout file's sizes.
		if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
			
			RelativeLayout.LayoutParams view_frameParams = ((RelativeLayout.LayoutParams) view_frame.getLayoutParams());
			view_frameParams.setMargins(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							3, getResources().getDisplayMetrics()),
							0,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									3, getResources().getDisplayMetrics()),
			                          0);
			view_frame.setLayoutParams(view_frameParams);
			
			// Casting context to Activity requires setContext to have been called with an Activity
			// before the view is created.
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
					.getLayoutParams();
			
			// Height follows from the width and the camera's ratio, e.g. a 1080 px wide screen
			// with ratio 1.778 gives 1080 / 1.778 = 607 px.
			layoutParams.height = (int) (size.x / aspectRatio);
			layoutParams.width = size.x;
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			
			mVideoView.setLayoutParams(layoutParams);
		    
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			// 0.5625 is 9/16, so the placeholder is a 16:9 box, e.g. 1080 px wide gives 607 px
			// tall.
			imageParams.height = (int) (size.x*0.5625);
			imageParams.width = size.x;
			
			imageview.setLayoutParams(imageParams);
			landScape = false;			
		}

		Time time = new Time();
		time.setToNow();

		// Timeline covers the current local day, expressed in seconds shifted by the GMT offset
		Calendar cal = Calendar.getInstance();
		// Rebuilding the calendar from year, month and day alone drops the time of day, giving
		// today's local midnight.
		Calendar calendar = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
	    calendar.getTimeInMillis();
		// Local midnight in epoch seconds plus the zone offset in seconds, e.g. a midnight at
		// second T with offset +7200 gives starttime T + 7200.
		starttime = (calendar.getTimeInMillis()/1000+time.gmtoff);
        endtime = starttime + (86400);
        // The offset is taken off again here, so the timeline view gets the plain local midnight
        // in milliseconds.
        mTimelineView.setTime((starttime-time.gmtoff)*1000);

		// The first load starts at once; its result reaches the timeline view in onPostExecute.
		new AsyncLoadGetTimelineData().execute();
		mTimelineLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Taps before any load has finished, or just after a date change, do nothing
				// because event_arr is still null.
				if(event_arr!=null){
					showExpandedTimelineEvents();
				}
			}
		});
		
		mTimelineLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the click listener still fires
				// and reads the x stored here.
				x = event.getX();
				return false;
			}
		});
		
		change_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Re-arms the filter in onDateSet so the first callback from this picker is
				// handled.
				notCalled = true;
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "DatePicker");
			}
		});
		
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reloads the same day, because starttime and endtime are unchanged.
				new AsyncLoadGetTimelineData().execute();
			}
		});

		return rootView;
	}
	@SuppressWarnings("deprecation")
	private void showExpandedTimelineEvents() {
		
		Time time = new Time();
		time.setToNow();
		
		double pixelsPerTime = mTimelineView.getPixelPerTime();
		// Round the touched time down to the start of its hour
		double utc_start = (x-marginLeft) / pixelsPerTime + (starttime);
		utc_start = utc_start - utc_start%3600;
		double utc_end = utc_start + (3600);
		
		dialg_events_name = new ArrayList<Integer>();
		dialg_events_time = new ArrayList<Integer>();
		dialg_events_ids  = new ArrayList<Integer>();
        
		// An event stamped exactly on the hour belongs to that hour. Only events with status 0
		// and recording 1 are kept. The three lists stay index-aligned.
		for (int i = 0; i < event_arr.length; i++) {
			if(event_arr[i].getTimestamp()>=utc_start){
				if(event_arr[i].getTimestamp()<utc_end){				

					if (event_arr[i].getStatus() == 0) {

						if (event_arr[i].getRecording() == 1) {
							dialg_events_name.add(event_arr[i].getEvent());
							dialg_events_time.add((int) event_arr[i].getTimestamp());
							dialg_events_ids.add((int) event_arr[i].getId());
						}
					}
				}
			}

		}
		// No activity starts for an hour without matching events, so such a tap gives no feedback.
		if(dialg_events_name.size()>0){
			Intent intent = new Intent(context,SingleViewTimelineActivity.class);
			intent.putIntegerArrayListExtra("dialg_events_name", dialg_events_name);
			intent.putIntegerArrayListExtra("dialg_events_time", dialg_events_time);
			intent.putIntegerArrayListExtra("dialg_events_ids", dialg_events_ids);
			intent.putExtra("camId", camId);
			// The bounds go as doubles, while the event times in the lists are cast to int.
			intent.putExtra("utc_start", utc_start);
			intent.putExtra("utc_end", utc_end);
			intent.putExtra("aspectRatio", aspectRatio);
			intent.putExtra("confserver", confserver);
			
			// The full event array is handed over through the application object rather than in
			// the intent.
			TalnoNexApplication app = (TalnoNexApplication) ((Activity)context).getApplication();
			app.setEvent_arr(event_arr);
			startActivity(intent);
		}
		
	}

	@SuppressLint("SimpleDateFormat")
	private class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Accepts one callback and swallows the next, then accepts again; change_date resets
			// the flag before each showing, so the first callback after a pick is the one handled.
			if (notCalled) {
				Time time = new Time();
				Calendar calendar = new GregorianCalendar(year, month, day);
			    calendar.getTimeInMillis();
			    // Clears the old day's events at once, so they are not shown against the new date
			    // while loading, nor after a load that fails.
			    mTimelineView.setTime(calendar.getTimeInMillis());
			    mTimelineView.setEvents_arr(null);
			    mTimelineView.invalidate();
			    event_arr = null;
			    // Setting the Time to the picked date makes gmtoff that date's offset rather than
			    // today's.
			    time.set(calendar.getTimeInMillis());
				starttime = (calendar.getTimeInMillis()/1000+time.gmtoff);
		        endtime = starttime + (86400);
				// The new URL is built from the starttime and endtime set just above.
				new AsyncLoadGetTimelineData().execute();
				notCalled = false;
			} else
				notCalled = true;

		}
	}
	/**
	 * Runs on the background thread. Returns "0" when the server's result is "0", leaving
	 * event_arr as it was. Otherwise it replaces event_arr wholesale with one entry per element of
	 * "data", once all are read.
	 */
	private String getTimeLineData(String urlstr) throws Exception{
		URL updateURL = new URL(urlstr);

		URLConnection conn = updateURL.openConnection();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);

		ByteArrayBuffer baf = new ByteArrayBuffer(100);
		int current = 0;
		// Reads the body one byte at a time into a buffer that grows from 100 bytes, then decodes
		// it with the platform's default charset.
		while ((current = bis.read()) != -1) {
			baf.append((byte) current);
		}
		String html = new String(baf.toByteArray());
		JSONObject jObject = new JSONObject(html);
		result = jObject.getString("result");
		if (result.equalsIgnoreCase("0"))
			return "0";
		else {
			JSONArray data = new JSONArray(jObject.getString("data"));
			// Events are built in a local array and published only at the end, so a parse error
			// midway never leaves a partly filled event_arr.
			TalnoNexEvent[] events = new TalnoNexEvent[data.length()];

			for (int i = 0; i < data.length(); i++) {
				JSONObject eventsObj = new JSONObject(data.getString(i));
				TalnoNexEvent ev = new TalnoNexEvent();
				// Each event needs all five keys e, l, r, s and p; a missing key throws and aborts
				// the whole load.
				ev.setEvent(eventsObj.getInt("e"));
				ev.setId(eventsObj.getLong("l"));
				ev.setRecording(eventsObj.getInt("r"));
				ev.setStatus(eventsObj.getInt("s"));
				ev.setTimestamp(eventsObj.getLong("p"));

				events[i] = ev;
			}
			event_arr = events;
			return "1";
		}
	}

	@SuppressWarnings("finally")
	private String loadJSONFromAsset() {
		String json = null;
		try {
			InputStream is = context.getAssets().open("index1.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();			
		}
		finally {
			return json;
		}
        
    }

	private void getUserData() throws JSONException {
		
		String html = "";
		ArrayList<SubGroup> sub_grpArr = new ArrayList<SubGroup>();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(""+confserver);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					6);
			nameValuePairs.add(new BasicNameValuePair("action", "login"));
			nameValuePairs.add(new BasicNameValuePair("username", myPrefs
					.getString("username", "")));
			nameValuePairs.add(new BasicNameValuePair("password", myPrefs
					.getString("password", "")));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("device", "phone"));
			// The previous token is sent with the login so the server can relate the two.
			nameValuePairs.add(new BasicNameValuePair("oldtoken", myPrefs
					.getString("token", "")));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			StringBuffer responseBuffer = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				responseBuffer.append(line);
			}
			rd.close();
			html = responseBuffer.toString();

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		JSONObject jObject = new JSONObject(html);
		result = jObject.getString("result");
		String userid = jObject.getString("user_idx");
		String token = jObject.getString("token");
		// The token is saved before the groups are parsed, so a later parse error still keeps the
		// new token.
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString("token", token);
		prefsEditor.commit();

		JSONArray data = new JSONArray(jObject.getString("data"));
		Group[] groupsArr = new Group[data.length()];
		for (int i = 0; i < data.length(); i++) {
		
			Group groupObj = new Group();
			JSONObject groups = new JSONObject(data.getString(i));
			groupObj.setGrpId(groups.getString("group_idx"));
			groupObj.setGrpName(groups.getString("group_name"));

			JSONArray subgroups = new JSONArray(
					groups.getString("subgroups"));
			SubGroup[] subgroupsArr = new SubGroup[subgroups.length()];
			// The flat list holds a marker per group followed by its subgroups, e.g. group A with
			// two subgroups and B with one gives A-marker, A1, A2, B-marker, B1.
			sub_grpArr.add(getDummySubGroup(groups.getString("group_name")));
			for (int j = 0; j < subgroups.length(); j++) {
				SubGroup subGrpObj = new SubGroup();
				JSONObject subgroupsObj = new JSONObject(subgroups.getString(j));
				subGrpObj.setSubgrpId(subgroupsObj.getString("subgroup_idx"));
				subGrpObj.setSubgrpName(subgroupsObj.getString("subgroup_name"));

				JSONArray cameras = new JSONArray(
						subgroupsObj.getString("cameras"));
				VECamera[] cameraArr = new VECamera[cameras.length()];

			   
				for (int k = 0; k < cameras.length(); k++) {

					JSONObject camerasObj = new JSONObject(cameras.getString(k));
					VECamera cameraCustObj = new VECamera();
					cameraCustObj.setCamId(camerasObj.getString(
							"camera_idx"));
					cameraCustObj.setCamName(camerasObj.getString(
							"camera_name"));
					cameraCustObj.setIsDef(camerasObj.getString(
							"is_default"));
					cameraCustObj.setCamUrl(camerasObj.getString("url"));
					cameraCustObj.setCamStatus(camerasObj.getString("camerastatus"));
					cameraCustObj.setConfServer(camerasObj.getString("confserver"));
					// getDouble throws when aspectRatio is missing or not a number, ending the
					// whole rebuild.
					cameraCustObj.setAspectRatio(camerasObj.getDouble("aspectRatio"));
					
					cameraArr[k] = cameraCustObj;
				}
				
				subGrpObj.setCameras(cameraArr);
				subgroupsArr[j] = subGrpObj;
				sub_grpArr.add(subGrpObj);
			}
			groupObj.setSubgrps(subgroupsArr);
			groupsArr[i] = groupObj;
		}

		// The application is updated only after the whole tree parsed, so a failure keeps the old
		// groups there.
		TalnoNexApplication veApp = (TalnoNexApplication) ((Activity) context)
				.getApplication();
		veApp.setToken(token);
		veApp.setUser_id(userid);
		veApp.setGrpsArr(groupsArr);
		veApp.setSub_grpsArr(sub_grpArr);
	}

	// Placeholder entry that marks the start of a group in the flat subgroup list
	private SubGroup getDummySubGroup(String groupName) {
		
		SubGroup dummy = new SubGroup();
		dummy.setSubgrpName(groupName);
		// The id "%%" sets the marker apart from real subgroups, whose ids come from subgroup_idx.
		dummy.setSubgrpId("%%");
		
		return dummy;
	}

	private class AsyncLoadGetTimelineData extends
			AsyncTask<Void, Void, Void> {

		private SimpleDateFormat sdf;
		private String result, urlstr;

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPreExecute() {
			sdf = new SimpleDateFormat("MMM-dd h:mm a");
			Time time = new Time();
			time.setToNow();
			
			// Built on the UI thread from the current day bounds; a missing token is sent as "0".
			urlstr = confserver+"?action=timeline2&camera_idx=" + camId + "&token="
					+ myPrefs.getString("token", "0") + "&timeline_starttime="
					+ starttime + "&timeline_endtime=" + endtime;

			// These flags let openingTimeline restore the spinner or the no-recording text if the
			// timeline is opened while this runs.
			noEvents = false;
			// Cleared in onPostExecute; while true, openingTimeline shows the spinner.
			timeLineLoadOnProgress = true;
			no_recording.setVisibility(View.GONE);
			if (timeLineOpen) {
				progress.setVisibility(View.VISIBLE);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Failures are only logged, so event_arr keeps whatever it held before this load.
				result = getTimeLineData(urlstr);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Runs only when updateGrp is set, after the timeline request, and any error is
			// dropped.
			if(updateGrp){
				try {
					getUserData();
				} catch (Exception e) {
				}
			}
			return null;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
			Time time = new Time();
			time.setToNow();
			// Cleared after every load, so a re-login happens at most once per setting of the
			// flag.
			updateGrp = false;
			// Removes the offset shift to get back local midnight in milliseconds and shows it as
			// day and short month name.
			timeline_h_text.setText(sdf.format(new Date(starttime * 1000 - time.gmtoff*1000)));
			
			// A null array is passed on too, which leaves the timeline empty.
			mTimelineView.setEvents_arr(event_arr);
			mTimelineView.invalidate();

			timeLineLoadOnProgress = false;
			progress.setVisibility(View.GONE);
			// An empty or null result sets noEvents; the text is shown now only if the timeline is
			// open, otherwise openingTimeline shows it later.
			if (event_arr == null || event_arr.length == 0) {
				noEvents = true;
				if (timeLineOpen) {
					no_recording.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Must be called before the view is created; the "preference" file supplies the username,
	 * password and token used by both requests.
	 */
	public void setContext(Context con) {
		context = con;
		myPrefs = con.getSharedPreferences("preference", Context.MODE_PRIVATE);
	}
	/**
	 * Must be called before the view is created; aspectRatio is unboxed, so a null Double throws a
	 * NullPointerException here.
	 */
	public void initializeCameraState(String stringUrl, String camId, String camName, String camStatus, String confserver,Double aspectRatio, String from){
		this.url = stringUrl;
		this.camId = camId;
		this.camName = camName;
		this.camStatus = camStatus;
		this.confserver = confserver;
		this.from = from;
		this.aspectRatio = aspectRatio;
	}
	/**
	 * Needs the views and the camera state in place. The side icons are hidden when opened from
	 * the login page; otherwise matView shows, and gallView shows on tablets or on phones in
	 * landscape.
	 */
	public void setCameraLoading(){
		if(from.equalsIgnoreCase("Login Page")){
			gallView.setVisibility(View.GONE);
			matView.setVisibility(View.GONE);
		}else{
			matView.setVisibility(View.VISIBLE);
			if(isTablet){
				gallView.setVisibility(View.VISIBLE);
			}else{
				if(landScape){
					gallView.setVisibility(View.VISIBLE);
				}
			}
		}
		// Any status other than "camon" or "camoff" shows the camera-down image; for both off
		// states the video is hidden and the player released.
		if(camStatus.equalsIgnoreCase("camon")){
			imageview.setVisibility(View.GONE);
		}else{
			if(camStatus.equalsIgnoreCase("camoff")){
				imageview.setBackgroundResource(R.drawable.camera_off);
			}else{
				imageview.setBackgroundResource(R.drawable.camera_down);
			}
			imageview.setVisibility(View.VISIBLE);
			mVideoView.setVisibility(View.GONE);
			progress_video.setVisibility(View.GONE);
			releasePlayer();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(!isTablet){//Mobile phone
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				// Phone landscape: 20dp side margins, video filling the frame above a 40dp bottom
				// margin, placeholder fixed at 516 by 290 dp.
				RelativeLayout.LayoutParams view_frameParams = ((RelativeLayout.LayoutParams) view_frame.getLayoutParams());
				view_frameParams.setMargins(
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								20, getResources().getDisplayMetrics()),
						0,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								20, getResources().getDisplayMetrics()),
				                          0);
			    view_frame.setLayoutParams(view_frameParams);
			    
			    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
						.getLayoutParams();
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				layoutParams.setMargins(0, 0, 0,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								40, getResources().getDisplayMetrics()));
				mVideoView.setLayoutParams(layoutParams);
				
				
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
				imageParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,290,
						getResources().getDisplayMetrics());
			    imageParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,516,
							getResources().getDisplayMetrics());
				imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				imageview.setLayoutParams(imageParams);
				
				// gallView returns in landscape unless opened from the login page, matching
				// setCameraLoading.
				if(!from.equalsIgnoreCase("Login Page")){
					gallView.setVisibility(View.VISIBLE);
				}
				landScape = true;

			} else {
				// Phone portrait hides gallView and goes back to 3dp margins and a 16:9 image at
				// screen width.
				gallView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams view_frameParams = ((RelativeLayout.LayoutParams) view_frame.getLayoutParams());
			    view_frameParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									3, getResources().getDisplayMetrics()),
							0,
							(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
											3, getResources().getDisplayMetrics()),
							                          0);
			    view_frame.setLayoutParams(view_frameParams);		
			
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
						.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				mVideoView.setLayoutParams(layoutParams);
				
				Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
				imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				imageParams.height = (int) (size.x*0.5625);
				imageParams.width = size.x;
				imageview.setLayoutParams(imageParams);
				imageview.invalidate();
				landScape = false;
			}
		}else{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Tablet landscape is the same as on phones except the placeholder is 890 by 500
				// dp.
				RelativeLayout.LayoutParams view_frameParams = ((RelativeLayout.LayoutParams) view_frame.getLayoutParams());
				view_frameParams.setMargins(
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								20, getResources().getDisplayMetrics()),
						0,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								20, getResources().getDisplayMetrics()),
				                          0);
			    view_frame.setLayoutParams(view_frameParams);
			    
			    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
						.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				layoutParams.setMargins(0, 0, 0,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								40, getResources().getDisplayMetrics()));
				mVideoView.setLayoutParams(layoutParams);			
				
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
				imageParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,500,
						getResources().getDisplayMetrics());
			    imageParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,890,
							getResources().getDisplayMetrics());
				imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				imageview.setLayoutParams(imageParams);
				landScape = true;

			} else {
				RelativeLayout.LayoutParams view_frameParams = ((RelativeLayout.LayoutParams) view_frame.getLayoutParams());
				view_frameParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								3, getResources().getDisplayMetrics()),
						0,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
										3, getResources().getDisplayMetrics()),
						                          0);
			    view_frame.setLayoutParams(view_frameParams);	
			    
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView
						.getLayoutParams();
				// Tablet portrait only re-centres the video and keeps its current size.
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				mVideoView.setLayoutParams(layoutParams);
				
				Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageview.getLayoutParams();
				imageParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				imageParams.height = (int) (size.x*0.5625);
				imageParams.width = size.x;
				imageview.setLayoutParams(imageParams);
				landScape = false;
			}
		}
		// Reapplies the camera's ratio after every relayout so the video keeps its shape.
		mVideoView.setVideoWidthHeightRatio((float) aspectRatio);		
	}
	/**
	 * Called when the timeline is opened; it shows the state the last load recorded, since
	 * onPostExecute shows those views only while the timeline is open.
	 */
	public void openingTimeline() {
		
		if (noEvents) {
			no_recording.setVisibility(View.VISIBLE);
		}
		if (timeLineLoadOnProgress) {
			progress.setVisibility(View.VISIBLE);
		}
		timeLineOpen = true;
	}

	/**
	 * Hides both views; the flags stay as they are so openingTimeline can bring them back.
	 */
	public void closingTimeline() {
		
		no_recording.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		timeLineOpen = false;
	}
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
		// Releasing sets player to null, so the next onResume builds a fresh player.
		releasePlayer();
	}
	@Override
	public void onResume() {
		// onResume builds and prepares a player even when the camera is off.
		if(player==null){
			preparePlayer();
		}
		if(camStatus.equalsIgnoreCase("camon")){
			// The spinner stays until onStateChanged reports the ready state.
			progress_video.setVisibility(View.VISIBLE);
			mVideoView.setVisibility(View.VISIBLE);
		}else{
			progress_video.setVisibility(View.GONE);
		}
		paused = false;
		super.onResume();
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface may appear before or after the player exists; preparePlayer sets it too, so
		// whichever comes second connects them.
		if (player != null) {
			player.setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Do nothing.
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			// Detaches the player before the surface goes away, since the call blocks until it is
			// cleared.
			player.blockingClearSurface();
		}
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
		// Buffering shows the video spinner, ready hides it; other states leave it as it is.
		case DemoPlayer.STATE_BUFFERING:
			progress_video.setVisibility(View.VISIBLE);			
			break;

		case DemoPlayer.STATE_READY:
			progress_video.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onError(Exception e) {
	}

	@Override
	public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
		// The size the stream reports is ignored and the configured ratio kept.
		mVideoView.setVideoWidthHeightRatio((float) aspectRatio);
	}

	private void preparePlayer() {
		// Builds the player only when there is none, then prepares it, attaches the current
		// surface and starts playback once ready.
		if (player == null) {			
			player = new DemoPlayer(getRendererBuilder());
			player.addListener(this);
		}
		player.prepare();
		player.setSurface(mVideoView.getHolder().getSurface());
		player.setPlayWhenReady(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private HlsRendererBuilder getRendererBuilder() {
		String userAgent = DemoUtil.getUserAgent(getString(R.string.version));
		// The stream comes from the url given to initializeCameraState.
		return new HlsRendererBuilder(userAgent,url,"applemasterplaylist");
	}
	/**
	 * Shows or hides the live-view indicator; both need the views to exist.
	 */
	public void showLiveViewAvailable(){
		liveViewAvailable.setVisibility(View.VISIBLE);
	}
	
	public void hideLiveViewAvailable(){
		liveViewAvailable.setVisibility(View.GONE);
	}
}
