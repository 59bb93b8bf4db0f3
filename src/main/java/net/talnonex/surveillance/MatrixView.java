/*
 * Shows a grid of the cameras passed in the "cameras" parcelable list extra, drawn by
 * MatrixViewAdapter. onCreate must run first because it fills camerasinfo, the grid and myPrefs,
 * which onResume reads to redraw the grid or close the screen. The gallery button hands the same
 * list on to GalleryView. The settings button opens a dialog that saves the chosen default screen
 * under "def_screen".
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

import net.talnonex.surveillance.adapters.MatrixViewAdapter;
import net.talnonex.surveillance.adapters.PreferencesAdapter;
import net.talnonex.surveillance.data.VECamera;

public class MatrixView extends Activity {

	private SharedPreferences myPrefs;
	private ArrayList<String> prefs_list;
	private ArrayList<VECamera> camerasinfo = new ArrayList<VECamera>();
	private GridView gridView;
	
	
	@Override
	protected void onResume() {
		super.onResume();
    	// Autologin is cleared by logging out, so when it is off the screen closes instead of
    	// redrawing the grid.
    	if(myPrefs.getBoolean("autologin", false) == true)
    		gridView.invalidateViews();
    	else
    		finish();
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// getExtras() is used without a null check, so this activity must be started with the
		// "cameras" extra.
		camerasinfo = getIntent().getExtras().getParcelableArrayList("cameras");
		
		gridView = (GridView) findViewById(R.id.grid_view);
		gridView.setAdapter(new MatrixViewAdapter(this, camerasinfo));
		
		//restoring preferences
		myPrefs = getSharedPreferences("preference", MODE_PRIVATE);
		
		prefs_list = new ArrayList<String>();
		for(int i=0; i<getResources().getStringArray(R.array.prefs_array).length; i++)
			prefs_list.add(getResources().getStringArray(R.array.prefs_array)[i]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Every menu item is reported as handled, and none does anything.
		default:
			return true;
		}
	}
	

	public void GalleryViewButton( View v ){
    	Intent in = new Intent().setClass(this, GalleryView.class);
    	in.putParcelableArrayListExtra("cameras", camerasinfo);
    	startActivity(in);
    	// Finishing here takes the grid off the back stack, so Back from the gallery does not
    	// return to it.
    	finish();
	}
	

	public void SettingsClicked( View v ){

		// Creating the dialog box
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		final Window window = dialog.getWindow();
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.preferences);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		ListView lv = (ListView) dialog.findViewById(R.id.prefs);
		
		final PreferencesAdapter adapter = new PreferencesAdapter(this, R.layout.prefs_rowitem, prefs_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
            	SharedPreferences.Editor prefsEditor = myPrefs.edit();
            	// arg2 is the clicked row and indexes prefs_list in the order the adapter shows
            	// it; the adapter is then told to redraw its rows.
            	prefsEditor.putString("def_screen",prefs_list.get(arg2));
            	prefsEditor.commit();
            	adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}
}
