/*
 * Covers the timeline on Front Door's single-camera screen and the hour screen that a timeline tap
 * opens. Setup logs in and opens Front Door from the camera list. Helpers show the timeline, pick
 * a day through the DatePicker fragment, and tap at an x position computed from the view's
 * pixels-per-second scale. Tests check the empty-day state, the day's events with the hour-tap
 * extras and drawn positions, a refused day, recreation while the picker is open, and refresh.
 * They also check the hour list's paging, and playing, pausing and leaving a recording.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talnonex.surveillance.data.SingleViewTimelineActivity;
import net.talnonex.surveillance.data.TimeLineView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TimelineTest extends AppTest {
	/** 2026-08-01 00:00 in the timeline's wall-clock seconds: the day of the data file's events. */
	private static final long DAY = 1785542400L;
	/**
	 * The Front Door screen opened before each test; the helpers read its views.
	 */
	private SingleView single;

	@Before
	public void openFrontDoor() {
		logIn("demo", "demo123");
		SelectSubGroup list = start(SelectSubGroup.class, new Intent(app, SelectSubGroup.class));
		shadowOf(list.getListView()).populateItems();
		// Row 2 of the camera list is Front Door.
		shadowOf(list.getListView()).performItemClick(2);
		single = follow(list, SingleView.class);
		waitForAnswer();
	}

	private View view(int id) {
		return single.findViewById(id);
	}

	private void showTimeline() {
		single.showTimeLine(null);
		// Half a second of looper time lets the work that showing the timeline posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void pickDate(int year, int month, int day) {
		view(R.id.change_date).performClick();
		// The picker is a DialogFragment that appears after a looper pass; its dialog is reached
		// by the fragment's tag.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) single.getFragmentManager()
				.findFragmentByTag("DatePicker")).getDialog();
		// updateDate counts months from zero.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK button's result is handled on the looper, so this pass lets the chosen day start
		// loading.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the timeline inside the given hour of its day. */
	private Intent tapHour(double hour) {
		TimeLineView timeline = (TimeLineView) view(R.id.timeline_view);
		// Seconds into the day times pixels per second, plus 30: a value of 10.5 gives 30 + 37800
		// × ppt.
		float x = (float) (30 + hour * 3600 * timeline.getPixelPerTime());
		// The down event carries the position, and performClick follows it as the click.
		view(R.id.act_timeline).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
		view(R.id.act_timeline).performClick();
		return nextStarted(single);
	}

	@Test
	public void showAndHideTheTimelineOfADayWithoutEvents() {
		showTimeline();
		assertEquals(View.VISIBLE, view(R.id.timeline).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.timeline_header).getVisibility());
		assertEquals(View.GONE, view(R.id.showtimelinebut).getVisibility());
		// With nothing recorded that day, the no-recording notice appears once the load finishes.
		waitFor(() -> view(R.id.no_recording).getVisibility() == View.VISIBLE);

		single.hideTimeLine(null);
		assertEquals(View.GONE, view(R.id.timeline).getVisibility());
		assertEquals(View.GONE, view(R.id.no_recording).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.showtimelinebut).getVisibility());
	}

	@Test
	public void changeDateLoadsThatDaysEventsAndAnHourTapOpensThem() {
		showTimeline();
		pickDate(2026, 7, 1);
		waitFor(() -> "01 Aug".equals(((TextView) view(R.id.timeline_h_text)).getText().toString()));
		assertEquals(View.GONE, view(R.id.no_recording).getVisibility());

		Intent hour = tapHour(10.5);
		assertEquals(SingleViewTimelineActivity.class.getName(), hour.getComponent().getClassName());
		// A tap inside 10:00 to 11:00 sends that hour's two events.
		assertEquals(Arrays.asList(5001, 5002), hour.getIntegerArrayListExtra("dialg_events_ids"));
		assertEquals(Arrays.asList(1, 2), hour.getIntegerArrayListExtra("dialg_events_name"));
		// utc_start is the start of the hour, not the tap point: DAY + 36000 for a tap at 10.5.
		assertEquals(DAY + 10 * 3600, hour.getDoubleExtra("utc_start", 0), 0);

		// The 10:20 to 10:30 block is drawn across its ten minutes, 10:05's mark a quarter hour before it.
		TimeLineView timeline = (TimeLineView) view(R.id.timeline_view);
		List<float[]> lines = new ArrayList<float[]>();
		// A Canvas that records each drawLine as its x, stroke width and colour, with the colour
		// stored as a float.
		timeline.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lines.add(new float[] { startX, paint.getStrokeWidth(), paint.getColor() });
			}
		});
		double ppt = timeline.getPixelPerTime();
		int firstColor = app.getResources().getIntArray(R.array.event_colors)[0];
		// The first line in the first event colour is the 10:05 mark; the block is the line whose
		// stroke is 600 seconds wide.
		float[] mark = lines.stream().filter(l -> l[2] == firstColor).findFirst().get();
		float[] block = lines.stream().filter(l -> Math.abs(l[1] - 600 * ppt) < 0.01).findFirst().get();
		// Strokes are centred on x, so the block's left edge is x minus half its width, and it
		// must lie 900 seconds after the mark, within one pixel.
		assertEquals(mark[0] + 900 * ppt, block[0] - block[1] / 2, 1);

		// A day the server refuses shows no events, not the day before's.
		prefs.edit().putString("token", "stale").commit();
		// The next day, requested with the stale token.
		pickDate(2026, 7, 2);
		waitFor(() -> view(R.id.no_recording).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theScreenMadeAgainWhileThePickerIsOpenShowsTheCamera() {
		// A second screen built from the same intent, so that recreate can be driven through its
		// controller.
		ActivityController<SingleView> screen = Robolectric.buildActivity(SingleView.class, single.getIntent()).setup();
		waitForAnswer();
		screen.get().findViewById(R.id.change_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreated while the date picker is still open.
		screen.recreate();
		waitForAnswer();
		assertEquals("Front Door", ((TextView) screen.get().findViewById(R.id.cam_name)).getText().toString());
	}

	@Test
	public void refreshLoadsTheDayAgain() {
		showTimeline();
		pickDate(2026, 7, 1);
		waitFor(() -> view(R.id.progress).getVisibility() == View.GONE);
		view(R.id.refresh).performClick();
		// The progress view shows at once on refresh and hides when the reload ends, with the
		// events still shown.
		assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
		waitFor(() -> view(R.id.progress).getVisibility() == View.GONE);
		assertEquals(View.GONE, view(R.id.no_recording).getVisibility());
	}

	private ActivityController<SingleViewTimelineActivity> openHour() {
		showTimeline();
		pickDate(2026, 7, 1);
		waitFor(() -> "01 Aug".equals(((TextView) view(R.id.timeline_h_text)).getText().toString()));
		// Builds the hour screen from the intent that a tap at 10.5 starts, which covers 10:00 to
		// 11:00.
		return Robolectric.buildActivity(SingleViewTimelineActivity.class, tapHour(10.5)).setup();
	}

	private static ListView list(SingleViewTimelineActivity hour) {
		return hour.getListView();
	}

	private static void tapEvent(SingleViewTimelineActivity hour, int row) {
		shadowOf(list(hour)).populateItems();
		shadowOf(list(hour)).performItemClick(row);
		waitFor(() -> true);
	}

	@Test
	public void theHoursEventsAreListedAndPrevAndNextMoveAnHour() {
		ActivityController<SingleViewTimelineActivity> screen = openHour();
		SingleViewTimelineActivity hour = screen.get();
		ListView events = list(hour);
		// 10:00 to 11:00 holds two events.
		assertEquals(2, events.getAdapter().getCount());
		View row = events.getAdapter().getView(0, null, events);
		assertEquals("10:05:00 AM", ((TextView) row.findViewById(R.id.event_time)).getText().toString());
		assertEquals(app.getResources().getIntArray(R.array.event_colors)[0],
				((ColorDrawable) row.findViewById(R.id.event_color).getBackground()).getColor());

		hour.findViewById(R.id.next).performClick();
		// next moves to 11:00, which holds one event.
		assertEquals(1, events.getAdapter().getCount());
		assertEquals("11:00 AM - 12:00 PM", ((TextView) hour.findViewById(R.id.header_text)).getText().toString());
		hour.findViewById(R.id.prev).performClick();
		hour.findViewById(R.id.prev).performClick();
		// Two presses of prev step back to 9:00, which has none.
		assertEquals(0, events.getAdapter().getCount());

		// Made again without the day's events, the screen keeps its hour.
		SingleViewTimelineActivity again = screen.recreate().get();
		again.findViewById(R.id.next).performClick();
		// Recreated at 9:00, next lands on 10:00, so the hour survived recreation.
		assertEquals("10:00 AM - 11:00 AM", ((TextView) again.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void aTappedEventPlaysItsRecordingAndBackReturnsToTheList() throws Exception {
		// Only 5002's recording is a known stream, so row 1 plays.
		knowStream(baseUrl + "recordings/5002.m3u8");
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer created, so the last one can be taken as the recording's
		// player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<SingleViewTimelineActivity> screen = openHour();
		SingleViewTimelineActivity hour = screen.get();
		tapEvent(hour, 1);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return hour.findViewById(R.id.progress).getVisibility() == View.GONE;
		});
		assertEquals(View.VISIBLE, hour.findViewById(R.id.videoview).getVisibility());
		assertEquals(View.GONE, list(hour).getVisibility());
		assertEquals(View.GONE, hour.findViewById(R.id.progress).getVisibility());
		MediaPlayer playing = players.get(players.size() - 1);
		// Pausing the screen stops playback, and resuming restarts it.
		screen.pause();
		assertFalse(playing.isPlaying());
		screen.resume();
		assertTrue(playing.isPlaying());

		// Back closes the player and returns to the list with paging visible.
		hour.onBackPressed();
		assertEquals(View.VISIBLE, list(hour).getVisibility());
		assertEquals(View.GONE, hour.findViewById(R.id.videoview).getVisibility());
		assertEquals(View.VISIBLE, hour.findViewById(R.id.next).getVisibility());

		// An answer that comes after back starts nothing.
		shadowOf(list(hour)).performItemClick(1);
		hour.onBackPressed();
		// Forty steps of 50 ms looper time, each with a 25 ms real sleep, give the late answer
		// time to arrive and be handled.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
		assertEquals(View.GONE, hour.findViewById(R.id.videoview).getVisibility());

		// Back from the next hour's event shows that hour.
		hour.findViewById(R.id.next).performClick();
		shadowOf(list(hour)).populateItems();
		shadowOf(list(hour)).performItemClick(0);
		// Going back from an 11:00 event shows 11:00, not the hour the screen opened on.
		hour.onBackPressed();
		assertEquals("11:00 AM - 12:00 PM", ((TextView) hour.findViewById(R.id.header_text)).getText().toString());
	}

	@Test
	public void aRefusedUrlAFailedStreamAndTheEndReturnToTheList() {
		SingleViewTimelineActivity hour = openHour().get();
		String token = prefs.getString("token", "");
		prefs.edit().putString("token", "stale").commit();
		// With a stale token the recording's address is refused, and the list returns without
		// video.
		tapEvent(hour, 0);
		waitFor(() -> list(hour).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, hour.findViewById(R.id.videoview).getVisibility());

		// a stream the player can't open
		prefs.edit().putString("token", token).commit();
		// 5001 is not a known stream here, so the player cannot open it.
		tapEvent(hour, 0);
		waitFor(() -> list(hour).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, hour.findViewById(R.id.prev).getVisibility());

		// a recording that plays to its end
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(baseUrl + "recordings/5001.m3u8"),
				new ShadowMediaPlayer.MediaInfo(1000, 100));
		// The MediaInfo above gives 5001 a 1000 ms duration and a 100 ms preparation delay, so it
		// can play to its end.
		tapEvent(hour, 0);
		waitFor(() -> {
			// Steps of 300 ms run the short clip to its end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			return list(hour).getVisibility() == View.VISIBLE;
		});
		assertEquals(View.GONE, hour.findViewById(R.id.videoview).getVisibility());
		assertTrue(hour.findViewById(R.id.next).getVisibility() == View.VISIBLE);
	}
}
