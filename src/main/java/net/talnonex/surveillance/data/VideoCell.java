package net.talnonex.surveillance.data;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Cell holding a 200×113 dp video view, centred horizontally, and a red title text view.
 */
public class VideoCell extends RelativeLayout {
	private VideoView mVideoView;
	private TextView title;
	
	public VideoCell(Context context) {
		super(context);
		setUpViews(context);
	}

	private void setUpViews(Context context){
		mVideoView = new VideoView(context);
		this.mVideoView.setId(0);
		RelativeLayout.LayoutParams lp;
		lp=new RelativeLayout.LayoutParams(dpToPx(200), dpToPx(113));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);		
		mVideoView.setLayoutParams(lp);
		
		addView(this.mVideoView);
		title = new TextView(context);
		title.setId(1);
		title.setTextColor(Color.RED);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(title);
	}
	
	/**
	* This method converts dp unit to equivalent device specific value in pixels. 
	* 
	* @param dp A value in dp (Device independent pixels). Unit to convert into pixels dependent upon screen density.
	* 
	* @return An int value to represent px equivalent to dp depending on device screen density.
	*/
	private int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Scales by the logical density. At density 2 the video is 400×226 px.
		return Math.round(dp * displayMetrics.density);
	}
}
