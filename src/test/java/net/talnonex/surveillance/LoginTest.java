/*
 * Checks the sign-in paths against the stub server's accounts. It covers the login screen itself,
 * what a successful login saves and which screen it opens, and the server's error texts. It also
 * covers the no-network dialog, auto login from the splash screen, and logging out from the camera
 * list. The accounts differ in shape: demo has several groups, office one group, solo and annex a
 * single camera, and empty none. Each step leaves its state in the shared preferences for the next
 * step to read, as the app does.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

	/**
	 * Writes the preferences that auto login reads, with a stale token "old" so a test can see it
	 * replaced by a fresh one.
	 */
	private void saveLogin(String user, String password) {
		prefs.edit().putBoolean("autologin", true).putString("username", user)
				.putString("password", password).putString("token", "old").commit();
	}

	@Test
	public void splashWithNothingSavedOpensLoginScreen() {
		Activity splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		Activity login = follow(splash, Login.class);
		// The login screen shows no action bar.
		assertNull(login.getActionBar());
		assertTrue(login.findViewById(R.id.username) instanceof EditText);
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		Button button = (Button) login.findViewById(R.id.login);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("Log In", button.getText().toString());
	}

	@Test
	public void loginWithSeveralCamerasOpensCameraListAndSavesTheLogin() {
		Intent next = logIn("demo", "demo123");
		assertEquals(SelectSubGroup.class.getName(), next.getComponent().getClassName());
		assertTrue(prefs.getBoolean("autologin", false));
		assertEquals("demo", prefs.getString("username", ""));
		assertEquals("demo123", prefs.getString("password", ""));
		assertFalse(prefs.getString("token", "").isEmpty());
		// 2 groups, 3 sub groups, 5 cameras
		assertEquals(10, prefs.getInt("total_list_item", 0));
		assertEquals("Camera List", prefs.getString("def_screen", ""));
		// demo is expected to be flagged false here, while solo, with one camera, is flagged true.
		assertFalse(prefs.getBoolean("total_one_cam", true));
	}

	@Test
	public void loginWithOneCameraOpensSingleViewOnIt() {
		Intent next = logIn("solo", "solo123");
		assertEquals(SingleView.class.getName(), next.getComponent().getClassName());
		assertEquals("201", next.getStringExtra("camid"));
		assertEquals("Garden", next.getStringExtra("camName"));
		// confserver is expected to be the index.php under base_url.
		assertEquals(baseUrl + "index.php", next.getStringExtra("confserver"));
		assertTrue(prefs.getBoolean("total_one_cam", false));
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		Activity login = start(Login.class, new Intent(app, Login.class));
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.login).performClick();
		assertEquals("Error: Invalid username or password", dialogMessage());
		// A refused login saves nothing for auto login and leaves the button enabled for another
		// try.
		assertFalse(prefs.getBoolean("autologin", false));
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void noNetworkShowsTheDialogOnLoginAndAtStart() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network is what the login screen and the splash screen are expected
		// to notice.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity login = start(Login.class, new Intent(app, Login.class));
		login.findViewById(R.id.login).performClick();
		assertEquals(app.getString(R.string.no_network), dialogMessage());

		saveLogin("demo", "demo123");
		Activity splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		Intent next = nextStarted(splash);
		// With a saved login but no network, the splash hands over to Login with "nonet" set
		// instead of logging in.
		assertTrue(next.getBooleanExtra("nonet", false));
		// Resetting the dialog record makes dialogMessage wait for the dialog the new Login shows,
		// not the earlier one.
		ShadowDialog.reset();
		start(Login.class, next);
		assertEquals(app.getString(R.string.no_network), dialogMessage());
	}

	@Test
	public void autoLoginOpensTheListOrTheSingleCamera() {
		saveLogin("demo", "demo123");
		Activity splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		assertEquals(SelectSubGroup.class.getName(), nextStarted(splash).getComponent().getClassName());
		// The splash finishes itself once it has handed over.
		assertTrue(splash.isFinishing());
		// Auto login fetched a new token that replaced the stale one.
		assertFalse("old".equals(prefs.getString("token", "old")));

		saveLogin("solo", "solo123");
		splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		Intent next = nextStarted(splash);
		assertEquals(SingleView.class.getName(), next.getComponent().getClassName());
		assertEquals("201", next.getStringExtra("camid"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void theOneCameraOpensWhereverItStandsAndNoCamerasIsTold() {
		// annex's single camera opens directly on a manual login and again on the next auto login
		// from the splash.
		assertEquals("201", logIn("annex", "annex123").getStringExtra("camid"));
		Activity splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		assertEquals("201", nextStarted(splash).getStringExtra("camid"));

		Activity login = start(Login.class, new Intent(app, Login.class));
		((EditText) login.findViewById(R.id.username)).setText("empty");
		((EditText) login.findViewById(R.id.password)).setText("empty123");
		login.findViewById(R.id.login).performClick();
		// After this refusal the splash opens Login, so the annex login saved above no longer logs
		// in automatically.
		assertEquals("Error: No cameras on this account", dialogMessage());
		splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void refusedAutoLoginOpensLogin() {
		// The saved password no longer matches, so the server refuses it and the splash falls back
		// to Login.
		saveLogin("demo", "changed");
		Activity splash = start(SplashScreen.class, new Intent(app, SplashScreen.class));
		assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void logOutFromTheCameraListEndsTheTokenAndTheNextLoginCountsAfresh() {
		Activity login = start(Login.class, new Intent(app, Login.class));
		// This Login instance is kept and used again after the logout below.
		assertEquals(SelectSubGroup.class.getName(), logIn(login, "office", "office123").getComponent().getClassName());
		// The session's token, checked against the server after logout.
		String token = prefs.getString("token", "");
		Activity list = start(SelectSubGroup.class, new Intent(app, SelectSubGroup.class));
		((SelectSubGroup) list).SettingsClicked(null);
		// Row 1 of the settings dialog is Log Out, which first asks for confirmation.
		tapDialogRow(R.id.slv, 1);
		assertEquals("Are you sure?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		// Logout clears the saved login, so the splash will not log in again.
		assertFalse(prefs.getBoolean("autologin", true));
		assertEquals("", prefs.getString("username", "x"));
		assertEquals("", prefs.getString("password", "x"));
		// The server is polled until it refuses the old token, because the server may not have
		// ended the session by the time the list finishes.
		waitForTokenRefused(token);

		// The same Login screen, under the closed list, logs in a one-camera user.
		Intent next = logIn(login, "solo", "solo123");
		assertEquals(SingleView.class.getName(), next.getComponent().getClassName());
		assertEquals("201", next.getStringExtra("camid"));
		// total_list_item is recounted for the new account rather than added to the office count.
		assertEquals(3, prefs.getInt("total_list_item", 0));
	}
}
