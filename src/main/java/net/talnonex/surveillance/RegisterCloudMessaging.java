package net.talnonex.surveillance;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers with the push service off the main thread and saves the registration id under
 * "gcm_registration_id" in the "preference" SharedPreferences.
 */
public class RegisterCloudMessaging {
	private static final String PROPERTY_REG_ID = "gcm_registration_id";

	public RegisterCloudMessaging(final Context context) {
		final Context appContext = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(appContext).register(appContext.getString(R.string.gcm_sender_id));
					appContext.getSharedPreferences("preference", Context.MODE_PRIVATE).edit()
							.putString(PROPERTY_REG_ID, regId).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
