package net.talnonex.surveillance.data;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the pnregistration GET given as its one parameter, off the main thread. A failed request
 * is only logged.
 */
public class AsyncRegisterGcmId extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
		HttpClient mClient = new DefaultHttpClient();
		try {
			mClient.execute(new HttpGet(params[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mClient.getConnectionManager().shutdown();
		return null;
	}
}
