package net.talnonex.surveillance;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the server replacement (stubs/server) where R.string.base_url points, before each test,
 * and gives the tests their common steps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Context app;
	protected SharedPreferences prefs;
	protected String baseUrl;
	private Process server;
	protected final List<String> serverOutput = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("preference", Context.MODE_PRIVATE);
		baseUrl = app.getString(R.string.base_url);
		int port = URI.create(baseUrl).getPort();
		File dir = new File(System.getProperty("stub.server.dir", "stubs/server"));
		server = new ProcessBuilder("python3", new File(dir, "server.py").getPath(), "--port", String.valueOf(port))
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;)
						synchronized (serverOutput) { serverOutput.add(line); }
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("server did not start: " + serverOutput);
				Thread.sleep(50);
			}
		}
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the newest progress dialog is gone, its request answered. */
	public static void waitForAnswer() {
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for the activity to start another one, and returns that intent. */
	public static Intent nextStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = nextStarted(from);
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** Logs in through Login's own screen and returns the screen it opens. */
	public Intent logIn(String user, String password) {
		return logIn(start(Login.class, new Intent(app, Login.class)), user, password);
	}

	/** Logs in on the given Login screen and returns the screen it opens. */
	public static Intent logIn(Activity login, String user, String password) {
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return nextStarted(login);
	}

	public static String dialogMessage() {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Taps the row of the settings or preferences list in the newest dialog. */
	public static void tapDialogRow(int listId, int row) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(listId);
		assertNotNull(list);
		shadowOf(list).populateItems();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the newest alert dialog. */
	public static void pressDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> dialogRows(int listId) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		return rows;
	}

	/** Checks that the view lies whole within its window, as a user sees it. */
	public static void assertShownWhole(View view) {
		Rect window = new Rect(), shown = new Rect();
		view.getRootView().getGlobalVisibleRect(window);
		org.junit.Assert.assertTrue(view.getGlobalVisibleRect(shown) && window.contains(shown));
		org.junit.Assert.assertEquals(view.getWidth() * view.getHeight(), shown.width() * shown.height());
	}

	/** Tells Robolectric's MediaPlayer about a stream, as a device would know it. */
	public static void knowStream(String url) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	/** Waits until the server refuses the token, as it does once logged out. */
	public void waitForTokenRefused(String token) {
		waitFor(() -> {
			try (Scanner s = new Scanner(new URL(baseUrl + "index.php?action=livebuttons&camera_idx=101&token=" + token)
					.openStream()).useDelimiter("\\A")) {
				return new JSONObject(s.next()).getString("result").equals("0");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
