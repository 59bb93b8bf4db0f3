/*
 * Stand-in for Google's push client (play-services-gcm), which no registry here serves: just the
 * calls the app makes. register() hands out a new registration id for the sender; nothing is
 * sent to any push service, and messages reach the app's receiver only when something delivers
 * them to it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || senderIds[0].isEmpty())
			throw new IOException("No sender id");
		return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
	}
}
