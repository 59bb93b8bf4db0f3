/*
 * Checks the camera list screen against the stub server's accounts. It covers how rows are titled
 * and styled, which screen a tapped row opens and with which extras, and how the saved default
 * screen redirects on start. It also covers the settings dialog's default-view and About entries.
 * Each test starts logged in as an account with two groups, and a test may log in again as another
 * account. The list screen reads the session from the shared preferences.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CameraListTest extends AppTest {

	@Before
	public void logInWithSeveralGroups() {
		// Logging in stores the token and list data in the preferences the list screen reads when
		// it starts.
		logIn("demo", "demo123");
	}

	private SelectSubGroup openList() {
		return start(SelectSubGroup.class, new Intent(app, SelectSubGroup.class));
	}

	/**
	 * Populating first makes the ListView create its rows, so the click reaches the item listener;
	 * the test then waits for the intent the list starts.
	 */
	private Intent tapRow(SelectSubGroup list, int row) {
		ListView lv = list.getListView();
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(row);
		return nextStarted(list);
	}

	@Test
	public void listShowsGroupHeadersSubGroupsAndCamerasToldApart() {
		ListView lv = openList().getListView();
		ListAdapter adapter = lv.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add((String) adapter.getItem(i));
		// By these titles and the counts of 2 groups, 3 sub groups and 5 cameras, Head Office (0)
		// and Warehouse (6) are groups, and Entrance (1), Parking (4) and Storage (7) are sub
		// groups. The remaining rows are cameras.
		assertEquals(Arrays.asList("Head Office", "Entrance", "Front Door", "Lobby", "Parking", "Gate",
				"Warehouse", "Storage", "Dock", "Aisle"), titles);
		int header = ((ColorDrawable) adapter.getView(0, null, lv).getBackground()).getColor();
		int subGroup = ((ColorDrawable) adapter.getView(1, null, lv).getBackground()).getColor();
		int camera = ((ColorDrawable) adapter.getView(2, null, lv).getBackground()).getColor();
		// Only neighbouring types are compared, so any row_colors entries pass as long as each
		// differs from the next.
		assertNotEquals(header, subGroup);
		assertNotEquals(subGroup, camera);
		assertEquals("Gate", ((TextView) adapter.getView(5, null, lv)).getText().toString());
	}

	@Test
	public void oneGroupIsListedWithoutItsHeader() {
		// This second login replaces the session with an account that has a single group.
		logIn("office", "office123");
		SelectSubGroup list = openList();
		ListAdapter adapter = list.getListView().getAdapter();
		// Without the header, only Entrance, its two cameras, Parking and Gate remain.
		assertEquals(5, adapter.getCount());
		assertEquals("Entrance", adapter.getItem(0));
		assertEquals("Gate", adapter.getItem(4));
		// Row 3 is the Parking sub group; with one camera it opens that camera (103) directly and
		// passes the tapped row as position.
		Intent oneCamera = tapRow(list, 3);
		assertEquals("103", oneCamera.getStringExtra("camid"));
		assertEquals(3, oneCamera.getIntExtra("position", 0));

		prefs.edit().putString("def_screen", "Matrix View").commit();
		// The default screen is read when the list starts, so a new list is opened after the
		// change.
		Intent matrix = nextStarted(openList());
		assertEquals(MatrixGalleryView.class.getName(), matrix.getComponent().getClassName());
	}

	@Test
	public void rowsOpenTheirScreens() {
		// Row 3 is the camera Lobby, and "from" tells the camera screen it was opened from the
		// list.
		Intent camera = tapRow(openList(), 3);
		assertEquals(SingleView.class.getName(), camera.getComponent().getClassName());
		assertEquals("102", camera.getStringExtra("camid"));
		assertEquals("Index Page", camera.getStringExtra("from"));

		// Row 4 is the one-camera sub group Parking. Unlike a camera row, the camera it opens is
		// marked with "from" set to the login page.
		Intent oneCamera = tapRow(openList(), 4);
		assertEquals(SingleView.class.getName(), oneCamera.getComponent().getClassName());
		assertEquals("103", oneCamera.getStringExtra("camid"));
		assertEquals("Login Page", oneCamera.getStringExtra("from"));

		// Row 7 is Storage, a sub group with two cameras, so it opens the grid at that row.
		Intent matrix = tapRow(openList(), 7);
		assertEquals(MatrixGalleryView.class.getName(), matrix.getComponent().getClassName());
		assertEquals(7, matrix.getIntExtra("position", 0));
		assertTrue(matrix.getBooleanExtra("isMat", false));

		SelectSubGroup list = openList();
		// The setting changes after the list is already open, yet the tap on row 1 still follows
		// it and sends isMat false.
		prefs.edit().putString("def_screen", "Gallery View").commit();
		assertFalse(tapRow(list, 1).getBooleanExtra("isMat", true));
	}

	@Test
	public void theSavedDefaultScreenOpensOnStart() {
		prefs.edit().putString("def_screen", "Matrix View").commit();
		Intent matrix = nextStarted(openList());
		assertEquals(MatrixGalleryView.class.getName(), matrix.getComponent().getClassName());
		// The redirect starts at row 1, Entrance, the first sub group under the header.
		assertEquals(1, matrix.getIntExtra("position", 0));
		assertTrue(matrix.getBooleanExtra("isMat", false));

		prefs.edit().putString("def_screen", "Gallery View").commit();
		assertFalse(nextStarted(openList()).getBooleanExtra("isMat", true));

		prefs.edit().putString("def_screen", "Single View").commit();
		Intent single = nextStarted(openList());
		assertEquals(SingleView.class.getName(), single.getComponent().getClassName());
		// Single View opens the first camera, 101.
		assertEquals("101", single.getStringExtra("camid"));

		prefs.edit().putString("def_screen", "Camera List").commit();
		Activity list = openList();
		// Idling the looper gives the list every chance to start something; with Camera List
		// saved, nothing may follow.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void defaultViewSettingSavesTheChoiceAndMovesTheMark() {
		SelectSubGroup list = openList();
		// The settings dialog is opened by a direct call with no view rather than by a tap.
		list.SettingsClicked(null);
		assertEquals(Arrays.asList("Default View", "Log Out", "About"), dialogRows(R.id.slv));
		tapDialogRow(R.id.slv, 0);
		ListView prefsList = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.prefs);
		assertEquals(Arrays.asList("Camera List", "Matrix View", "Gallery View", "Single View"), dialogRows(R.id.prefs));
		// Login saved "Camera List", so row 0 is the checked one.
		assertTrue(((CheckedTextView) prefsList.getAdapter().getView(0, null, prefsList)).isChecked());

		tapDialogRow(R.id.prefs, 2);
		assertEquals("Gallery View", prefs.getString("def_screen", ""));
		// getView reads the preference again, so the same adapter moves the check mark without
		// being rebuilt.
		assertFalse(((CheckedTextView) prefsList.getAdapter().getView(0, null, prefsList)).isChecked());
		assertTrue(((CheckedTextView) prefsList.getAdapter().getView(2, null, prefsList)).isChecked());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		SelectSubGroup list = openList();
		list.SettingsClicked(null);
		tapDialogRow(R.id.slv, 2);
		// Row 2, About, must start the About activity, which follow then launches.
		Activity about = follow(list, About.class);
		// About's TextView is the only child of the content frame.
		String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(text.contains(app.getString(R.string.app_name)));
		assertTrue(text.contains(app.getString(R.string.version)));
	}
}
