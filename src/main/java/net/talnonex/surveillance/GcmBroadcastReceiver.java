/*
 * Turns an incoming push message into a system notification whose tap reopens SplashScreen with
 * the camera's details. The stored "ss_notif_key" value is used as the PendingIntent request code
 * and as the notification id. While that value stays the same, a new message replaces the earlier
 * notification and updates the pending intent's extras instead of adding another entry.
 */
package net.talnonex.surveillance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * Turns a push message that names a camera into a notification. Its tap opens SplashScreen with
 * the current "ss_notif_key" as "key" and the camera's extras, so that after the auto login that
 * camera opens once.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "camera_events";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// A message without a camid produces no notification at all.
		if (extras == null || extras.getString("camid") == null)
			return;
		SharedPreferences myPrefs = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		int key = myPrefs.getInt("ss_notif_key", 0);

		Intent in = new Intent(context, SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		in.putExtra("key", key);
		in.putExtra("url", extras.getString("url"));
		in.putExtra("camid", extras.getString("camid"));
		in.putExtra("camName", extras.getString("camName"));
		in.putExtra("camStatus", extras.getString("camStatus"));
		in.putExtra("confserver", extras.getString("confserver"));
		// aspectRatio arrives as text; when it is absent, the default 1.777778 (16/9) is parsed
		// instead. A present value that is not a number makes parseDouble throw out of onReceive,
		// before any notification is built.
		in.putExtra("aspectRatio", Double.parseDouble(extras.getString("aspectRatio", "1.777778")));
		PendingIntent pending = PendingIntent.getActivity(context, key, in,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a notification must name a channel, so the channel is created on each
		// message before the builder uses it. Older versions take the builder without a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else
			builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.record_on_white)
				.setContentTitle(extras.getString("camName"))
				.setContentText(extras.getString("message", context.getString(R.string.app_name)))
				.setContentIntent(pending)
				.setAutoCancel(true);
		// Using key as the id is what makes a later message with the same key replace this
		// notification.
		manager.notify(key, builder.build());
	}
}
