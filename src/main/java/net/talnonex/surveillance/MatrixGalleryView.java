/*
 * Shows the live camera feeds of one subgroup as a grid of tiles (matrix mode) or as one enlarged
 * tile above a strip of small tiles (gallery mode), and lets the user switch between the two.
 * onCreate measures the screen and starts AsyncLoadCameraData, which logs in again in the
 * background, parses the groups, subgroups and cameras into the application object, and then fills
 * camerasinfo from the subgroup chosen by the position extra. initializeViews then builds one tile
 * per camera, and each live camera gets a DemoPlayer. onPause releases every player, and onResume
 * reloads the data and restarts players on the existing tiles. videoArr, playerArr, camerasinfo
 * and each tile's view id share the same camera index.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer.VideoSurfaceView;
import net.talnonex.surveillance.adapters.PreferencesAdapter;
import net.talnonex.surveillance.data.Group;
import net.talnonex.surveillance.data.SubGroup;
import net.talnonex.surveillance.data.VECamera;
import net.talnonex.surveillance.player.DemoPlayer;
import net.talnonex.surveillance.player.DemoUtil;
import net.talnonex.surveillance.player.HlsRendererBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatrixGalleryView extends Activity {
	/**
	 * Parent of every tile; tiles are placed by absolute setX/setY coordinates rather than by
	 * layout rules.
	 */
	private RelativeLayout root_view;
	private ImageView matGallView;
	/**
	 * Index into the flattened subgroup list that onPostExecute builds, not into the application's
	 * subgroup array; it defaults to 1 when the intent carries none.
	 */
	private int position;
	private boolean landscape;
	private SharedPreferences myPrefs;
	private ProgressDialog progressDialog;
	private ArrayList<String> settings_list, prefs_list;
	/**
	 * Parallel to videoArr and camerasinfo; an entry is null for a camera that is not live or
	 * whose player onPause has released.
	 */
	private DemoPlayer[] playerArr;
	private View[] videoArr;
	/**
	 * Sizes start in dp and are converted to pixels in onCreate; vWidth and vHeight are recomputed
	 * from the screen width each time a layout is built.
	 */
	private int marginH = 8, textViewHeight, vWidth = 250, gvWidth = 450, vHeight = 141, gvHeight = 300, columnCount, vHeightPort,
			vWidthPort, marginV, marginVB, totalwidth, totalHeight;
	private ArrayList<VECamera> camerasinfo = new ArrayList<VECamera>();
	/**
	 * True in matrix mode and false in gallery mode; the touch listener, goToSingleView and
	 * onConfigurationChanged choose their behaviour from it.
	 */
	private boolean isMat = true;
	private View.OnTouchListener listener;
	/**
	 * Camera index of the enlarged tile in gallery mode; it starts at the first camera.
	 */
	private int galVpos = 0;
	private boolean isTablet = false;
	/**
	 * Set by onPause, so only a resume that follows a pause reloads the data and restarts the
	 * players.
	 */
	private boolean paused = false;
	
	
	 /**
	  * Only the first data load starts here; the tiles are created later in onPostExecute, once
	  * the cameras are known.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.mat_gal_view);
	        root_view=(RelativeLayout)findViewById(R.id.root_view);
	        matGallView = (ImageView)findViewById(R.id.matGallView);
	        position=getIntent().getIntExtra("position", 1);
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			myPrefs = getSharedPreferences("preference", MODE_PRIVATE); 
			// The load runs asynchronously, so the screen size and dimension fields set below are
			// ready before initializeViews uses them.
			loadCameraData(position, false);
			if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)
	           	landscape = true;
	           else
	           	landscape = false;
	           
			// Large and extra-large screens count as tablets; phones use a 6dp margin instead of
			// 8dp.
			if(  ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) || 
					((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) )
			{
				isTablet = true;
			}
			else
			{
				marginH = 6;
			}
			
			// A tile's view id is its camera index, so v.getId() selects the camera directly.
			listener = new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	if(isMat)
	           			goToSingleView(v.getId());
	           		else
	           		{
	           			// In gallery mode, touching the enlarged tile opens it; touching a small
	           			// tile makes it the enlarged one.
	           			if(v.getId()== galVpos)
	           			{
	           				goToSingleView(v.getId());
	           			}
	           			else
	           			{
	           				galVpos = v.getId();
	           				// The gallery is rebuilt after a 100 ms delay instead of inside the
	           				// touch callback.
	           				new Handler().postDelayed(new Runnable() {
							     public void run() {showGallery();}
							}, 100);
	           			}
	           		}
		        	// Returning false leaves the event unconsumed.
		        	return false;
		        }
		     };
		     Display display = getWindowManager().getDefaultDisplay();
		 	Point size = new Point();
		 	display.getSize(size);
		 	
		 	// Pixel size of the whole display, used as the width that the tile columns share.
		 	totalwidth = size.x;
		 	totalHeight = size.y;
			if(!isTablet)
			{
				vWidth = 168;
				gvWidth = 300;
				vHeight =  112;
				gvHeight = 200;
			}
			
		   	// Height reserved below each video for its title, 16dp; at density 3 this is 48 px.
		   	textViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,getResources().getDisplayMetrics());
	        vHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,vHeight,getResources().getDisplayMetrics());
	        gvHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,gvHeight,getResources().getDisplayMetrics());
	        marginVB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics());
	        
	        // marginV must be converted from the dp value before marginH is overwritten on the
	        // next line; swapping the two lines would scale marginV twice.
	        marginV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginH,getResources().getDisplayMetrics());
			marginH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,marginH,getResources().getDisplayMetrics());
			
			 // "Camera List" is prepended, so menu position 0 closes the activity and positions 1
			 // to 3 match the first three entries of the settings array, as manageSettingsClicked
			 // expects.
			 settings_list = new ArrayList<String>();
			 settings_list.add("Camera List");
			 for(int i = 0; i < getResources().getStringArray(R.array.sel_subgroup_settings_array).length; i++) 
			  	settings_list.add(getResources().getStringArray(R.array.sel_subgroup_settings_array)[i]);

			 // Options for the default start screen; the chosen string is stored under
			 // "def_screen".
			 prefs_list = new ArrayList<String>();
			 for(int i = 0; i < getResources().getStringArray(R.array.prefs_array).length; i++) 
				 prefs_list.add(getResources().getStringArray(R.array.prefs_array)[i]);
	 }
	 
	 	/**
	 	 * pos is a camera index taken from a tile's view id.
	 	 */
	 	private void goToSingleView(int pos)
	 		{
			Intent in = new Intent().setClass(MatrixGalleryView.this, SingleView.class);
			in.putExtra("url", camerasinfo.get(pos).getCamUrl());
			in.putExtra("camid", camerasinfo.get(pos).getCamId());
			in.putExtra("camName", camerasinfo.get(pos).getCamName());
			in.putExtra("camStatus", camerasinfo.get(pos).getCamStatus());
			in.putExtra("confserver", camerasinfo.get(pos).getConfServer());
			in.putExtra("aspectRatio", camerasinfo.get(pos).getAspectRatio());
			// Tells the single view which mode it was opened from.
			if(isMat)
				in.putExtra("from", "Matrix");
			else
				in.putExtra("from", "Gallery");
			
			// The whole camera list goes along with the chosen camera's fields.
			in.putParcelableArrayListExtra("cameras" , camerasinfo);
			startActivity(in);
		}
	 
	 /**
	  * Toggles between the two layouts; the tiles and their players stay the same and are only
	  * moved and resized.
	  */
	 public void ChangeView(View v) {
		 if(isMat)
			 showGallery();
		 else
			 showMatrix(); 
	 }
	 
	 /**
	  * Opens the settings menu as a dimmed, translucent dialog anchored to the top right corner.
	  */
	 public void SettingsClicked(View v) {
		 final Dialog dialog = new Dialog(MatrixGalleryView.this, android.R.style.Theme_Translucent_NoTitleBar);
			Window window = dialog.getWindow();
			
			window.setGravity(Gravity.TOP | Gravity.RIGHT);
			// The dialog sits 45dp below the top edge, converted to pixels.
			window.getAttributes().y = scaleForDensity(45);
			window.getAttributes().dimAmount=0.75f;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.setTitle(null);
			dialog.setContentView(R.layout.select_subgrp_settings);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			
			ListView lv = (ListView)dialog.findViewById(R.id.slv);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(MatrixGalleryView.this, android.R.layout.simple_list_item_1, settings_list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialog.cancel();
					// The menu is cancelled before the action runs, so an action that finishes the
					// activity does not leave the dialog on screen.
					manageSettingsClicked(position);
					
				}
			});
			dialog.show();
	 }
	 
	 /**
	  * pos is the row in settings_list, where row 0 is the prepended "Camera List" entry.
	  */
	 private void manageSettingsClicked(int pos) {
		 switch(pos) {
		 // Finishing returns to the activity that started this one.
		 case 0:
			 this.finish();
			 break;
		 // Preferences dialog; tapping a row saves that row's text as the default screen and
		 // redraws the list.
		 case 1:
			 final Dialog dialog1 = new Dialog(MatrixGalleryView.this, android.R.style.Theme_Translucent_NoTitleBar);
				Window window1 = dialog1.getWindow();
				window1.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
				window1.getAttributes().dimAmount=0.85f;
				window1.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog1.setContentView(R.layout.preferences);
				dialog1.setCancelable(true);
				dialog1.setCanceledOnTouchOutside(true);
				ListView lv1 = (ListView)dialog1.findViewById(R.id.prefs);
				final PreferencesAdapter adapter = new PreferencesAdapter(MatrixGalleryView.this, R.layout.prefs_rowitem, prefs_list);
				lv1.setAdapter(adapter);
				lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putString("def_screen", prefs_list.get(position));
						prefsEditor.commit();
						adapter.notifyDataSetChanged();
					}
				});
				dialog1.show();
			break;
		 // Logging out asks for confirmation first.
		 case 2:
			 showLogOutDialog(MatrixGalleryView.this);
			 break;
		 case 3:
			 Intent in = new Intent().setClass(MatrixGalleryView.this, About.class);
             startActivity(in);
			 break;
		 default:
			 break;
		 }
	 }
	 
	 /**
	  * Converts dp to pixels with rounding: 45dp at density 2.0 gives 45 * 2.0 + 0.5 = 90.5,
	  * truncated to 90.
	  */
	 private int scaleForDensity(int y) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			return (int) ((y * metrics.density) + 0.5f);
	}
	 
	 /**
	  * Builds one tile per camera in a grid of 3 columns in landscape or 2 in portrait, starts
	  * players for live cameras, and switches to gallery mode when the intent asks for it.
	  */
	 private void initializeViews() {
			int rowCount = 0;
			int leftPos = 0;
			int topPos = 0;
			
			// The arrays are sized to the freshly loaded camera list and fully replaced, so any
			// tiles still attached must already have been removed by the caller.
			videoArr = new View[camerasinfo.size()];
			playerArr = new DemoPlayer[camerasinfo.size()];
			isMat = true;
			
			if(landscape)
				columnCount = 3;
			else
				columnCount = 2;
			
			// Columns share the screen width minus one margin per gap and per edge: 1080 px wide,
			// 2 columns and an 18 px margin give (1080 - 54) / 2 = 513.
			vWidth = (totalwidth - (columnCount+1)*marginH) / columnCount;
			// 0.5625 is a 9:16 video height plus room for the title: 513 gives 288 + 48 = 336 at
			// density 3.
			vHeight = (int)(vWidth*0.5625) + textViewHeight ;
			
			
			for( int i = 0; i < camerasinfo.size() ; i++ ) {
				LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View convertView = mInflater.inflate(R.layout.matrixview_element, root_view, false);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vWidth, vHeight);
                
                // Because i grows by one, topPos always equals i / columnCount; a new row resets
                // the column to 0.
                if((i/columnCount) > rowCount )
                {
                    rowCount = i/columnCount ;
                    leftPos = 0;
                    topPos++ ;
                }
                
	            // x = (column + 1) margins + column widths; with the numbers above, column 1
	            // starts at 36 + 513 = 549.
	            convertView.setX(((leftPos+1)*marginH) + (vWidth*leftPos));
	            // y starts below a 50dp top band, and each row adds one tile height plus one
	            // vertical margin.
	            convertView.setY(marginVB + (vHeight*topPos)+ (marginV*topPos));
	            
	            // Only a status of "camon" gets a player; every other status shows a still image
	            // instead.
	            if(camerasinfo.get(i).getCamStatus().equalsIgnoreCase("camon"))
	    		{
	            	setPlayer(i, convertView);
            	
	            	convertView.findViewById(R.id.videoview).setVisibility(View.VISIBLE);
	            	convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
	            	convertView.findViewById(R.id.imageview).setVisibility(View.GONE);
               	 	// The id is the camera index, which the touch listener and goToSingleView
               	 	// depend on.
               	 	convertView.setId(i);

               	 	((TextView) convertView.findViewById(R.id.title)).setText(camerasinfo.get(i).getCamName());
	    		}
	            else
	            {
	            	convertView.findViewById(R.id.videoview).setVisibility(View.GONE);
	            	convertView.findViewById(R.id.progress).setVisibility(View.GONE);
	            	convertView.findViewById(R.id.imageview).setVisibility(View.VISIBLE);
                	 
	            	convertView.setId(i);
	            	((TextView) convertView.findViewById(R.id.title)).setText(camerasinfo.get(i).getCamName());
	            	// "camoff" shows the off image; any other status that is not live shows the
	            	// down image.
	            	if(camerasinfo.get(i).getCamStatus().equalsIgnoreCase("camoff"))
	            		convertView.findViewById(R.id.imageview).setBackgroundResource(R.drawable.camera_off);
	            	else
	            		convertView.findViewById(R.id.imageview).setBackgroundResource(R.drawable.camera_down);
	            	
	            	// An explicit null lets onPause skip this tile.
	            	playerArr[i] =  null;
	            }
	            convertView.setLayoutParams(lp);
	            convertView.setOnTouchListener(listener);
	            root_view.addView(convertView);
			    videoArr[i] = convertView;
			    leftPos++ ;
			}
			
			// The intent extra "isMat" defaults to true, so matrix mode stays unless the caller
			// passes false.
			if(!getIntent().getBooleanExtra("isMat", true))
				showGallery();
		}
	 
	 /**
	  * Puts every tile back in its grid slot, using the same column count and formulas as
	  * initializeViews.
	  */
	 private void showMatrix() {
		matGallView.setImageResource(R.drawable.go2galview); 
		isMat = true;
		int rowCount = 0;
	    int leftPos = 0;
	    int topPos = 0;
	    
	    if(landscape)
			columnCount = 3;
		else
			columnCount = 2;
	    
	    // Recomputed here because the screen width may have changed with the orientation.
	    vWidth = (totalwidth - (columnCount+1)*marginH) / columnCount;
		vHeight = (int)(vWidth*0.5625) + textViewHeight ;
		
		
		 for( int i = 0; i < camerasinfo.size() ; i++ ) {
			 RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(vWidth, vHeight);
			 
			 if((i/columnCount) > rowCount )
             {
                 rowCount = i/columnCount ;
                 leftPos = 0;
                 topPos++ ;
             }
			 
			 TranslateAnimation translate = new TranslateAnimation(videoArr[i].getX(), ((leftPos+1)*marginH) + (vWidth*leftPos),
					 videoArr[i].getY(), marginVB + (vHeight*topPos)+ (marginV*topPos));
			 translate.setDuration(300);
			 translate.setFillAfter(true);
			 translate.setFillEnabled(true);
			 // The tile's final position is set directly to its grid slot.
			 videoArr[i].setX( ((leftPos+1)*marginH) + (vWidth*leftPos));
			 videoArr[i].setY( marginVB + (vHeight*topPos)+ (marginV*topPos));
			 // New fixed-size params undo the MATCH_PARENT params that gallery mode gives the
			 // enlarged tile.
			 videoArr[i].setLayoutParams(videoviewlp);
	         root_view.invalidate();
	         leftPos++;
		 }
	 }
	 
	 /**
	  * Enlarges the tile at galVpos to fill the area under the top band and lines up the other
	  * tiles along the bottom edge at matrix tile size.
	  */
	 private void showGallery() {
		 matGallView.setImageResource(R.drawable.go2matview); 
		 isMat = false;
		 int leftPos = 0;
		 
		 if(landscape)
				columnCount = 3;
			else
				columnCount = 2;
		    
		 vWidth = (totalwidth - (columnCount+1)*marginH) / columnCount;
		 vHeight = (int)(vWidth*0.5625) + textViewHeight ;
		 
		 for(int i = 0; i < camerasinfo.size(); i++) {		        			 
			// The enlarged tile is pinned to x 0 and to y marginVB, just below the top band.
			if(i == galVpos) {
				videoArr[i].setLeft(0);
				videoArr[i].setY(marginVB);
				videoArr[i].setX(0);
				videoArr[i].setLeft(0);
				
		        RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		        // The bottom margin leaves room for the thumbnail strip, one tile height plus
		        // margins, under the enlarged tile.
		        videoviewlp.setMargins(0, 0, 0, marginH+vHeight+marginVB+marginH);
		        videoArr[i].setLeft(0);
		        // The tile grows from half size to full size over 500 ms, pivoting on the centre
		        // of a small tile.
		        ScaleAnimation scale = new ScaleAnimation(0.5f, 1, 0.5f, 1, vWidth/2, vHeight/2);
		        	
		        scale.setDuration(500);
		        scale.setFillAfter(true);
		        scale.setFillEnabled(true);
		        videoArr[i].setLayoutParams(videoviewlp);
				videoArr[i].startAnimation(scale);
				
		        // Tiles that are not live size their still image here: in landscape it is gvHeight
		        // tall, with a width of 1.6666 times that on tablets and 1.3333 times on phones.
		        if(!camerasinfo.get(i).getCamStatus().equalsIgnoreCase("camon"))
	        	{
	                RelativeLayout.LayoutParams imagelp = (RelativeLayout.LayoutParams) videoArr[i].findViewById(R.id.imageview).getLayoutParams();
	                if(landscape)
	            	{
	                	if(isTablet)
	                	{
	                		imagelp.height = gvHeight;
	                		imagelp.width = (int) (gvHeight * 1.6666);
	                	}
	                	else
	                	{
	                		imagelp.height = gvHeight;
	                		imagelp.width = (int) (gvHeight * 1.3333);
	                	}
	            	}
	            	else
	            	{
	            		Display display = getWindowManager().getDefaultDisplay();
		        		Point size = new Point();
		        		display.getSize(size);
	            		// In portrait the image spans the full screen width at 9:16, so 1080 px
	            		// wide gives 607 px tall.
	            		imagelp.height = (int)(size.x * 0.5625);
		        		imagelp.width = size.x;
	            	}
	        	}
	        	else
	        	{
	                // In portrait a live video spans the screen width, and its height follows the
	                // camera's aspect ratio: 1080 / 1.7777 gives 607 px, centred vertically.
	                if(!landscape)
	                {
		        		Display display = getWindowManager().getDefaultDisplay();
		        		Point size = new Point();
		        		display.getSize(size);
	                    
	                    RelativeLayout.LayoutParams vvParams = (RelativeLayout.LayoutParams) videoArr[i].findViewById(R.id.videoview).getLayoutParams();
	                    vvParams.height = ( (int)((float)size.x/(float)camerasinfo.get(i).getAspectRatio() ) );
	                    vvParams.width = size.x;
	                    vvParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		        		videoArr[i].findViewById(R.id.videoview).setLayoutParams(vvParams);
	                }
	        	}
			 }
			 else {
				 // Every other tile becomes a thumbnail at matrix size.
				 RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(vWidth, vHeight);
		         videoArr[i].setLayoutParams(videoviewlp);
		         videoArr[i].setLeft(0);
		         // leftPos counts only the thumbnails, so with 3 cameras and galVpos 1, cameras 0
		         // and 2 take slots 0 and 1.
		         videoArr[i].setX( ((leftPos+1)*marginH) + (vWidth*leftPos));
		         // Thumbnails sit one margin above the bottom of the screen.
		         videoArr[i].setY(totalHeight - vHeight - marginH);
		         leftPos++;
			 }
			 root_view.invalidate();
         }
	 }
	 
	 /**
	  * Updates the orientation flag and screen size, then rebuilds whichever layout is showing, so
	  * the column count and tile sizes match the new size.
	  */
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        // An orientation that is neither landscape nor portrait leaves the flag unchanged.
	        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	landscape = true;
	        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	landscape = false;  
	        }  
	            
	        Display display = getWindowManager().getDefaultDisplay();
	    	Point size = new Point();
	    	display.getSize(size);
		 	totalwidth = size.x;
		 	totalHeight = size.y;
	 	
		 	if(isMat)
				 showMatrix();
			 else 
				 showGallery();
	    }
	 
	 /**
	  * Decides on each resume whether to leave the screen, reload after a pause, or do nothing,
	  * which is what happens on the first resume after onCreate.
	  */
	 @Override
	 protected void onResume() {
		super.onResume();
		// When autologin is off, for example after a logout, the activity closes.
		if(!myPrefs.getBoolean("autologin", false))
		 {
			
			this.finish();
		 }
		else
		{
			// A one-shot flag that asks for a return to the camera list; it is cleared before
			// finishing so it takes effect only once.
			if( myPrefs.getBoolean("show_camList", false)) 
			 {
				 SharedPreferences.Editor prefsEditor = myPrefs.edit();
				 prefsEditor.putBoolean("show_camList", false);
				 prefsEditor.commit();
				 this.finish();
			 }
			 else
			 {
				 // The tiles exist only after the first load, and the players were released in
				 // onPause, so the reload with onResume true restarts them on the existing tiles.
				 if(videoArr != null && paused)
					if(!isOnline(MatrixGalleryView.this))
					{
						noNetwork(MatrixGalleryView.this);
					}
					else
						loadCameraData(position, true);
			}
		}
		// Cleared on every resume, including those that finish the activity.
		paused = false;
	 }
	 
	 /**
	  * Creates an HLS player for camera i, draws it on the tile's video surface, starts playback,
	  * and stores it in playerArr[i] so onPause can release it.
	  */
	 private void setPlayer ( final int i, final View convertView)
	 {
		 final DemoPlayer player = new DemoPlayer(getRendererBuilder(camerasinfo.get(i).getCamUrl()));
				
			player.addListener(new DemoPlayer.Listener() {

				@Override
				public void onStateChanged(boolean playWhenReady, int playbackState) {
					switch(playbackState) {
					// playback ready: hide the loading spinner
					case DemoPlayer.STATE_READY :
						convertView.findViewById(R.id.progress).setVisibility(View.GONE);
						break;
					default :
						break;
					}
				}

				@Override
				public void onError(Exception e) {
				}

				// The surface ratio comes from the camera's configured aspect ratio, not from the
				// width and height that the player reports.
				@Override
				public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
					((VideoSurfaceView) convertView.findViewById(R.id.videoview)).setVideoWidthHeightRatio((float) camerasinfo.get(i).getAspectRatio());
				}
			});
			// The surface is attached after prepare and before playWhenReady, so playback begins
			// as soon as the stream is ready.
			player.prepare();
			player.setSurface(((VideoSurfaceView) convertView.findViewById(R.id.videoview)).getHolder().getSurface());
			player.setPlayWhenReady(true);
			
			playerArr[i] = player;
	 }
	 
	 /**
	  * Releases every player because the surfaces and streams are not kept while the activity is
	  * paused; the tiles stay.
	  */
	 @Override
		protected void onPause() {
			paused = true;
			// Bounded by camerasinfo, which has zero entries before the first load completes, so
			// playerArr is not read while it is still null.
			for(int i=0; i < camerasinfo.size(); i++)
			{
				if(playerArr[i] != null)
				{
					playerArr[i].release();
					playerArr[i] = null;
				}
			}
			super.onPause();
		}
	 
	 /**
	  * Confirms a logout; confirming clears the saved login, tells the server, and closes the
	  * activity.
	  */
	 private void showLogOutDialog(Context mContext)
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("Are you sure?");
			builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The token defaults to "0" when none is stored.
					final String urlstr_t = getString(R.string.base_url) + "index.php?action=logout&token=" + myPrefs.getString("token", "0");
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.putBoolean("autologin", false);
					prefsEditor.putString("def_screen", "Camera List");
					prefsEditor.putString("username", "");
					prefsEditor.putString("password", "");
					prefsEditor.commit();
					
					// The request runs on its own thread because Android blocks network access on
					// the main thread; any failure is printed and otherwise ignored.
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
					    	mClient.getConnectionManager().shutdown();
					    }
					}.start();
			    	// The activity finishes without waiting for the logout request.
			    	MatrixGalleryView.this.finish();
				}
			});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			// The message view exists only after show(), so it is centred afterwards.
			TextView v = (TextView)dialog.findViewById(android.R.id.message);
			v.setGravity(Gravity.CENTER);
	 }
	 
	 /**
	  * The user agent is built from the app's version string; the builder gets the camera's stream
	  * URL.
	  */
	 private HlsRendererBuilder getRendererBuilder(String url) {
		    String userAgent = DemoUtil.getUserAgent(getString(R.string.version));
			return new HlsRendererBuilder(userAgent, url, "applemasterplaylist");
		}
	 
		/**
		 * True only when an active network exists and is connected or connecting; with no active
		 * network the result is false.
		 */
		private boolean isOnline(Context context)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) 
			    return true;
			else 
			    return false;
		}
		
		/**
		 * Alert with a centred message and an OK button that only closes it.
		 */
		private void noNetwork(Context context) {
			  AlertDialog.Builder noNet = new AlertDialog.Builder(context);
			  noNet.setMessage(getString(R.string.no_network));
			  noNet.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {    }  });
			    AlertDialog dialog = noNet.create();
			    dialog.show(); 
			    TextView v = (TextView)dialog.findViewById(android.R.id.message);
				v.setGravity(Gravity.CENTER);
			}
		
		/**
		 * onResume selects the path in onPostExecute: false always rebuilds the tiles, while true
		 * reuses them when the camera count is unchanged.
		 */
		private void loadCameraData(int position, boolean onResume) {
			new AsyncLoadCameraData(position, onResume).execute();
		}
		
		/**
		 * Runs the login request on a background thread, showing a spinner meanwhile, then updates
		 * the tiles on the UI thread.
		 */
		private class AsyncLoadCameraData extends AsyncTask<Void, Void, String> {
			private int position;
			private boolean onResume;
			
			public AsyncLoadCameraData(int position, boolean onResume) {
				this.position = position;
				this.onResume = onResume;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner can be dismissed with the back button but not by touching outside
				// it.
				progressDialog = ProgressDialog.show(MatrixGalleryView.this, null, getString(R.string.please_wait), true, true);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			
			
			@Override
			protected String doInBackground(Void... params) {
				// Any exception, including malformed JSON, becomes a null result, which
				// onPostExecute reports as an invalid response.
				try {
					return getUserData();
				} catch (Exception e) {e.printStackTrace();
					return null;
				}
			}
			@Override
			protected void onPostExecute(String result) {	
				super.onPostExecute(result);
				TalnoNexApplication veApp = (TalnoNexApplication)MatrixGalleryView.this.getApplication();
				 // The old camera list is dropped even when the load fails, so after a failure
				 // camerasinfo is empty.
				 camerasinfo.clear();
				 progressDialog.dismiss();
				 // An offline load has told the user already; a failed one says so here.
				 if(result == null || !result.equalsIgnoreCase("1")) {
					 if(result == null)
						 new AlertDialog.Builder(MatrixGalleryView.this).setMessage("Error: Invalid Response. Try Again")
						 	.setPositiveButton(getString(R.string.ok), null).show();
					 return;
				 }
				 ArrayList<SubGroup> sb_Grp_arr = new ArrayList<SubGroup>();
				 
				 // The flattened list has one header entry per group only when there are several
				 // groups; each subgroup is then followed by one copy of itself per camera. With
				 // one group whose subgroups A and B have 2 and 1 cameras, the list is A, A, A, B,
				 // B, so position 3 selects B.
				 if(veApp.getGrpsArr().length > 1) {
					 for(int i = 0; i < veApp.getGrpsArr().length; i++) {
			 				sb_Grp_arr.add(new SubGroup());
			 				for(int j =0; j < veApp.getGrpsArr()[i].getSubgrps().length; j++) {
			 					sb_Grp_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j]);
			 					for(int k =0; k < veApp.getGrpsArr()[i].getSubgrps()[j].getCameras().length; k++)
			 	 					sb_Grp_arr.add(veApp.getGrpsArr()[i].getSubgrps()[j]);
			 				}
					 }
				 } else {
					 // With a single group no header entries are added.
					 for(int j =0; j < veApp.getGrpsArr()[0].getSubgrps().length; j++) {
						 sb_Grp_arr.add(veApp.getGrpsArr()[0].getSubgrps()[j]);
	 					for(int k =0; k < veApp.getGrpsArr()[0].getSubgrps()[j].getCameras().length; k++)
	 	 					sb_Grp_arr.add(veApp.getGrpsArr()[0].getSubgrps()[j]);
	 				}
				 }

				 // The cameras are copied from the subgroup at the saved position, in server
				 // order, which fixes each camera's index.
				 for(int i = 0; i < sb_Grp_arr.get(position).getCameras().length; i++)
					camerasinfo.add(sb_Grp_arr.get(position).getCameras()[i]);
				
			 	// The tiles are built again when the sub group's cameras changed meanwhile.
			 	if(!onResume || videoArr.length != camerasinfo.size()) {
			 		for(int i = 0; videoArr != null && i < videoArr.length; i++)
			 			root_view.removeView(videoArr[i]);
			 		initializeViews();
			 	}
			 	else
			 	{
			 		// Same camera count: each existing tile gets the new name and status, and live
			 		// ones get a new player.
			 		for(int i = 0; i < camerasinfo.size(); i++)
			 		{
			 			if(camerasinfo.get(i).getCamStatus().equalsIgnoreCase("camon"))
			 			{
			 				videoArr[i].findViewById(R.id.progress).setVisibility(View.VISIBLE);
			 				videoArr[i].findViewById(R.id.videoview).setVisibility(View.VISIBLE);
			 				((TextView)videoArr[i].findViewById(R.id.title)).setText(camerasinfo.get(i).getCamName());
			 				videoArr[i].findViewById(R.id.imageview).setVisibility(View.GONE);
			 				setPlayer(i, videoArr[i]);
			 			}
			 			else
			 			{
			 				videoArr[i].findViewById(R.id.imageview).setVisibility(View.VISIBLE);
			 				videoArr[i].findViewById(R.id.videoview).setVisibility(View.GONE);
			 				((TextView)videoArr[i].findViewById(R.id.title)).setText(camerasinfo.get(i).getCamName());
			 				if(camerasinfo.get(i).getCamStatus().equalsIgnoreCase("camoff"))
			 					videoArr[i].findViewById(R.id.imageview).setBackgroundResource(R.drawable.camera_off);
			 				else
			 					videoArr[i].findViewById(R.id.imageview).setBackgroundResource(R.drawable.camera_down);
				 			playerArr[i] =  null;
			 			}
			 		}
			 	}
			}
		}
		/**
		 * Logs in with the stored credentials and old token, and on result "1" stores the new
		 * token and the parsed groups, subgroups and cameras. It returns "0" when offline and null
		 * on a network error.
		 */
		private String getUserData() throws JSONException {
		 		String result;
		 		// This runs on the background thread, so the alert is posted to the UI thread.
		 		if(!isOnline(this)) {
		 			runOnUiThread(new Runnable() {
		 				public void run() { noNetwork(MatrixGalleryView.this); }
		 			});
		 			result = "0";
		 		} else {
		 			ArrayList<SubGroup> sub_grpArr = new ArrayList<SubGroup>();
		 			HttpClient httpclient = new DefaultHttpClient();
		 			HttpPost httppost = new HttpPost(getString(R.string.base_url)+"index.php");
		 			String html = ""; 
		 			try {
		 				// The form fields are URL-encoded into the POST body.
		 				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		 				nameValuePairs.add(new BasicNameValuePair("action", "login"));
		 				nameValuePairs.add(new BasicNameValuePair("username", myPrefs.getString("username", "")));
		 				nameValuePairs.add(new BasicNameValuePair("password", myPrefs.getString("password", "")));
		 				nameValuePairs.add(new BasicNameValuePair("os", "android"));
		 				nameValuePairs.add(new BasicNameValuePair("device", "phone"));
		 				nameValuePairs.add(new BasicNameValuePair("oldtoken", myPrefs.getString("token", "")));
		 				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		 				HttpResponse response = httpclient.execute(httppost);
		 				BufferedReader rd = new BufferedReader(new InputStreamReader( response.getEntity().getContent() ));

		 				String line = "";  
		 	            StringBuffer responseBuffer = new StringBuffer();
		 				// readLine drops line breaks, so the lines are joined without them before
		 				// JSON parsing.
		 				while ((line = rd.readLine()) != null) {
		 		            responseBuffer.append(line);
		 		        }
		 				rd.close();
		 				html = responseBuffer.toString();
		 			} catch (ClientProtocolException e) {
		 				return null;
		 			} catch (IOException e) {
		 				return null;
		 			}
		 			
		 			// result, user_idx and token must all be present; getString throws
		 			// JSONException otherwise, and doInBackground turns that into null.
		 			JSONObject jObject = new JSONObject(html);
		 			result = jObject.getString("result");
		 			String userid = jObject.getString("user_idx");
		 			String token = jObject.getString("token");

		 			// Nothing is stored unless the server returns "1"; any other value goes back
		 			// unchanged.
		 			if(result.equalsIgnoreCase("1")) {
		 				SharedPreferences.Editor prefsEditor = myPrefs.edit();
		 				prefsEditor.putString("token", token);
		 				prefsEditor.commit();
		 				// The "data" value is read as a string and parsed again, so it may be a
		 				// JSON array or a string holding one.
		 				JSONArray data = new JSONArray(jObject.getString("data"));
		 				Group[] groupsArr = new Group[data.length()];
		 				for(int i = 0; i < data.length(); i++){
		 					Group groupObj = new Group();
		 					JSONObject groups = new JSONObject(data.getString(i));
	
		 					groupObj.setGrpId(groups.getString("group_idx"));
		 					groupObj.setGrpName(groups.getString("group_name"));
	
		 					JSONArray subgroups = new JSONArray(groups.getString("subgroups"));
		 					SubGroup[] subgroupsArr = new SubGroup[subgroups.length()];
	
		 					// Each group's header entry goes into sub_grpArr before that group's
		 					// subgroups.
		 					sub_grpArr.add(getDummySubGroup(groups.getString("group_name")));
		 					for(int j = 0; j < subgroups.length(); j++){
		 						SubGroup subGrpObj = new SubGroup();
		 						JSONObject subgroupsObj = new JSONObject(subgroups.getString(j));
	
		 						subGrpObj.setSubgrpId(subgroupsObj.getString("subgroup_idx"));
		 						subGrpObj.setSubgrpName(subgroupsObj.getString("subgroup_name"));
	
		 						JSONArray cameras = new JSONArray(subgroupsObj.getString("cameras"));
		 						VECamera[] cameraArr = new VECamera[cameras.length()];
	
		 						for(int k = 0; k < cameras.length(); k++){
		 							JSONObject camerasObj = new JSONObject(cameras.getString(k));
		 							VECamera cameraCustObj = new VECamera();
		 							
		 							cameraCustObj.setCamId(camerasObj.getString("camera_idx"));
		 							cameraCustObj.setCamName(camerasObj.getString("camera_name"));
		 							cameraCustObj.setIsDef(camerasObj.getString("is_default"));
		 							cameraCustObj.setCamUrl(camerasObj.getString("url"));
		 							cameraCustObj.setCamStatus(camerasObj.getString("camerastatus"));
		 							cameraCustObj.setConfServer(camerasObj.getString("confserver"));
		 							// The aspect ratio is parsed as a number; setPlayer and
		 							// showGallery use it for video sizing.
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
		 				// The parsed data is shared through the application object, which
		 				// onPostExecute reads next.
		 				TalnoNexApplication veApp = (TalnoNexApplication)getApplication();
		 				veApp.setToken(token);
		 				veApp.setUser_id(userid);
		 				veApp.setGrpsArr(groupsArr);
		 				veApp.setSub_grpsArr(sub_grpArr);
		 			}
				}
				return result;
			}
	 
	 // placeholder entry that marks the start of a group in the subgroup list
	 private SubGroup getDummySubGroup(final String groupName) {
			SubGroup dummy = new SubGroup();
			dummy.setSubgrpName(groupName);
			// Only a name and this id are set; no camera array is assigned.
			dummy.setSubgrpId("%%");
			
			return dummy;
	 }
	 
}
