package net.talnonex.surveillance.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.Locale;

import net.talnonex.surveillance.R;

/**
 * Draws a scrollable 24-hour timeline with tick marks, hour labels and event markers above the
 * axis. The view must sit in a RelativeLayout inside a HorizontalScrollView, and its context must
 * be an Activity.
 */
public class TimeLineView extends View 
{
	private TalnoNexEvent events_arr[];
	
	private int divisionsPerHour=6;
	private int totalHours=24;
	private int marginLeft=23;
	private int marginTop;
	
	private int oneDiv=25;
	
	private int minuts_line=12;
	private int hrs_line=24;
	private int timeMarginRight=16;
	private int timeMarginTop=37;
	
	private int strk_width=2;
	
	private long millis;
	private Time time=new Time();
	private int colorlenght[] ={100,100,100,100,100,100,100,100};
	private int priority[] ={2,3,1,4,6,5,8,7};
	private int event_colors[];
	private double pixelPerTime;
	private Paint xAxis=new Paint();
	private Paint yAxis=new Paint();
	private Paint xAxis_bg=new Paint();
	private Paint xText=new Paint();
	private Paint noEventText=new Paint();
	private Paint event=new Paint();
	private Paint block_event=new Paint();
	private static final int TOTAL_EVENTS=8;
	private int scrollTo=0,half_width;
	private Context context;
	public TimeLineView(Context context)
	{
		 super(context);
		 this.context = context;
		 initializeView();
	}
	
	public TimeLineView(Context context, AttributeSet attrs) 
	{
	   super(context, attrs);
	   this.context=context;
	   initializeView();
	    
	}
	
	/*
	Draw the timeline with all the parameter and add events.
	 */
	@Override
	public void draw(Canvas canvas) 
	{
		super.draw(canvas);
		time.set(millis);
		int i=0;
		Calendar c = Calendar.getInstance(new Locale("en","US"));
		c.setTimeInMillis(millis);
		// Runs 0..144 inclusive, so there is a closing tick and label at the right end. Each
		// full-hour tick advances the calendar by one hour.
		for(;i<=totalHours*divisionsPerHour;i++)
		{	
			//draw background of x axis
			canvas.drawLine(marginLeft+i*oneDiv,marginTop,marginLeft+(i+1)*oneDiv,marginTop, xAxis);
			canvas.drawLine(marginLeft+i*oneDiv,marginTop,marginLeft+(i+1)*oneDiv,marginTop, xAxis_bg);
			if(i%divisionsPerHour==0)// on each full hour
			{
				//draw the hour lines on x Axis
				canvas.drawLine(marginLeft+(i*oneDiv+strk_width),marginTop+hrs_line,marginLeft+(i*oneDiv+strk_width) ,marginTop,xAxis);
				// Calendar.HOUR is 0-11, so 0 is shown as 12.
				int hour = c.get(Calendar.HOUR);
				if(hour==0)
					hour=12;
				//display the time
				if(c.get(Calendar.AM_PM)==Calendar.AM)
					canvas.drawText(String.valueOf(hour) +":00 am", marginLeft+i*oneDiv-timeMarginRight, marginTop + timeMarginTop, xText);
				else
					canvas.drawText(String.valueOf(hour)+":00 pm", marginLeft+i*oneDiv-timeMarginRight, marginTop + timeMarginTop, xText);
				c.add(Calendar.HOUR, 1);
			}
			else //draw minute lines on x axis
				canvas.drawLine(marginLeft+i*oneDiv + strk_width,marginTop+minuts_line,marginLeft+i*oneDiv + strk_width , marginTop+strk_width, yAxis);
		}
		// there are some events to plot
		if(events_arr != null && events_arr.length > 0)
		{
			// Reset on each draw so the scroll follows the rightmost event currently plotted.
			scrollTo = 0;
			//loop through the complete event array in the priority order loop
			for(int event_no=0;event_no<TOTAL_EVENTS;event_no++)
			{
				// Reset on each priority pass. A block end with no earlier start is measured from
				// the timeline start, in the events' own seconds.
				long event_start_time = millis/1000 + time.gmtoff;
				for(i=0;i < events_arr.length;i++)
				{
					//plotting the event at priority event_no.
					event.setColor(event_colors[priority[event_no] - 1]);
					block_event.setColor(event_colors[priority[event_no] - 1]);
					// Types are drawn in the order of the priority array, so types later in it
					// paint over earlier ones.
					if(priority[event_no] == events_arr[i].getEvent())
					{
						boolean is_block_event=false;
						// events of type 2, 3 and 8 span a time block
						is_block_event|=(priority[event_no] == 2);
						is_block_event|=(priority[event_no] == 3);
						is_block_event|=(priority[event_no] == 8);
						if(is_block_event)
						{
							// Status 0 marks a block start. Any other status closes the block
							// begun by the last start of the same type.
							if(events_arr[i].getStatus() == 0)//start of the block event
							{
								event_start_time = events_arr[i].getTimestamp();
							}
							else //end of the block event
							{
								// Stroke width is the block duration in pixels: a 600 s block at
								// density 1 is 600 × 0.0417 ≈ 25 px.
								block_event.setStrokeWidth((float) (pixelPerTime * (events_arr[i].getTimestamp() - event_start_time)));
								// Timestamps are in seconds. X is the block's middle as an offset
								// from the timeline start, minus the local GMT offset, so the line
								// spans the block. Two hours after the start at density 1 gives
								// 23 + 7200 × 0.0417 = 323 px.
								canvas.drawLine((float)(marginLeft+pixelPerTime*((events_arr[i].getTimestamp() + event_start_time) / 2.0 - millis/1000 - time.gmtoff)),marginTop-strk_width-colorlenght[priority[event_no]-1],marginLeft+(float)(pixelPerTime*((events_arr[i].getTimestamp() + event_start_time) / 2.0 - millis/1000 - time.gmtoff)), marginTop - strk_width, block_event);
								if(scrollTo < (int)(marginLeft+(pixelPerTime*(events_arr[i].getTimestamp() - millis/1000 - time.gmtoff))))
									scrollTo = (int)(marginLeft+(pixelPerTime*(events_arr[i].getTimestamp() - millis/1000 - time.gmtoff)));
							}
						}
						else
						{
							//plotting small event lines on the timeline with height depending on priority
							canvas.drawLine((float)(marginLeft+pixelPerTime*(events_arr[i].getTimestamp() - millis/1000 - time.gmtoff)),marginTop-strk_width-colorlenght[priority[event_no]-1],marginLeft+(float)(pixelPerTime*(events_arr[i].getTimestamp() - millis/1000 - time.gmtoff)), marginTop - strk_width, event);
							if(scrollTo < (int)(marginLeft+(pixelPerTime*(events_arr[i].getTimestamp() - millis/1000 - time.gmtoff))))
								scrollTo = (int)(marginLeft+(pixelPerTime*(events_arr[i].getTimestamp() - millis/1000 - time.gmtoff)));
						}
					}
				}
			}
		}
		//scroll to the latest event on timeline.
		HorizontalScrollView  hs;
		// Throws ClassCastException unless the parent is a RelativeLayout whose parent is a
		// HorizontalScrollView.
		hs=(HorizontalScrollView) ((RelativeLayout)getParent()).getParent();
		// Subtracting half the screen width centres the latest event on screen.
		hs.scrollTo(scrollTo-half_width,0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Three left margins plus 144 divisions. At density 1: 23 + 3600 + 46 = 3669 px. Height is
		// taken from the spec whatever its mode.
		int width = (marginLeft+divisionsPerHour*totalHours*oneDiv) + (2*marginLeft);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width,height);
	}
	
	//fetching total events and storing it
	public void setEvents_arr(TalnoNexEvent events[])
	{
		// Stored by reference. No redraw is requested here.
		this.events_arr = events;
	}
	
	private void initializeView()
	{
		//initializing paint with data , and scaling according to density of the device for consistency across devices
		strk_width = scaleForDensity(strk_width);
		xAxis.setColor(getResources().getColor(R.color.x_axis));
		yAxis.setColor(getResources().getColor(R.color.x_axis));
		xAxis.setStrokeWidth(strk_width*2);
		yAxis.setStrokeWidth(strk_width);
		xAxis_bg.setColor(getResources().getColor(R.color.x_axis_bg));
		xAxis_bg.setStrokeWidth(scaleForDensity(17));
		xText.setColor(getResources().getColor(R.color.x_axis));
		xText.setTextSize(scaleForDensity(14));
		noEventText.setColor(getResources().getColor(R.color.x_axis));
		noEventText.setTextSize(scaleForDensity(18));
		event.setStrokeWidth(scaleForDensity(2));
		time.setToNow();
		event_colors = context.getResources().getIntArray(R.array.event_colors);
		//calculating half of the screen width, used to center the scroll position
		DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        half_width = displaymetrics.widthPixels/2;
        //scale all the measure unit on the basis of density of the device.
        for(int i=0;i<colorlenght.length;i++)
		{
			colorlenght[i] = scaleForDensity(colorlenght[i]);
			// Indexes 3, 4 and 5 (types 4, 5 and 6) get shorter markers: 75%, 25% and 50% of 100
			// dp. At density 2 that is 150, 50 and 100 px.
			if(i==3 || i==4 || i==5)
			{
				switch(i)
				{
					case 3:colorlenght[i] = (int)(colorlenght[i] *0.75);
							break;
					case 4:colorlenght[i] = (int)(colorlenght[i] *0.25);
							break;
					case 5:colorlenght[i] = (int)(colorlenght[i] *0.5);
							break;
				}
			}
		}
		marginTop=scaleForDensity(95);
		marginLeft=scaleForDensity(marginLeft);
		  // oneDiv has to be scaled before pixelPerTime is computed from it. At density 1 that
		  // gives 25 × 6 / 3600 ≈ 0.0417 px per second.
		  oneDiv=scaleForDensity(oneDiv);
		  
		minuts_line=scaleForDensity(minuts_line);
		 hrs_line=scaleForDensity(hrs_line);
		 timeMarginRight=scaleForDensity(timeMarginRight);
		 timeMarginTop=scaleForDensity(timeMarginTop);
		//calculating pixels per seconds to float the events
		pixelPerTime = (oneDiv*divisionsPerHour)/3600.0;
	}
	
	/**
	 * Start of the timeline in milliseconds. Does not trigger a redraw.
	 */
	public void setTime(long millis)
	{
		this.millis = millis;
	}
	
	// convert unit from pixel size to device density.
	int scaleForDensity(int y)
	 {
		 // Converts dp to px and truncates toward zero.
		 return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,y, getResources().getDisplayMetrics());
	 }
	
	public double getPixelPerTime()
	{
		return pixelPerTime;
	}
}
