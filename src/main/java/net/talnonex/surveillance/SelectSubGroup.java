/*
 * Builds a flat list from the application's groups: group header rows, sub group rows and camera
 * rows. initializeList fills the parallel type and list_title arrays used by the adapter.
 * buildRowLookups fills sb_Grp_arr and cam_arr index-aligned with those rows, for the click
 * handler and goToDefaultView. onCreate must call buildRowLookups before goToDefaultView, which
 * may jump straight to a matrix, gallery or single camera screen based on "def_screen". A settings
 * dialog offers preferences, log out and an About screen. Log out clears the stored login and
 * sends a logout request on a background thread.
 */
package net.talnonex.surveillance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.talnonex.surveillance.adapters.PreferencesAdapter;
import net.talnonex.surveillance.adapters.SelectSubGroupAdapter;
import net.talnonex.surveillance.data.SubGroup;
import net.talnonex.surveillance.data.VECamera;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SelectSubGroup extends ListActivity{

	private SharedPreferences myPrefs;
	/**
	 * Row kind, parallel to list_title: 0 is a group header, 1 a sub group and 2 a camera.
	 */
	private int[] type;
	private String[] list_title;
	private TalnoNexApplication veApp;
	/**
	 * Parallel to the rows: the real camera for camera rows and an empty VECamera for other rows.
	 */
	private ArrayList<VECamera> cam_arr;
	private ArrayList<String> settings_list;
	private ArrayList<String> prefs_list;
	/**
	 * Parallel to the rows: the owning sub group for sub group and camera rows, and an empty
	 * SubGroup for group header rows.
	 */
	private ArrayList<SubGroup> sb_Grp_arr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_subgroup);
		//restoring preferences
		myPrefs = getSharedPreferences("preference", MODE_PRIVATE);
		
		//restoring application data
		veApp = (TalnoNexApplication) getApplication();

		//setting list of items
		int total_list_item = initializeList();
		// The row count is the stored "total_list_item" value, not a count of the groups, so it
		// must match the rows initializeList writes.
		setListAdapter(new SelectSubGroupAdapter(this, R.layout.select_sub_group_rowitem, total_list_item, type, list_title));
		buildRowLookups();

		//details for the settings menu
		settings_list = new ArrayList<String>();
		for(int i=0; i<getResources().getStringArray(R.array.sel_subgroup_settings_array).length; i++){
			settings_list.add(getResources().getStringArray(R.array.sel_subgroup_settings_array)[i]);
		}
		//details for the preferences menu
		prefs_list = new ArrayList<String>();
		for(int i=0; i<getResources().getStringArray(R.array.prefs_array).length; i++){
			prefs_list.add(getResources().getStringArray(R.array.prefs_array)[i]);
		}

		// Must run after buildRowLookups, because it reads sb_Grp_arr.
		goToDefaultView();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// With several groups the rows include group headers; with one group they start at a sub
		// group. Type 0 header rows match no case in either switch, so clicking them does nothing.
		if(veApp.getGrpsArr().length > 1){
			switch(type[position]){
			case 1://sub groups
				// A sub group with exactly one camera skips the grid. Its camera row comes right
				// after it, so position+1 is that camera's index in cam_arr.
				if(sb_Grp_arr.get(position).getCameras().length == 1){
					goToSingleView(position+1, "Login Page");
				}else{
					Intent intent = new Intent().setClass(this,MatrixGalleryView.class);
					intent.putExtra("position", position);
					// Only a "Gallery View" default turns isMat off. Any other stored value,
					// including the "Camera List" default, opens the matrix.
					if(myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Gallery View"))
						intent.putExtra("isMat", false);
					else
						intent.putExtra("isMat", true);
					startActivity(intent);
				}
				break;
			case 2://Cameras of particular group
				goToSingleView(position, "Index Page");
				break;
			}
		}else{
			switch(type[position]){
			case 1://sub groups
				if(sb_Grp_arr.get(position).getCameras().length == 1){
					// The same one-camera shortcut as above, but the intent is built from the sub
					// group's first camera and carries the sub group's own row position.
					Intent in = new Intent().setClass(this, SingleView.class);
					in.putExtra("url", sb_Grp_arr.get(position).getCameras()[0].getCamUrl());
					in.putExtra("camid", sb_Grp_arr.get(position).getCameras()[0].getCamId());
					in.putExtra("camName", sb_Grp_arr.get(position).getCameras()[0].getCamName());
					in.putExtra("camStatus", sb_Grp_arr.get(position).getCameras()[0].getCamStatus());
					in.putExtra("confserver", sb_Grp_arr.get(position).getCameras()[0].getConfServer());
					in.putExtra("aspectRatio", sb_Grp_arr.get(position).getCameras()[0].getAspectRatio());
					in.putExtra("from", "Login Page");
					in.putExtra("position", position);
					startActivity(in);
				}else{
					Intent intent = new Intent().setClass(this,MatrixGalleryView.class);
					intent.putExtra("position", position);
					if(myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Gallery View"))
						intent.putExtra("isMat", false);
					else
						intent.putExtra("isMat", true);
					startActivity(intent);
				}
				break;
			case 2://Cameras of particular group
				goToSingleView(position, "Index Page");
				break;
			}
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Starts SingleView for the camera at a row index in cam_arr. The caller's "from" value is
	 * sent only when that row's sub group has more than one camera; a lone camera always sends
	 * "Login Page".
	 */
	private void goToSingleView(int position, String from){
		Intent in = new Intent().setClass(this, SingleView.class);
		in.putExtra("url", cam_arr.get(position).getCamUrl());
		in.putExtra("camid", cam_arr.get(position).getCamId());
		in.putExtra("camName", cam_arr.get(position).getCamName());
		in.putExtra("camStatus", cam_arr.get(position).getCamStatus());
		in.putExtra("confserver", cam_arr.get(position).getConfServer());
		in.putExtra("aspectRatio", cam_arr.get(position).getAspectRatio());
		in.putExtra("position", position);
		if(sb_Grp_arr.get(position).getCameras().length > 1)
			in.putExtra("from", from);
		else
			in.putExtra("from", "Login Page");
		startActivity(in);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While logged in, show_camList is cleared on every resume. Being offline only shows a
		// notice and the screen stays open. Without autologin the screen closes.
		if(myPrefs.getBoolean("autologin", false) == true){
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putBoolean("show_camList", false);
			prefsEditor.commit();
			if(isOnline(this) == false)
				noNetwork(this);
		}
		else
			finish();
	}

	/**
	 * Example with two groups, G1 with sub group S1 holding c1 and c2, and G2 with S2 holding c3.
	 * The rows are G1(0), S1(1), c1(2), c2(2), G2(0), S2(1), c3(2), which is seven. Writing more
	 * rows than the stored total overruns the arrays.
	 */
	private int initializeList(){
		int total_list_item;
		if(veApp.getGrpsArr().length > 1 ){
				
			total_list_item = myPrefs.getInt("total_list_item", 0);
			
			type = new int[total_list_item];
			list_title = new String[total_list_item];
			int count =0;
			for(int i=0 ;i<veApp.getGrpsArr().length; i++ ){

				type[count] = 0;
				list_title[count] = veApp.getGrpsArr()[i].getGrpName(); 
				count++;

				for(int j=0; j<veApp.getGrpsArr()[i].getSubgrps().length; j++){
					type[count] = 1;
					list_title[count] = veApp.getGrpsArr()[i].getSubgrps()[j].getSubgrpName(); 
					count++;

					for(int k=0; k<veApp.getGrpsArr()[i].getSubgrps()[j].getCameras().length; k++){
						type[count] = 2;
						list_title[count] = veApp.getGrpsArr()[i].getSubgrps()[j].getCameras()[k].getCamName(); 
						count++;
					}
				}
			}
		}else{
			// This branch writes no group header row, so it allocates one row fewer than the
			// stored total.
			total_list_item = myPrefs.getInt("total_list_item", 0)-1;
			
			type = new int[total_list_item];
			list_title = new String[total_list_item];
			int count =0;
			for(int i=0 ;i<veApp.getGrpsArr().length; i++ ){

				for(int j=0; j<veApp.getGrpsArr()[i].getSubgrps().length; j++){
					type[count] = 1;
					list_title[count] = veApp.getGrpsArr()[i].getSubgrps()[j].getSubgrpName(); 
					count++;

					for(int k=0; k<veApp.getGrpsArr()[i].getSubgrps()[j].getCameras().length; k++){
						type[count] = 2;
						list_title[count] = veApp.getGrpsArr()[i].getSubgrps()[j].getCameras()[k].getCamName(); 
						count++;
					}
				}
			}
		}

		return total_list_item;
	}

	/*
	 * Builds the per-row sub group and camera lookups used by the list click handler
	 */
	private void buildRowLookups(){

		// Rebuilt from scratch so that index i in both lists refers to row i of the list built by
		// initializeList.
		sb_Grp_arr = new ArrayList<SubGroup>();
		cam_arr = new ArrayList<VECamera>();

		if(veApp.getGrpsArr().length > 1 ){
			for(int i=0; i<veApp.getGrpsArr().length; i++){

				// Empty entries for the group header row keep both lists aligned with the rows.
				sb_Grp_arr.add(new SubGroup());
				cam_arr.add(new VECamera());

				for(int j=0; j<veApp.getGrpsArr()[i].getSubgrps().length; j++){

					sb_Grp_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j]);
					// The sub group row gets an empty camera, so cam_arr has no usable camera at
					// that index.
					cam_arr.add(new VECamera()); 

					for(int k=0; k<veApp.getGrpsArr()[i].getSubgrps()[j].getCameras().length; k++){
						cam_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j].getCameras()[k]);
						// Each camera row maps back to its own sub group, which goToSingleView
						// reads for the camera count.
						sb_Grp_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j]);
					}
				}
			}
		}else{
			// Only the first group is read in this branch, matching the single group case.
			int i = 0;
			for(int j=0; j<veApp.getGrpsArr()[i].getSubgrps().length; j++){

				sb_Grp_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j]);
				cam_arr.add(new VECamera()); 

				for(int k=0; k<veApp.getGrpsArr()[i].getSubgrps()[j].getCameras().length; k++){
					cam_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j].getCameras()[k]);
					sb_Grp_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j]);
				}
			}
		}
	}

	public void SettingsClicked( View v ){

		// Creating the dialog box
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

		//creating dialog box at the top right corner of the app.
		final Window window = dialog.getWindow();
		// The settings menu is anchored to the top right corner and moved down by 45 dp converted
		// to pixels.
		window.setGravity(Gravity.TOP | Gravity.RIGHT);

		//move down based on density
		window.getAttributes().y = scaleForDensity(45);
		//dim the background
		window.getAttributes().dimAmount=0.75f;
		window.addFlags(LayoutParams.FLAG_DIM_BEHIND);
		//setting size of the dialog
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setTitle(null);
		dialog.setContentView(R.layout.select_subgrp_settings);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		ListView lv = (ListView) dialog.findViewById(R.id.slv);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, settings_list));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The menu dialog is dismissed before the chosen action runs.
				dialog.cancel();
				manageSettingsClicked(arg2);
			}
		});


		dialog.show();
	}

	/**
	 * position follows settings_list order: 0 opens the preferences dialog, 1 the log out
	 * confirmation and 2 the About screen.
	 */
	private void manageSettingsClicked(int position) {
		switch(position){

		case 0: //preferences
		{
			// Creating the dialog box
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			final Window window = dialog.getWindow();
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			window.getAttributes().dimAmount=0.85f;
			window.addFlags(LayoutParams.FLAG_DIM_BEHIND);
			dialog.setContentView(R.layout.preferences);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			
			final ListView lv = (ListView) dialog.findViewById(R.id.prefs);
			
			final PreferencesAdapter adapter = new PreferencesAdapter(this, R.layout.prefs_rowitem, prefs_list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					// Saves the clicked preference entry as the default screen, which
					// goToDefaultView and onListItemClick read later.
					prefsEditor.putString("def_screen",prefs_list.get(arg2));
					prefsEditor.commit();
					adapter.notifyDataSetChanged();
				}
			});
			dialog.show();
			break;
		}
		case 1:
			showLogOutDialog(this);
			break;
		case 2:
		{
			Intent in = new Intent().setClass(this, About.class);
			startActivity(in);
			break;
		}
		}
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel. For example, 45 at density 1.5 gives
	 * 67.5 + 0.5 = 68.
	 */
	private int scaleForDensity(int y){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (y*metrics.density + 0.5f);
	}

	/**
	 * Runs once from onCreate. The first sub group sits at index 1 of sb_Grp_arr when there are
	 * several groups, because index 0 is a group header. With one group it sits at index 0.
	 */
	private void goToDefaultView(){

		// The preference is followed unless the default is Matrix or Gallery View and the first
		// sub group has exactly one camera. "Camera List" matches none of the inner branches, so
		// the list stays on screen.
		if((!myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Matrix View") && !myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Gallery View"))
				|| sb_Grp_arr.get(veApp.getGrpsArr().length > 1 ? 1 : 0).getCameras().length != 1){
			if(myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Matrix View") ){
				Intent intent = new Intent().setClass(this,MatrixGalleryView.class);
				intent.putExtra("position", 1);
				intent.putExtra("isMat", true);
				startActivity(intent);
			}
			else if(myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Gallery View") ){
				Intent intent = new Intent().setClass(this,MatrixGalleryView.class);
				intent.putExtra("position", 1);
				intent.putExtra("isMat", false);
				startActivity(intent);
			}
			else if(myPrefs.getString("def_screen", "Camera List").equalsIgnoreCase("Single View") ){
				Intent intent = new Intent().setClass(this,SingleView.class);
				intent.putExtra("position", 1);
				intent.putExtra("isMat", false);
				// Index 1 is the first sub group row with several groups, or the first camera row
				// with one group. Both map to the first sub group.
				intent.putExtra("url", sb_Grp_arr.get(1).getCameras()[0].getCamUrl());
				intent.putExtra("camid", sb_Grp_arr.get(1).getCameras()[0].getCamId());
				intent.putExtra("camName", sb_Grp_arr.get(1).getCameras()[0].getCamName());
				intent.putExtra("camStatus", sb_Grp_arr.get(1).getCameras()[0].getCamStatus());
				intent.putExtra("confserver", sb_Grp_arr.get(1).getCameras()[0].getConfServer());
				intent.putExtra("aspectRatio", sb_Grp_arr.get(1).getCameras()[0].getAspectRatio());
				if(sb_Grp_arr.get(1).getCameras().length > 1)
					intent.putExtra("from", "Index Page");
				else
					intent.putExtra("from", "Login Page");
				startActivity(intent);
			}
		}
		else{
			// A Matrix or Gallery default with a one-camera first sub group opens that camera
			// directly instead of a one-tile grid.
			int position = 0;
			if(veApp.getGrpsArr().length > 1)
				position++;
			Intent in = new Intent().setClass(this, SingleView.class);
			in.putExtra("url", sb_Grp_arr.get(position).getCameras()[0].getCamUrl());
			in.putExtra("camid", sb_Grp_arr.get(position).getCameras()[0].getCamId());
			in.putExtra("camName", sb_Grp_arr.get(position).getCameras()[0].getCamName());
			in.putExtra("camStatus", sb_Grp_arr.get(position).getCameras()[0].getCamStatus());
			in.putExtra("confserver", sb_Grp_arr.get(position).getCameras()[0].getConfServer());
			in.putExtra("aspectRatio", sb_Grp_arr.get(position).getCameras()[0].getAspectRatio());
			in.putExtra("position", position);
			in.putExtra("from", "Login Page");
			startActivity(in);
		}
	}


	private void showLogOutDialog(Context mContext){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Are you sure?");

		// Add the buttons
		builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

				// The URL is built before the stored preferences are cleared; "0" is sent if no
				// token is stored.
				final String urlstr_t = getString(R.string.base_url) +"index.php?" +"action=logout&" + "token=" + myPrefs.getString("token", "0");
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putBoolean("autologin",false);
				prefsEditor.putString("username", "");
				prefsEditor.putString("password", "");
				prefsEditor.putString("def_screen", "Camera List");
				prefsEditor.commit();
				// The request runs on its own thread because Android does not allow network calls
				// on the main thread. Failures are only printed, and finish() runs without waiting
				// for the request.
				new Thread() {
					@Override
					public void run() {

						HttpClient mClient = new DefaultHttpClient();
						HttpGet get = new HttpGet(urlstr_t);
						try {
							mClient.execute(get);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after both success and a caught failure, releasing the client's
						// connections.
						mClient.getConnectionManager().shutdown();
					}   
				}.start();
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {} 
		});
		AlertDialog dialog = builder.create();
		dialog.show();

		// The message view is looked up after show(), once the dialog has created its views, and
		// then centered.
		TextView message = (TextView)dialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
	}

	private boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline. A network that is still connecting counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void noNetwork(Context context) {
		AlertDialog.Builder noNet = new AlertDialog.Builder(context);
		noNet.setMessage(getString(R.string.no_network));
		noNet.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog dialog = noNet.create();
		dialog.show();
		TextView message = (TextView)dialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
	}
}
