/*
 * Exercises the single-camera screen, opened the way a user reaches it: by tapping a row of the
 * camera list after logging in. Row 2 is the live Front Door, row 3 the switched-off Lobby, and
 * row 9 a camera that is down. Tests read the settings dialog's rows and compare state images and
 * live-button icons by resource id. They drive the audio, video, default-camera and live-button
 * requests, and the failures from a stale token or a stopped server. Navigation to the matrix
 * screen, About and log-out is checked through the next started intent.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SingleViewTest extends AppTest {

	/**
	 * Only Front Door's stream is made known; it is the live camera these tests play.
	 */
	@Before
	public void logInAndKnowTheStreams() {
		logIn("demo", "demo123");
		knowStream(baseUrl + "live/101.m3u8");
	}

	/** Opens the camera at that row of the camera list, as a tap there does. */
	private SingleView open(int row) {
		SelectSubGroup list = start(SelectSubGroup.class, new Intent(app, SelectSubGroup.class));
		ListView lv = list.getListView();
		// The list view gets no layout pass here, so its rows are built before the click.
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(row);
		SingleView single = follow(list, SingleView.class);
		waitForAnswer();
		return single;
	}

	/**
	 * Opens the settings dialog and returns its rows as text, so a row can be matched by name.
	 */
	private List<String> settings(SingleView single) {
		single.SettingsClicked(null);
		return dialogRows(R.id.slv);
	}

	private void tapSetting(SingleView single, String row) {
		// Looks the row up by text because the rows differ with camera state; a missing row fails
		// with its name as the message.
		int index = settings(single).indexOf(row);
		assertTrue(row, index >= 0);
		tapDialogRow(R.id.slv, index);
	}

	/**
	 * Resource id of the ImageView's drawable; background below gives the view's background
	 * resource instead.
	 */
	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void liveCameraPlaysAndShowsItsSettingsAndLiveButtons() {
		SingleView single = open(2);
		assertEquals(View.VISIBLE, single.findViewById(R.id.video_view).getVisibility());
		assertEquals(View.GONE, single.findViewById(R.id.imageview).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, single.findViewById(R.id.progress_video).getVisibility());
		assertEquals(Arrays.asList("Camera List", "Turn Audio Off", "Turn Video Off", "Default View", "Log Out", "About"),
				settings(single));
		// five live buttons: light, audioclip, outputport (on), recording, custom1
		assertEquals(View.VISIBLE, single.findViewById(R.id.liveViewAvailable).getVisibility());
		assertEquals(R.drawable.light_off_white, image(single.findViewById(R.id.but11)));
		assertEquals(R.drawable.audioclip_white, image(single.findViewById(R.id.but3)));
		assertEquals(R.drawable.outputport_on_white, image(single.findViewById(R.id.but1)));
		assertEquals(R.drawable.record_off_white, image(single.findViewById(R.id.but2)));
		assertEquals(R.drawable.custom1_off_white, image(single.findViewById(R.id.but10)));
		// but4 is not one of Front Door's live buttons, so it stays hidden.
		assertEquals(View.GONE, single.findViewById(R.id.but4).getVisibility());
	}

	@Test
	public void offAndDownCamerasShowTheirImage() {
		SingleView lobby = open(3);
		assertEquals(View.VISIBLE, lobby.findViewById(R.id.imageview).getVisibility());
		assertEquals(View.GONE, lobby.findViewById(R.id.video_view).getVisibility());
		assertEquals(R.drawable.camera_off, background(lobby.findViewById(R.id.imageview)));
		assertEquals(Arrays.asList("Camera List", "Turn Video On", "Set as Default", "Default View", "Log Out", "About"),
				settings(lobby));
		// A camera that is off shows no live-button panel.
		assertEquals(View.GONE, lobby.findViewById(R.id.liveViewAvailable).getVisibility());

		SingleView aisle = open(9);
		assertEquals(R.drawable.camera_down, background(aisle.findViewById(R.id.imageview)));
	}

	@Test
	public void audioAndSetAsDefaultChangeOnTheServer() {
		SingleView front = open(2);
		tapSetting(front, "Turn Audio Off");
		waitForAnswer();
		// The row flips to its opposite once the server has answered.
		assertTrue(settings(front).contains("Turn Audio On"));

		SingleView lobby = open(3);
		tapSetting(lobby, "Set as Default");
		waitForAnswer();
		// Once Lobby is the default, the row is no longer offered.
		assertFalse(settings(lobby).contains("Set as Default"));
	}

	@Test
	public void videoOffShowsTheImageAndVideoOnWaitsTheDelayThenPlays() {
		SingleView single = open(2);
		tapSetting(single, "Turn Video Off");
		waitForAnswer();
		assertEquals(View.VISIBLE, single.findViewById(R.id.imageview).getVisibility());
		assertEquals(View.GONE, single.findViewById(R.id.video_view).getVisibility());
		assertTrue(settings(single).contains("Turn Video On"));

		// Under Robolectric this clock moves with idleFor, so the check below counts looper time,
		// not wall time.
		long asked = SystemClock.uptimeMillis();
		tapSetting(single, "Turn Video On");
		waitFor(() -> {
			// Each pass moves the main looper 100 ms ahead, so a delayed start can come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return single.findViewById(R.id.video_view).getVisibility() == View.VISIBLE;
		});
		// Video returns only after at least 2000 ms of looper time since the tap.
		assertTrue(SystemClock.uptimeMillis() - asked >= 2000);
		assertEquals(View.GONE, single.findViewById(R.id.imageview).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, single.findViewById(R.id.progress_video).getVisibility());
	}

	/** Advances the main looper's clock while the window draws its frames, so that slides run. */
	private static void drawFrames(SingleView single) {
		// Sixty 16 ms steps, about 960 ms of looper time, each followed by a draw of the whole
		// window onto a bitmap of its size.
		View window = single.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			window.draw(canvas);
		}
	}

	@Test
	public void liveShowsTheLiveButtonsOnTheScreenAndATouchWorksOne() {
		SingleView single = open(2);
		// Opens the drawer; its buttons slide in over the frames drawn next.
		single.showDrawer(null);
		drawFrames(single);
		// Front Door's five live buttons: light, audioclip, outputport, recording, custom1
		for (int id : new int[] { R.id.but11, R.id.but3, R.id.but1, R.id.but2, R.id.but10 })
			assertShownWhole(single.findViewById(id));

		View light = single.findViewById(R.id.but11);
		Rect shown = new Rect();
		// The button's on-screen rectangle gives the point to touch, and the events go to the
		// activity so they pass through the window as a real tap would.
		light.getGlobalVisibleRect(shown);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			single.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, shown.exactCenterX(), shown.exactCenterY(), 0));
		shadowOf(Looper.getMainLooper()).idle(); // the click is posted
		waitForAnswer();
		assertEquals(R.drawable.light_on_white, image(light));
	}

	@Test
	public void aRefusedOrUnansweredRequestShowsAnError() throws Exception {
		SingleView single = open(2);
		// A token the server will not accept, so the next request is refused.
		prefs.edit().putString("token", "stale").commit();
		single.findViewById(R.id.but11).performClick();
		assertEquals("Error: Invalid or expired token", dialogMessage());

		// With the server stopped, restarting on the same intent gets no answer and shows the
		// error.
		stopServer();
		start(SingleView.class, single.getIntent());
		assertEquals("Error: Invalid Response. Try Again.", dialogMessage());
	}

	@Test
	public void matrixAndGalleryButtonsOpenOrReturnToTheMatrix() {
		SingleView fromList = open(2);
		assertEquals(View.VISIBLE, fromList.findViewById(R.id.matView).getVisibility());
		fromList.findViewById(R.id.matView).performClick();
		Intent matrix = nextStarted(fromList);
		assertEquals(MatrixGalleryView.class.getName(), matrix.getComponent().getClassName());
		// The matrix opens at this screen's list row, 2, in matrix layout, and this screen
		// finishes.
		assertEquals(2, matrix.getIntExtra("position", 0));
		assertTrue(matrix.getBooleanExtra("isMat", false));
		assertTrue(fromList.isFinishing());

		// A copy of the intent marked as coming from Gallery; its gallery button then only
		// finishes the screen.
		SingleView fromGallery = start(SingleView.class, new Intent(fromList.getIntent()).putExtra("from", "Gallery"));
		fromGallery.GalleryViewButton(null);
		assertTrue(fromGallery.isFinishing());
	}

	@Test
	public void cameraListDefaultViewAboutAndLogOut() {
		SingleView single = open(2);
		tapSetting(single, "Camera List");
		assertTrue(prefs.getBoolean("show_camList", false));
		assertTrue(single.isFinishing());

		single = open(2);
		tapSetting(single, "Default View");
		// Row 3 of the default-view dialog stores Single View.
		tapDialogRow(R.id.prefs, 3);
		assertEquals("Single View", prefs.getString("def_screen", ""));

		tapSetting(single, "About");
		assertEquals(About.class.getName(), nextStarted(single).getComponent().getClassName());

		String token = prefs.getString("token", "");
		tapSetting(single, "Log Out");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(single.isFinishing());
		// The default passed is true, so false shows that log-out cleared autologin.
		assertFalse(prefs.getBoolean("autologin", true));
		waitForTokenRefused(token);
	}
}
