/*
 * Covers push registration and a push-opened camera. One test lets SplashScreen get and save a
 * registration id, then logs in and waits for the server output to show the registration command
 * with that id. The other test sends a push broadcast and follows the resulting notification's tap
 * intent through SplashScreen to SingleView. It then checks that a second launch from the same tap
 * intent goes to the camera list instead.
 */
package net.talnonex.surveillance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class PushTest extends AppTest {

	@Test
	public void theRegistrationIdIsSavedAndSentAfterALogin() {
		start(SplashScreen.class, new Intent(app, SplashScreen.class));
		waitFor(() -> !prefs.getString("gcm_registration_id", "").isEmpty());
		String id = prefs.getString("gcm_registration_id", "");

		logIn("demo", "demo123");
		// The expected server line is the command word, the user name and the saved id, separated
		// by spaces.
		waitFor(() -> {
			synchronized (serverOutput) {
				return serverOutput.contains("pnregistration demo " + id);
			}
		});
	}

	@Test
	public void aPushMessageOpensItsCameraOnceAfterTheAutoLogin() {
		// Stored credentials with autologin on, and a registration id already set.
		prefs.edit().putBoolean("autologin", true).putString("username", "demo")
				.putString("password", "demo123").putString("gcm_registration_id", "known").commit();
		// The broadcast carries the camera's id, name, state, stream, confserver and aspect ratio,
		// with the ratio as a string.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("camid", "102").putExtra("camName", "Lobby").putExtra("camStatus", "camoff")
				.putExtra("url", baseUrl + "live/102.m3u8").putExtra("confserver", baseUrl + "index.php")
				.putExtra("aspectRatio", "1.333333").putExtra("message", "Motion");
		app.sendBroadcast(message);
		// Runs the receiver and whatever it posts, so the notification exists before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());

		Intent single = nextStarted(start(SplashScreen.class, tap));
		assertEquals(SingleView.class.getName(), single.getComponent().getClassName());
		assertEquals("102", single.getStringExtra("camid"));
		assertEquals("Lobby", single.getStringExtra("camName"));
		// The aspect ratio sent as a string arrives as a double extra, matched within 1e-6.
		assertEquals(1.333333, single.getDoubleExtra("aspectRatio", 0), 1e-6);

		Intent again = nextStarted(start(SplashScreen.class, tap));
		assertEquals(SelectSubGroup.class.getName(), again.getComponent().getClassName());
		assertFalse(again.hasExtra("camid"));
		// Read with a default of 0, so a positive value shows that a notification key was stored.
		assertTrue(prefs.getInt("ss_notif_key", 0) > 0);
	}
}
