package net.talnonex.surveillance.player;

import android.os.Build;

/**
 * Helpers for the players.
 */
public class DemoUtil {

	/**
	 * A User-Agent that names the app, the given version and the platform.
	 */
	public static String getUserAgent(String version) {
		return "TalnoNexSurveillance/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
	}
}
