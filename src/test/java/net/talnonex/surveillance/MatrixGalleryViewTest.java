/*
 * Checks the screen that lays one tile per camera of a chosen group, either as a matrix or as a
 * gallery with one large tile and a strip. Each test starts logged in as the demo user, with two
 * live stream addresses known. Tiles are reached by child index in the root view, after its two
 * fixed children. The tests cover tile contents for each camera state, error dialogs on a refused
 * or offline load, switching between the two layouts, opening SingleView from a tile, and the
 * settings dialog's camera-list and log-out rows.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MatrixGalleryViewTest extends AppTest {

	/**
	 * Runs before each test, so every screen opened below has a stored login and both stream
	 * addresses known.
	 */
	@Before
	public void logInAndKnowTheStreams() {
		logIn("demo", "demo123");
		knowStream(baseUrl + "live/101.m3u8");
		knowStream(baseUrl + "live/104.m3u8");
	}

	/**
	 * Starts the screen at the given position, with isMat choosing matrix over gallery, then waits
	 * until at least one tile follows the two fixed children.
	 */
	private MatrixGalleryView open(int position, boolean isMat) {
		MatrixGalleryView screen = start(MatrixGalleryView.class, new Intent(app, MatrixGalleryView.class)
				.putExtra("position", position).putExtra("isMat", isMat));
		waitFor(() -> tiles(screen).getChildCount() > 2);
		return screen;
	}

	private static ViewGroup tiles(MatrixGalleryView screen) {
		return (ViewGroup) screen.findViewById(R.id.root_view);
	}

	/** Tiles follow the screen's own two views. */
	private static View tile(MatrixGalleryView screen, int i) {
		return tiles(screen).getChildAt(2 + i);
	}

	/**
	 * Returns the resource id a drawable was inflated from, so images are compared by resource
	 * rather than by pixels.
	 */
	private static int drawableId(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Sends only an ACTION_DOWN at (5, 5) inside the view, then runs 200 ms of main-looper time so
	 * that whatever the screen posts in response has run.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void oneTilePerCameraLiveOnesPlayOthersShowTheirState() {
		// Read before opening, so the comparison below can tell whether opening the screen stored
		// a different token.
		String token = prefs.getString("token", "");
		MatrixGalleryView screen = open(1, true);
		assertFalse("the groups were fetched again", token.equals(prefs.getString("token", "")));
		// Two fixed children plus one tile for each of the group's two cameras.
		assertEquals(4, tiles(screen).getChildCount());
		View front = tile(screen, 0);
		assertEquals("Front Door", ((TextView) front.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, front.findViewById(R.id.videoview).getVisibility());
		// The spinner is still up right after opening, and gone after 200 ms of looper time.
		assertEquals(View.VISIBLE, front.findViewById(R.id.progress).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, front.findViewById(R.id.progress).getVisibility());

		View lobby = tile(screen, 1);
		assertEquals("Lobby", ((TextView) lobby.findViewById(R.id.title)).getText().toString());
		// A camera that is off gets no video, only its state image as background.
		assertEquals(View.GONE, lobby.findViewById(R.id.videoview).getVisibility());
		assertEquals(R.drawable.camera_off, drawableId(lobby.findViewById(R.id.imageview).getBackground()));

		// Position 7 gives a second tile whose camera is down.
		View aisle = tile(open(7, true), 1);
		assertEquals("Aisle", ((TextView) aisle.findViewById(R.id.title)).getText().toString());
		assertEquals(R.drawable.camera_down, drawableId(aisle.findViewById(R.id.imageview).getBackground()));
	}

	@Test
	public void aRefusedOrOfflineLoadSaysSoAndLaysNoTiles() {
		prefs.edit().putString("password", "changed").commit();
		// There is no isMat extra here, and the load fails before any tile is laid, so only the
		// two fixed children remain.
		Intent intent = new Intent(app, MatrixGalleryView.class).putExtra("position", 1);
		MatrixGalleryView screen = start(MatrixGalleryView.class, intent);
		assertEquals("Error: Invalid Response. Try Again", dialogMessage());
		assertEquals(2, tiles(screen).getChildCount());

		// Clearing the active network makes the next start report the no_network string.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Drops the dialogs Robolectric recorded during the first start before the second start.
		ShadowDialog.reset();
		screen = start(MatrixGalleryView.class, intent);
		assertEquals(app.getString(R.string.no_network), dialogMessage());
		assertEquals(2, tiles(screen).getChildCount());
	}

	@Test
	public void changeViewSwitchesMatrixAndGallery() {
		MatrixGalleryView screen = open(1, true);
		ImageView change = (ImageView) screen.findViewById(R.id.matGallView);
		change.performClick();
		// In gallery layout, the button shows the icon for going to the matrix, and the first tile
		// spans the full width.
		assertEquals(R.drawable.go2matview, drawableId(change.getDrawable()));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tile(screen, 0).getLayoutParams().width);
		// The strip's tiles, with their names, lie whole within the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Tile 0 is the large view, so the strip runs from tile 1 up to the child count minus the
		// two fixed views.
		for (int i = 1; i < tiles(screen).getChildCount() - 2; i++)
			assertShownWhole(tile(screen, i));
		change.performClick();
		assertEquals(R.drawable.go2galview, drawableId(change.getDrawable()));
		// MATCH_PARENT and WRAP_CONTENT are negative constants, so a width above zero is a fixed
		// pixel size set for the matrix tile.
		assertTrue(tile(screen, 0).getLayoutParams().width > 0);

		MatrixGalleryView gallery = open(1, false);
		// A gallery opened directly shows the same icon as one reached by switching.
		assertEquals(R.drawable.go2matview, drawableId(((ImageView) gallery.findViewById(R.id.matGallView)).getDrawable()));
	}

	@Test
	public void aTileOpensSingleViewOnItsCamera() {
		MatrixGalleryView matrix = open(1, true);
		touch(tile(matrix, 1));
		Intent single = nextStarted(matrix);
		assertEquals(SingleView.class.getName(), single.getComponent().getClassName());
		// Tile 1 is Lobby, camera id 102, and the group's two cameras travel with it.
		assertEquals("102", single.getStringExtra("camid"));
		assertEquals("Matrix", single.getStringExtra("from"));
		assertEquals(2, single.getParcelableArrayListExtra("cameras").size());

		MatrixGalleryView gallery = open(1, false);
		touch(tile(gallery, 1));
		// In gallery layout, the first touch on a strip tile only makes it the large one; a second
		// touch on it starts SingleView.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, tile(gallery, 1).getLayoutParams().width);
		touch(tile(gallery, 1));
		single = nextStarted(gallery);
		assertEquals("102", single.getStringExtra("camid"));
		assertEquals("Gallery", single.getStringExtra("from"));
	}

	@Test
	public void settingsGoBackToTheListOrLogOut() {
		MatrixGalleryView screen = open(1, true);
		// Called directly with no view, as a button's click handler would be.
		screen.SettingsClicked(null);
		assertEquals(Arrays.asList("Camera List", "Default View", "Log Out", "About"), dialogRows(R.id.slv));
		// Row 0, Camera List, closes this screen.
		tapDialogRow(R.id.slv, 0);
		assertTrue(screen.isFinishing());

		screen = open(1, true);
		String token = prefs.getString("token", "");
		screen.SettingsClicked(null);
		// Row 2 is Log Out, which asks for confirmation first.
		tapDialogRow(R.id.slv, 2);
		assertEquals("Are you sure?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		// The default passed is true, so reading false proves that log-out wrote it.
		assertFalse(prefs.getBoolean("autologin", true));
		waitForTokenRefused(token);
	}
}
