/*
 * Stand-in for the video surface of ExoPlayer r1, which no registry serves: a SurfaceView that
 * keeps a given width to height ratio when it is measured.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {
	private float videoAspectRatio;

	public VideoSurfaceView(Context context) {
		super(context);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoWidthHeightRatio(float widthHeightRatio) {
		if (videoAspectRatio != widthHeightRatio) {
			videoAspectRatio = widthHeightRatio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (videoAspectRatio > 0 && height > 0) {
			if ((float) width / height > videoAspectRatio)
				width = (int) (height * videoAspectRatio);
			else
				height = (int) (width / videoAspectRatio);
			setMeasuredDimension(width, height);
		}
	}
}
