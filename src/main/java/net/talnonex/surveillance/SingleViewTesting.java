/*
 * Opens the single_view layout and at once plays one fixed RTSP video address in its VideoView. It
 * uses no intent extras or preferences.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

public class SingleViewTesting extends Activity{

	private VideoView mVideoView; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_view);
		
		mVideoView = (VideoView) findViewById(R.id.video_view);
	       mVideoView.setVideoURI(Uri.parse("rtsp://media.example:1935/vod/mp4:sample.mp4"));
	       // The view is made visible before playback starts.
	       mVideoView.setVisibility(View.VISIBLE);
	  
	       mVideoView.start();
	}

}
