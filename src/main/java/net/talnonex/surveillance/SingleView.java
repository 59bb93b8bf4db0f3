/*
 * Shows a single camera's screen. It hosts a SingleViewFragment, asks the configuration server
 * which action buttons the camera has, and builds a settings menu and a left drawer of action
 * buttons from the answer. Every server request goes through AsyncGetSingleViewDetails: it runs
 * the request off the UI thread, which fills shared fields (buttonsArr, camStatus, the audio and
 * video flags, setdef_url, noError, errorMsg), then on the UI thread it rebuilds settings_list and
 * the drawer and refreshes the fragment. Settings choices and drawer taps send further requests
 * through the same task. Starting live video also waits for a server-given delay before the
 * fragment resumes.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.talnonex.surveillance.adapters.PreferencesAdapter;
import net.talnonex.surveillance.data.Group;
import net.talnonex.surveillance.data.SingleViewButton;
import net.talnonex.surveillance.data.SingleViewFragment;
import net.talnonex.surveillance.data.SubGroup;
import net.talnonex.surveillance.data.VECamera;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleView extends Activity {  
	private ProgressDialog progressDialog;
	/**
	 * camStatus and setdef_url are filled only by a successful response. The settings and drawer
	 * builders read them, so both stay null until the first request succeeds.
	 */
	private String confserver,camId,camStatus,errorMsg,result,setdef_url,url;
	/**
	 * videoOn and audioOn say whether the stream is running now, and they pick whether a menu row
	 * reads "off" or "on". videoAv and audioAv say whether that row is shown at all.
	 */
	private boolean videoOn=true,audioOn=true,videoAv=false,audioAv=false,updateGroups=false;
	private SharedPreferences myPrefs;
	private ArrayList<String> settings_list,prefs_list;
	/**
	 * initSettingsCount counts the settings rows added before the fixed tail (default view,
	 * logout, about); manageSettingsDialogClick uses it to find those tail rows. totalLiveButton
	 * is the number of drawer buttons, and it is zero whenever the camera status is not "camon".
	 */
	private int initSettingsCount=0,totalLiveButton=0;
	private SingleViewButton[] buttonsArr;
	/**
	 * navDrawerNotSet makes the drawer's offset be set only after the first response, and never
	 * again, even if the button count changes later.
	 */
	private boolean noError=true,videoTurningOn=false,navDrawerNotSet=true,isTablet=false,noNetwork=false;
	private DrawerLayout mDrawerLayout;	
	private ImageView b1,b2,b3,b4,b5,b6,b7,b8,b9,b10,b11;
	private RelativeLayout mDrawerLeft;
	private HorizontalScrollView layout_timeline;
	private SingleViewFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restores no fragments: a new SingleViewFragment is made below, and the date picker's
		// fragment can't be made by the platform.
		super.onCreate(null);
		setContentView(R.layout.singleview);
		// Large and extra-large screens both count as tablets, and tablets use the wider drawer
		// offsets.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)  { 
			isTablet=true;
		}
		myPrefs = getSharedPreferences("preference", MODE_PRIVATE);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);	
		mDrawerLeft = (RelativeLayout)findViewById(R.id.left_drawer);
		b1=(ImageView)findViewById(R.id.but1);
		b2=(ImageView)findViewById(R.id.but2);
		b3=(ImageView)findViewById(R.id.but3);
		b4=(ImageView)findViewById(R.id.but4);
		b5=(ImageView)findViewById(R.id.but5);
		b6=(ImageView)findViewById(R.id.but6);
		b7=(ImageView)findViewById(R.id.but7);
		b8=(ImageView)findViewById(R.id.but8);
		b9=(ImageView)findViewById(R.id.but9);
		b10=(ImageView)findViewById(R.id.but10);
		b11=(ImageView)findViewById(R.id.but11);
		url=getIntent().getStringExtra("url");
		camId=getIntent().getStringExtra("camid");
		confserver=getIntent().getStringExtra("confserver");		
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);	
		settings_list=new ArrayList<String>();
		prefs_list=new ArrayList<String>();
		// The string array is read from resources on every pass. This only copies the
		// default-screen choices that showPrefsDialog offers.
		for(int i=0;i<getResources().getStringArray(R.array.prefs_array).length;i++){
			prefs_list.add(getResources().getStringArray(R.array.prefs_array)[i]);
		}
		// The fragment is given its starting camera state from the intent before any server data
		// arrives. onPostExecute gives it the state again with the status the server returns.
		addFragment();
		progressDialog = new ProgressDialog(SingleView.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(isOnline(this)){
			// The first request asks for the camera's live buttons. The task's constructor swaps
			// the token for the stored one again, so its value here does not matter.
			String urlstr_t=confserver+"?action="+"livebuttons"+"&camera_idx="+camId+"&token="+myPrefs.getString("token", "0");
			noNetwork=false;
			new AsyncGetSingleViewDetails(urlstr_t).execute();
		} else {
			noNetwork=true;
			noNetwork(this);
		}
	}
	protected void onResume() {
		super.onResume();
		// Shows the no-network dialog again on resume if the connection has dropped since onCreate
		// and no dialog was shown there.
		if(!isOnline(this)&&!noNetwork){
			noNetwork(this);	
			noNetwork=false;
		}
	};

	/**
	 * Shifts the drawer left by a fixed dp amount chosen by the button count, scaled to pixels.
	 * With no buttons the drawer is also closed and locked. Counts above five match no case and
	 * leave the position as it is.
	 */
	private void setNavigationDrawerMargin() {
		switch(totalLiveButton){
		case 0:
			mDrawerLayout.closeDrawer(mDrawerLeft);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerLeft);
			mDrawerLeft.setX(-scaleForDensity(750));
			break;
		case 1:
			mDrawerLeft.setX(-scaleForDensity(265));
			break;
		case 2:
			mDrawerLeft.setX(-scaleForDensity(255));
			break;
		case 3:
			mDrawerLeft.setX(-scaleForDensity(255));
			break;
		case 4:
			mDrawerLeft.setX(-scaleForDensity(225));
			break;
		case 5:
			mDrawerLeft.setX(-scaleForDensity(227));
			break;
		}
		navDrawerNotSet=false;
	}
	/**
	 * Tablet version of the drawer offsets, using larger amounts for the same counts.
	 */
	private void setNavigationDrawerMarginTablet() {
		switch(totalLiveButton){
		case 0:
			mDrawerLayout.closeDrawer(mDrawerLeft);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerLeft);
			mDrawerLeft.setX(-scaleForDensity(1200));
			break;
		case 1:
			mDrawerLeft.setX(-scaleForDensity(445));
			break;
		case 2:
			mDrawerLeft.setX(-scaleForDensity(435));
			break;
		case 3:
			mDrawerLeft.setX(-scaleForDensity(425));
			break;
		case 4:
			mDrawerLeft.setX(-scaleForDensity(380));
			break;
		case 5:
			mDrawerLeft.setX(-scaleForDensity(370));
			break;
		}
		navDrawerNotSet=false;
	}

	/**
	 * Replaces whatever is in content_frame with a new fragment. The commit is asynchronous, so
	 * initializeCameraState runs on the fragment before it is attached. If the intent has no
	 * aspect ratio, 1.777778 (16:9) is used.
	 */
	private void addFragment() {
		fragment = new SingleViewFragment();
		fragment.setContext(this);
		Bundle args = new Bundle();
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();  
		fragment.initializeCameraState(url,camId, getIntent().getStringExtra("camName"), getIntent().getStringExtra("camStatus"), confserver, getIntent().getDoubleExtra("aspectRatio", 1.777778),getIntent().getStringExtra("from"));
	}
	/**
	 * Slides the timeline panel and its header up, swaps the show button for the hide button, and
	 * only tells the fragment once the animation has finished.
	 */
	public void showTimeLine(View v){
		layout_timeline=(HorizontalScrollView)fragment.getView().findViewById(R.id.timeline);
		layout_timeline.setBackgroundColor(getResources().getColor(R.color.timeline_bg_transparent));
		Animation bottom_up = AnimationUtils.loadAnimation(this,R.anim.bottom_up);
		layout_timeline.setAnimation(bottom_up);
		layout_timeline.setVisibility(View.VISIBLE);
		fragment.getView().findViewById(R.id.hidetimelinebut).setAnimation(bottom_up);
		fragment.getView().findViewById(R.id.timeline_header).setAnimation(bottom_up);
		fragment.getView().findViewById(R.id.hidetimelinebut).setVisibility(View.VISIBLE);
		fragment.getView().findViewById(R.id.timeline_header).setVisibility(View.VISIBLE);
		fragment.getView().findViewById(R.id.showtimelinebut).setVisibility(View.GONE);
		bottom_up.setAnimationListener(new Animation.AnimationListener(){
		    public void onAnimationEnd(Animation animation)
		    {   
		    	fragment.openingTimeline();
		    }
		    public void onAnimationRepeat(Animation arg0) {}
		    public void onAnimationStart(Animation arg0) {}
		});
	}
	/**
	 * Reverses showTimeLine straight away. The fragment is told at once, without waiting for the
	 * animation.
	 */
	public void hideTimeLine(View v){
		layout_timeline=(HorizontalScrollView)fragment.getView().findViewById(R.id.timeline);
		layout_timeline.setBackgroundColor(getResources().getColor(R.color.timeline_bg));
		Animation top_bottom =AnimationUtils.loadAnimation(this,R.anim.top_bottom);
		layout_timeline.setAnimation(top_bottom);
		layout_timeline.setVisibility(View.GONE);
		fragment.getView().findViewById(R.id.hidetimelinebut).setAnimation(top_bottom);
		fragment.getView().findViewById(R.id.timeline_header).setAnimation(top_bottom);
		fragment.getView().findViewById(R.id.hidetimelinebut).setVisibility(View.GONE);
		fragment.getView().findViewById(R.id.timeline_header).setVisibility(View.GONE);
		fragment.getView().findViewById(R.id.showtimelinebut).setVisibility(View.VISIBLE);
		fragment.closingTimeline();
	}		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * "Connecting" counts as online, so a request may still fail after this returns true.
	 */
	private boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	private void noNetwork(Context context) {
		AlertDialog.Builder noNet = new AlertDialog.Builder(context);
		noNet.setMessage(getString(R.string.no_network));
		noNet.setPositiveButton(getString(R.string.ok), new  DialogInterface.OnClickListener() {		            	
			public void onClick(DialogInterface dialog, int id) {		            		
			}
		});
		AlertDialog dialog=noNet.create();
		dialog.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	/**
	 * Runs on the background thread. It reads the whole response one byte at a time into a growing
	 * buffer, decodes it with the platform's default charset and parses it as JSON. A missing key
	 * or bad JSON throws, and doInBackground turns that into an error.
	 */
	private void getSingleViewDetails(String urlstr) throws Exception{
		URL updateURL = new URL(urlstr);
		URLConnection conn = updateURL.openConnection();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(100);
		int current = 0;
		while((current = bis.read()) != -1){
			baf.append((byte)current);
		}
		String html = new String(baf.toByteArray());
		JSONObject jObject = new JSONObject(html);
		result	=  jObject.getString("result");  
		// Any result other than "1" or "0" changes neither noError nor errorMsg, so the values
		// from the previous request remain.
		if(result.equalsIgnoreCase("1")){
			noError=true;
			camStatus=jObject.getString("camerastatus");
			setdef_url=jObject.getString("setdefault_url");
			// "data" is a JSON array stored as a string, so it is parsed a second time. Every
			// entry goes into buttonsArr, including live_view and audio, and those two also set
			// the video and audio flags.
			JSONArray data = new JSONArray(jObject.getString("data"));
			buttonsArr=new SingleViewButton[data.length()];
			for(int i=0; i < data.length(); i++){
				JSONObject svbuttonObj = new JSONObject(data.getString(i));
				SingleViewButton svBut=new SingleViewButton();
				svBut.setAction_name(svbuttonObj.getString("action_name"));
				svBut.setAction_url(svbuttonObj.getString("action_url"));
				svBut.setAvailable(svbuttonObj.getString("available"));
				svBut.setStatus(svbuttonObj.getString("status"));
				buttonsArr[i]=svBut;
				if(svbuttonObj.getString("action_name").equalsIgnoreCase("live_view")){
					if(svbuttonObj.getString("status").equalsIgnoreCase("1"))
						videoOn=true;
					else
						videoOn=false;
					if(svbuttonObj.getString("available").equalsIgnoreCase("1"))
						videoAv=true;
					else
						videoAv=false;
				} else if(svbuttonObj.getString("action_name").equalsIgnoreCase("audio")){
					if(svbuttonObj.getString("status").equalsIgnoreCase("1"))
						audioOn=true;
					else
						audioOn=false;
					// Audio can only be offered while the camera is "camon", even if the server
					// marks it available.
					if(svbuttonObj.getString("available").equalsIgnoreCase("1")&&camStatus.equalsIgnoreCase("camon"))
						audioAv=true;
					else
						audioAv=false;
				}
			}
		} else if(result.equalsIgnoreCase("0")){
			noError=false;
			errorMsg=jObject.getString("error");
			if(errorMsg==null||errorMsg.length()<1)
				errorMsg="Invalid Response. Try Again.";
		}
	}
	/**
	 * Rebuilds the menu in a fixed order: camera list (skipped for single-camera accounts), the
	 * audio toggle, the video toggle, set-as-default, then default view (also skipped for
	 * single-camera accounts), logout and about. Example: an account with several cameras, audio
	 * and video both available, and a set-default URL gives seven rows with initSettingsCount 4.
	 */
	private void initSettingsList() {
		settings_list.clear();
		initSettingsCount=0;
		if(!myPrefs.getBoolean("total_one_cam", false)){
			settings_list.add(getString(R.string.camera_list));
			initSettingsCount++;
		}
		if(audioAv){
			if(audioOn)
				settings_list.add(getString(R.string.turn_audio)+" "+getString(R.string.off));
			else
				settings_list.add(getString(R.string.turn_audio)+" "+getString(R.string.on));
			initSettingsCount++;
		}
		if(videoAv) {
			if(videoOn)
				settings_list.add(getString(R.string.turn_video)+" "+getString(R.string.off));
			else
				settings_list.add(getString(R.string.turn_video)+" "+getString(R.string.on));
			initSettingsCount++;
		}
		// The server sends the literal text "NULL" when setting this camera as default is not
		// offered.
		if(!setdef_url.equalsIgnoreCase("NULL")){
			settings_list.add(getString(R.string.set_as_default));
			initSettingsCount++;
		}
		if(!myPrefs.getBoolean("total_one_cam", false))
			settings_list.add(getString(R.string.default_view));
		settings_list.add(getString(R.string.logout));
		settings_list.add(getString(R.string.about));
	}
	/**
	 * A button counts for the drawer if it is available and is neither live_view nor audio. The
	 * second pass gives those buttons slot numbers 1, 2, … in their server order and fills the
	 * matching ImageView for each.
	 */
	private void initNavigationDrawer(){
		int j=0;
		for(int i=0;i<buttonsArr.length;i++){
			if(buttonsArr[i].getAvailable().equalsIgnoreCase("1")&&!buttonsArr[i].getAction_name().equalsIgnoreCase("live_view")&&!buttonsArr[i].getAction_name().equalsIgnoreCase("audio"))
				j++;
		}
		// When the camera is not "camon", the count becomes zero and the fragment hides its
		// live-view marker, but the second loop still asks getNavDrawerButton for slots.
		if(camStatus.equalsIgnoreCase("camon"))
			totalLiveButton=j;
		else
			totalLiveButton=0;
		if(totalLiveButton>0)
			fragment.showLiveViewAvailable();
		else
			fragment.hideLiveViewAvailable();
		j=0;
		for(int i=0;i<buttonsArr.length;i++){
			if(buttonsArr[i].getAvailable().equalsIgnoreCase("1")&&!buttonsArr[i].getAction_name().equalsIgnoreCase("live_view")&&!buttonsArr[i].getAction_name().equalsIgnoreCase("audio")){
				j++;
				setNavDrawerButton(j,buttonsArr[i].getAction_name(),buttonsArr[i].getStatus(),buttonsArr[i].getAction_url());
			}
		}	
	}
	/**
	 * Stores the action URL as the view's tag for liveButtonsClicked to read later. Status "1"
	 * picks the "on" icon.
	 */
	private void setNavDrawerButton(int i, String name, String status,String act_url) {
		ImageView cb=getNavDrawerButton(i);		
		boolean state;
		if(status.equalsIgnoreCase("1"))
			state=true;
		else
			state=false;
		cb.setTag(act_url);
		cb.setVisibility(View.VISIBLE);
		cb.setImageResource(getNavDrawerResId(name,state));		
	}
	/**
	 * Matching is case-insensitive. audioclip and custom2 use the same icon in both states. An
	 * unknown name gives resource id 0.
	 */
	private int getNavDrawerResId(String name, boolean status) {
		if(status){
			if(name.equalsIgnoreCase("light"))
				return R.drawable.light_on_white;
			else if(name.equalsIgnoreCase("audioclip"))
				return R.drawable.audioclip_white;
			else if(name.equalsIgnoreCase("outputport"))
				return R.drawable.outputport_on_white;
			else if(name.equalsIgnoreCase("recording"))
				return R.drawable.record_on_white;
			else if(name.equalsIgnoreCase("custom1"))
				return R.drawable.custom1_on_white;
			else if(name.equalsIgnoreCase("custom2"))
				return R.drawable.custom2_white;
			else
				return 0;
		} else {
			if(name.equalsIgnoreCase("light"))
				return R.drawable.light_off_white;
			else if(name.equalsIgnoreCase("audioclip"))
				return R.drawable.audioclip_white;
			else if(name.equalsIgnoreCase("outputport"))
				return R.drawable.outputport_off_white;
			else if(name.equalsIgnoreCase("recording"))
				return R.drawable.record_off_white;
			else if(name.equalsIgnoreCase("custom1"))
				return R.drawable.custom1_off_white;
			else if(name.equalsIgnoreCase("custom2"))
				return R.drawable.custom2_white;
			else
				return 0;
		}
	}
	// Cases fall through to the next layout when the index is not matched.
	private ImageView getNavDrawerButton(int i) {
		// Chooses which of the eleven ImageViews holds slot i, according to how many buttons there
		// are. Example: with three buttons, slots 1, 2 and 3 are b3, b1 and b2. With four, they
		// are b5, b9, b8 and b4.
		switch(totalLiveButton){
		case 1:
			switch(i){
			case 1:
				return b1;
			}
		case 2:
			switch(i){
			case 1:
				return b9;
			case 2:
				return b8;
			}
		case 3:
			switch(i){
			case 1:
				return b3;
			case 2:
				return b1;
			case 3:
				return b2;
			}
		case 4:
			switch(i){
			case 1:
				return b5;
			case 2:
				return b9;
			case 3:
				return b8;
			case 4:
				return b4;
			}
		case 5:
			switch(i){
			case 1:
				return b11;
			case 2:
				return b3;
			case 3:
				return b1;
			case 4:
				return b2;
			case 5:
				return b10;
			}
			break;
		}
		return null;
	}
	/**
	 * Opens the settings list as a dialog in the top-right corner, 45dp below the top, with the
	 * screen behind dimmed by 0.75. A tap closes the dialog before the choice is handled.
	 */
	public void SettingsClicked(View v){
		final Dialog dialog = new Dialog(SingleView.this, android.R.style.Theme_Translucent_NoTitleBar);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.TOP | Gravity.RIGHT);	
		window.getAttributes().y = scaleForDensity(45);
		window.getAttributes().dimAmount = 0.75f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);	
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 


		dialog.setTitle(null);

		dialog.setContentView(R.layout.singleview_settings);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);  
		ListView lv = (ListView) dialog.findViewById(R.id.slv);
		final ArrayAdapter adapter = new ArrayAdapter(SingleView.this, android.R.layout.simple_list_item_1, settings_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				dialog.cancel();	
				manageSettingsDialogClick(position);
			}
		});
		dialog.show();
	}
	/**
	 * The fixed rows are found by position and the rest by their label. With several cameras,
	 * camera list is row 0 and default view, logout and about follow initSettingsCount. Example:
	 * count 4 gives rows 4, 5 and 6. With one camera, camera list and default view are -1 so they
	 * never match, logout is initSettingsCount and about comes just after it.
	 */
	private void manageSettingsDialogClick(int position) {
		int cameraList=-1,defaultView=-1,about=initSettingsCount+1,logOut=initSettingsCount;
		if(!myPrefs.getBoolean("total_one_cam", false)){
			cameraList=0;
			defaultView=initSettingsCount;
			logOut=initSettingsCount+1;
			about=initSettingsCount+2;
		} 
		// Sets a flag in the preferences and finishes the activity. The screen returned to can
		// then read the flag to show its camera list.
		if(position==cameraList&&!myPrefs.getBoolean("total_one_cam", false)){			
			SharedPreferences.Editor prefsEditor=myPrefs.edit();
			prefsEditor.putBoolean("show_camList", true);
			prefsEditor.commit();
			SingleView.this.finish();
		} else if(position==defaultView){				
			showPrefsDialog();	
		} else if(position==about){							
			Intent in=new Intent().setClass(SingleView.this, About.class);
			startActivity(in);
		} else if(position==logOut){
			showLogOutDialog(this);
		} else if(settings_list.get(position).contains("Default")){
			new AsyncGetSingleViewDetails(setdef_url).execute();
		} else if(settings_list.get(position).contains("Video")){				
			String urlstr_t;
			// videoTurningOn records that a start was asked for. onPostExecute uses it to begin
			// the delayed resume.
			if(videoOn){
				urlstr_t=confserver+"?action="+"live_view_stop"+"&camera_idx="+camId+"&token="+myPrefs.getString("token", "0");
				videoTurningOn=false;
			} else{
				urlstr_t=confserver+"?action="+"live_view_start"+"&camera_idx="+camId+"&token="+myPrefs.getString("token", "0");
				videoTurningOn=true;
			}
			new AsyncGetSingleViewDetails(urlstr_t).execute();
		} else {
			String urlstr_t;
			if(audioOn){
				urlstr_t=confserver+"?action="+"audio_stop"+"&camera_idx="+camId+"&token="+myPrefs.getString("token", "0");
			} else{
				urlstr_t=confserver+"?action="+"audio_start"+"&camera_idx="+camId+"&token="+myPrefs.getString("token", "0");
			}
			new AsyncGetSingleViewDetails(urlstr_t).execute();
		}
	}
	/**
	 * Tapping a row stores its label as "def_screen" and refreshes the list so the rows are
	 * redrawn. The dialog stays open until it is cancelled.
	 */
	private void showPrefsDialog() {
		final Dialog dialog = new Dialog(SingleView.this, android.R.style.Theme_Translucent_NoTitleBar);
		Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		dialog.setContentView(R.layout.preferences);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		ListView lv = (ListView) dialog.findViewById(R.id.prefs);
		final PreferencesAdapter adapter = new PreferencesAdapter(SingleView.this, R.layout.prefs_rowitem, prefs_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				SharedPreferences.Editor prefsEditor=myPrefs.edit();
				prefsEditor.putString("def_screen", prefs_list.get(arg2));
				prefsEditor.commit();
				adapter.notifyDataSetChanged();
			}
		});

		dialog.show();
	}
	/**
	 * The tag is the action_url that setNavDrawerButton stored, and the task sends it with the
	 * current token.
	 */
	public void liveButtonsClicked(View v){
		new AsyncGetSingleViewDetails(v.getTag().toString()).execute();
	}	
	/**
	 * Runs one server request, then refreshes the menu, the drawer and the fragment from the
	 * shared fields. One instance serves the first load, toggles, set-default and drawer actions.
	 */
	private class AsyncGetSingleViewDetails extends AsyncTask<Void, Void, Void>{
		private String urlstr;
		public AsyncGetSingleViewDetails(String urlstr_t){
			urlstr=urlstr_t;
			// Drops everything from "&token" onward and adds the stored token, so server-given
			// URLs always carry the current one. Example: "x?action=a&token=old" becomes
			// "x?action=a&token=" plus the stored token. A URL with no "&token" is kept whole and
			// the token is added.
			String[] temp=urlstr.split("\\&token");
			urlstr=temp[0]+"&token="+myPrefs.getString("token", "0");
		}
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			// The spinner can be closed with the back button but not by tapping outside it.
			progressDialog=ProgressDialog.show(SingleView.this, null,getString(R.string.please_wait), true,true);
			progressDialog.setCanceledOnTouchOutside(false);			
		}	
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getSingleViewDetails(urlstr);
			} catch (Exception e) {e.printStackTrace();
				noError=false;
				errorMsg="Invalid Response. Try Again.";
			}
			// Logs in again to refresh the token and the group list only when updateGroups is set.
			// Errors there are only printed.
			if(updateGroups){
				try {
					getUserData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);
			// If no request has succeeded yet, setdef_url or buttonsArr is still null and these
			// calls throw. The exception is dropped, and the menu and drawer stay as they were.
			try{initSettingsList();
			initNavigationDrawer();} catch(Exception e){}
			if(navDrawerNotSet){
				if(isTablet)
					setNavigationDrawerMarginTablet();
				else
					setNavigationDrawerMargin();
			}
			if(noError){
				// The camera status from the server replaces the one in the intent, and the
				// fragment is told to show its loading state.
				fragment.initializeCameraState(url,camId, getIntent().getStringExtra("camName"), camStatus, confserver, getIntent().getDoubleExtra("aspectRatio", 1.77778),getIntent().getStringExtra("from"));
				fragment.setCameraLoading();
			} else {
				AlertDialog.Builder noNet = new AlertDialog.Builder(SingleView.this);
				noNet.setMessage("Error: "+errorMsg);
				noNet.setPositiveButton("OK", new  DialogInterface.OnClickListener() {		            	
					public void onClick(DialogInterface dialog, int id) {		            		
					}
				});
				noNet.show();
			}
			progressDialog.dismiss();
			// Only a successful start request on a camera that is "camon" goes on to the delay
			// step. The flag is cleared first so that step runs only once.
			if(videoTurningOn&&camStatus.equalsIgnoreCase("camon")){
				videoTurningOn=false;
				new AsyncGetDelay().execute();
			}
			updateGroups=false;
		}
	}		
	/**
	 * Asks the server how long to wait after live video starts, keeps a spinner up for that time,
	 * then resumes the fragment.
	 */
	private class AsyncGetDelay extends AsyncTask<Void, Void, Integer>{

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			progressDialog=ProgressDialog.show(SingleView.this, null,getString(R.string.please_wait), true,true);
			progressDialog.setCanceledOnTouchOutside(false);			
		}	
		@Override
		protected Integer doInBackground(Void... arg0) {
			int delayTime=0;
			try {
				delayTime=getDelay();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed request or a result other than "1" gives 0, so the fragment resumes
			// straight away.
			return delayTime;
		}

		@Override
		protected void onPostExecute(Integer result) {			
			super.onPostExecute(result);
			// The wait is in seconds. Example: a waittime of 5 posts the resume 5000 ms later on
			// the UI thread's handler.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					fragment.onResume();
					progressDialog.dismiss();
				}
			}, result*1000);
		}
	}
	private class SettingsArrayAdapter extends ArrayAdapter<String>{    
		public SettingsArrayAdapter(Context context, int resource) {
			super(context, resource);
		}
		@Override
		public int getCount() {
			return settings_list.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}    	    	
	}
	/**
	 * Logs in again with the stored username, password and old token, saves the new token, and
	 * rebuilds the group tree for the application object. A network error leaves html empty, so
	 * the JSONObject constructor throws JSONException to the caller.
	 */
	private void getUserData() throws JSONException{
		ArrayList<SubGroup> sub_grpArr=new ArrayList<SubGroup>();
		HttpClient httpclient = new DefaultHttpClient();		
		HttpPost httppost = new HttpPost(""+confserver);	
		String html="";
		try {			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("action","login"));
			nameValuePairs.add(new BasicNameValuePair("username",myPrefs.getString("username", "")));
			nameValuePairs.add(new BasicNameValuePair("password", myPrefs.getString("password", "")));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("device", "phone"));
			nameValuePairs.add(new BasicNameValuePair("oldtoken", myPrefs.getString("token", "")));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			String line = "";
			StringBuffer responseBuffer = new StringBuffer();
			while ((line = rd.readLine()) != null) {
				responseBuffer.append(line);
			} 
			rd.close();
			html=responseBuffer.toString();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		JSONObject jObject = new JSONObject(html);
		result	=  jObject.getString("result");
		String userid	= jObject.getString("user_idx");
		String token	= jObject.getString("token");
		SharedPreferences.Editor prefsEditor=myPrefs.edit();
		prefsEditor.putString("token", token);	
		prefsEditor.commit();
		JSONArray data = new JSONArray(jObject.getString("data"));
		Group[] groupsArr = new Group[data.length()];
		for(int i=0; i < data.length(); i++){
			Group groupObj=new Group();
			JSONObject groups = new JSONObject(data.getString(i));
			groupObj.setGrpId(groups.getString("group_idx"));
			groupObj.setGrpName(groups.getString("group_name"));
			JSONArray subgroups = new JSONArray(groups.getString("subgroups"));
			SubGroup[] subgroupsArr = new SubGroup[subgroups.length()];
			// The flat subgroup list puts a placeholder for each group before its real subgroups.
			// Example: group A with subgroups s1 and s2 adds [A placeholder, s1, s2].
			sub_grpArr.add(getDummySubGroup(groups.getString("group_name")));
			for(int j=0; j < subgroups.length(); j++){
				SubGroup subGrpObj=new SubGroup();
				JSONObject subgroupsObj = new JSONObject(subgroups.getString(j));
				subGrpObj.setSubgrpId(subgroupsObj.getString("subgroup_idx"));
				subGrpObj.setSubgrpName(subgroupsObj.getString("subgroup_name"));
				JSONArray cameras = new JSONArray(subgroupsObj.getString("cameras"));
				VECamera[] cameraArr = new VECamera[cameras.length()];
				for(int k=0; k < cameras.length(); k++){
					JSONObject camerasObj = new JSONObject(cameras.getString(k));
					VECamera cameraCustObj=new VECamera();
					cameraCustObj.setCamId(camerasObj.getString("camera_idx"));
					cameraCustObj.setCamName(camerasObj.getString("camera_name"));
					cameraCustObj.setIsDef(camerasObj.getString("is_default"));
					cameraCustObj.setCamUrl(camerasObj.getString("url"));
					cameraCustObj.setCamStatus(camerasObj.getString("camerastatus"));
					cameraCustObj.setConfServer(camerasObj.getString("confserver"));
					cameraCustObj.setAspectRatio(camerasObj.getDouble("aspectRatio"));
					cameraArr[k]=cameraCustObj;
				}
				subGrpObj.setCameras(cameraArr);
				subgroupsArr[j]=subGrpObj;
				sub_grpArr.add(subGrpObj);
			}
			groupObj.setSubgrps(subgroupsArr);
			groupsArr[i]=groupObj;
		}		
		TalnoNexApplication veApp=(TalnoNexApplication)getApplication();
		veApp.setToken(token);
		veApp.setUser_id(userid);
		veApp.setGrpsArr(groupsArr);		
		veApp.setSub_grpsArr(sub_grpArr);
	}
	/**
	 * The placeholder carries the group's name and the id "%%", which marks it apart from real
	 * subgroup ids.
	 */
	private SubGroup getDummySubGroup(String groupName) {
		SubGroup dummy=new SubGroup();
		dummy.setSubgrpName(groupName);
		dummy.setSubgrpId("%%");
		return dummy;
	}
	/**
	 * Asks for confirmation before logging out. On confirm, the logout URL is built with the
	 * current token first, then auto-login is turned off, the default screen is reset to the
	 * camera list and the stored credentials are cleared.
	 */
	private void showLogOutDialog(Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Are you sure?");
		builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				final String urlstr_t=confserver+"?action="+"logout"+"&token="+myPrefs.getString("token", "0");
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putBoolean("autologin", false);
				prefsEditor.putString("def_screen","Camera List");		
				prefsEditor.putString("username", "");
				prefsEditor.putString("password", "");	
				prefsEditor.commit();
				// The logout request runs on its own thread and is not waited for. Its failure is
				// only printed, and the activity finishes at once.
				new Thread() {

					public void run() {
						HttpClient  mClient = new DefaultHttpClient();
						HttpGet get=new HttpGet(urlstr_t);
						try {
							mClient.execute(get);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mClient.getConnectionManager().shutdown();
					}
				}.start();
				SingleView.this.finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {					
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	/**
	 * Same byte-by-byte read as getSingleViewDetails, but for the "delay" action. It returns
	 * "waittime" only when the result is "1".
	 */
	private Integer getDelay() throws Exception{
		String url=confserver+"?action="+"delay"+"&camera_idx="+camId+"&token="+myPrefs.getString("token", "0");
		URL updateURL = new URL(url);
		URLConnection conn = updateURL.openConnection();
		InputStream is = conn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(100);
		int current = 0;
		while((current = bis.read()) != -1){
			baf.append((byte)current);
		}
		String html = new String(baf.toByteArray());
		JSONObject jObject = new JSONObject(html);
		return jObject.getString("result").equalsIgnoreCase("1")?jObject.getInt("waittime"):0;
	}
	/**
	 * Converts dp to pixels for the current screen. Example: at density 2.0, 265 dp becomes 530
	 * pixels.
	 */
	private int scaleForDensity(int y){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, getResources().getDisplayMetrics());
	}	
	/**
	 * If the screen was opened from the gallery, finishing returns there. Otherwise it opens the
	 * gallery view (isMat false) at the same position and clears the activities above it.
	 */
	public void GalleryViewButton(View v){
		if(getIntent().getStringExtra("from").equalsIgnoreCase("Gallery"))
			SingleView.this.finish();
		else{
			Intent intent = new Intent().setClass(SingleView.this, MatrixGalleryView.class);
			intent.putExtra("position", getIntent().getIntExtra("position",1));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.putExtra("isMat", false);
			startActivity(intent);
			SingleView.this.finish();
		}
	}
	/**
	 * Same as GalleryViewButton but for the matrix view, with isMat true.
	 */
	public void MatrixViewButton(View v){
		if(getIntent().getStringExtra("from").equalsIgnoreCase("Matrix"))
			SingleView.this.finish();
		else{
			Intent intent = new Intent().setClass(SingleView.this, MatrixGalleryView.class);
			intent.putExtra("position", getIntent().getIntExtra("position",1));
			intent.putExtra("isMat", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
			SingleView.this.finish();
		}
	}	
	/**
	 * Toggles the left drawer. When there are no buttons the drawer is locked closed, so opening
	 * it has no effect.
	 */
	public void showDrawer(View v){		
		if(mDrawerLayout.isDrawerOpen(mDrawerLeft))
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		else
			mDrawerLayout.openDrawer(Gravity.LEFT);
	}
}
