/*
 * Covers the standalone matrix, gallery and fixed-stream screens, plus the database helper's
 * camera insert. The matrix and gallery tests build their intent from the first subgroup's cameras
 * of the first group known after login. They check which stream each view plays through
 * Robolectric's VideoView shadow. The database test writes two rows through DataBaseHelper and
 * reads the table back with raw SQL.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;

import net.talnonex.surveillance.data.VECamera;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class OtherScreensTest extends AppTest {

	/** The Entrance sub group's cameras, as the server gives them: Front Door (default), Lobby. */
	private Intent withCameras(Class<? extends Activity> cls) {
		logIn("demo", "demo123");
		// Groups are read from the application object after the login just above.
		VECamera[] cameras = ((TalnoNexApplication) app).getGrpsArr()[0].getSubgrps()[0].getCameras();
		return new Intent(app, cls).putParcelableArrayListExtra("cameras", new ArrayList<VECamera>(Arrays.asList(cameras)));
	}

	/**
	 * Fails unless the view is a started VideoView, then returns the path it was given.
	 */
	private static String playing(View video) {
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) video).getCurrentVideoState());
		return shadowOf((VideoView) video).getVideoPath();
	}

	/**
	 * Only a down event at (5, 5), with no looper time run afterwards.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void matrixViewShowsACellPerCameraAndOpensGalleryAndSettings() {
		MatrixView matrix = start(MatrixView.class, withCameras(MatrixView.class));
		GridView grid = (GridView) matrix.findViewById(R.id.grid_view);
		assertEquals(2, grid.getAdapter().getCount());
		// Builds cell 1 straight from the adapter; the cell's title and video are found by the
		// numeric ids 1 and 0.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("Lobby", ((TextView) cell.findViewById(1)).getText().toString());
		assertEquals(baseUrl + "live/102.m3u8", playing(cell.findViewById(0)));

		matrix.SettingsClicked(null);
		// Row 1 of the default-view dialog stores Matrix View.
		tapDialogRow(R.id.prefs, 1);
		assertEquals("Matrix View", prefs.getString("def_screen", ""));

		// Switching to gallery passes both cameras on and finishes the matrix.
		matrix.GalleryViewButton(null);
		Intent gallery = nextStarted(matrix);
		assertEquals(GalleryView.class.getName(), gallery.getComponent().getClassName());
		assertEquals(2, gallery.getParcelableArrayListExtra("cameras").size());
		assertTrue(matrix.isFinishing());
	}

	@Test
	public void galleryViewPlaysTheDefaultLargeSwapsOnATapAndOpensSingleView() {
		GalleryView gallery = start(GalleryView.class, withCameras(GalleryView.class));
		// GalleryView gives the large view its camera's index as id: Front Door's, 0.
		View large = gallery.findViewById(0);
		LinearLayout strip = (LinearLayout) gallery.findViewById(R.id.horizontalScrollView1);
		assertEquals(baseUrl + "live/101.m3u8", playing(large));
		// The default camera takes the large view, so the strip holds only the other one.
		assertEquals(1, strip.getChildCount());
		assertEquals("Lobby", ((TextView) strip.getChildAt(0).findViewById(R.id.title)).getText().toString());

		// Touches the first child of the strip item; its camera then swaps places with the large
		// one.
		touch(((ViewGroup) strip.getChildAt(0)).getChildAt(0));
		assertEquals(baseUrl + "live/102.m3u8", playing(large));
		assertEquals("Front Door", ((TextView) strip.getChildAt(0).findViewById(R.id.title)).getText().toString());

		touch(large);
		Intent single = nextStarted(gallery);
		assertEquals(SingleView.class.getName(), single.getComponent().getClassName());
		// After the swap the large view is Lobby, so its id 102 goes to SingleView.
		assertEquals("102", single.getStringExtra("camid"));
		// SingleView, as GalleryView starts it, asks the camera's confserver and names the camera.
		SingleView lobby = start(SingleView.class, single);
		waitForAnswer();
		assertEquals("Lobby", ((TextView) lobby.findViewById(R.id.cam_name)).getText().toString());
		lobby.SettingsClicked(null);
		// Lobby is not the default camera, so its settings offer to make it one.
		assertTrue(dialogRows(R.id.slv).contains("Set as Default"));

		gallery.MatrixViewButton(null);
		assertEquals(MatrixView.class.getName(), nextStarted(gallery).getComponent().getClassName());
	}

	@Test
	public void singleViewTestingPlaysItsFixedStream() {
		Activity testing = start(SingleViewTesting.class, new Intent(app, SingleViewTesting.class));
		VideoView video = (VideoView) testing.findViewById(R.id.video_view);
		assertEquals("rtsp://media.example:1935/vod/mp4:sample.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void insertCamerasLeavesExactlyTheGivenCamera() {
		DataBaseHelper db = new DataBaseHelper(app);
		db.openDataBase();
		db.insertCameras("101", "Front Door", "u1", "11", "1", "Entrance", "Head Office", "1", "camon", "c", 1.5);
		db.insertCameras("102", "Lobby", "u2", "11", "1", "Entrance", "Head Office", "0", "camoff", "c", 1.3);
		Cursor rows = db.getReadableDatabase().rawQuery("select cam_idx, cam_name, aspect_ratio from cameras", null);
		// Two inserts leave a single row, the second camera's, so each insert keeps only the
		// camera it is given.
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("102", rows.getString(0));
		assertEquals("Lobby", rows.getString(1));
		// The aspect ratio comes back as a double, compared within 1e-9.
		assertEquals(1.3, rows.getDouble(2), 1e-9);
		rows.close();
		db.closeDb();
	}
}
