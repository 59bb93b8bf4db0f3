/*
 * Runs at launch to decide where the app starts: without auto-login it goes straight to Login, and
 * otherwise it logs in again in the background with the saved credentials and routes by how many
 * cameras the account has. AsyncGetCredent shows a spinner, calls getUserData off the UI thread,
 * and then reads the fields that call filled (result, token, total_cams, total_list_item,
 * sub_grpArr) in onPostExecute, so those fields are the hand-off between the two threads.
 * getUserData parses the group, subgroup and camera tree from the login reply and places it, with
 * the token and user id, on the TalnoNexApplication object for later screens.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.talnonex.surveillance.data.AsyncRegisterGcmId;
import net.talnonex.surveillance.data.Group;
import net.talnonex.surveillance.data.SubGroup;
import net.talnonex.surveillance.data.VECamera;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

	/**
	 * result holds the server's login result; "1" means success, and doInBackground sets "0" when
	 * the request or parsing throws.
	 */
	private String userid, token, result = "";
	private SharedPreferences myPrefs;
	private static final String PROPERTY_REG_ID = "gcm_registration_id";
	private Group[] groupsArr;
	/**
	 * Flat list of subgroups in server order, with a name-only placeholder entry before each
	 * group's subgroups; the same list is handed to the application object.
	 */
	private ArrayList<SubGroup> sub_grpArr;
	private ProgressDialog progressDialog;
	/**
	 * total_cams counts every camera parsed; total_list_item counts groups, subgroups and cameras
	 * together, e.g. 1 group with 2 subgroups holding 3 cameras gives 6.
	 */
	private int total_cams = 0,total_list_item = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sub_grpArr = new ArrayList<SubGroup>();		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setContentView(R.layout.splashscreen);

		myPrefs = getSharedPreferences("preference",
				Context.MODE_PRIVATE);

		// Only when no registration id has been stored yet.
		if(myPrefs.getString(PROPERTY_REG_ID, "").isEmpty())
			new RegisterCloudMessaging(this);

		if(myPrefs.getBoolean("autologin", false))
		{
			// When offline, Login is opened with the nonet extra instead of attempting the
			// request.
			if (isOnline(this)) 
				new AsyncGetCredent().execute();
			else
			{
				startActivity(new Intent()
				.setClass(SplashScreen.this, Login.class).putExtra("nonet", true));
				finish();
			}
		}
		else
		{
			startActivity(new Intent()
			.setClass(SplashScreen.this, Login.class));
			finish();
		}
	}

	private class AsyncGetCredent extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(SplashScreen.this, null,
					"Logging in...", true, true);
			// Overrides the cancelable flag just passed to show, so the user cannot dismiss the
			// spinner while the request runs.
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getUserData();		
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the request or JSON parsing marks the login as failed, so
				// onPostExecute falls back to Login.
				result = "0";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			

			// Runs on the UI thread after getUserData; the token and list size are saved only on
			// success.
			if (result.equalsIgnoreCase("1")) {
				prefsEditor.putString("token", token);
				prefsEditor.putInt("total_list_item", total_list_item);
				prefsEditor.commit();

				// register device id
				if (!myPrefs.getString(PROPERTY_REG_ID, "").isEmpty()){
					// Registers the stored push id against the new token; skipped when none is
					// stored.
					String[] params = new String[1];
					params[0] = getString(R.string.base_url)+"index.php?action=pnregistration&token="+token+"&notificationtoken="+myPrefs.getString(PROPERTY_REG_ID, "");
					new AsyncRegisterGcmId().execute(params);
				}

				if(total_cams > 1){
					// With more than one camera, a notification extra with a matching key opens
					// that camera directly; otherwise the subgroup picker is shown.
					if(getIntent().getExtras() != null && showNotificationScreen(getIntent().getExtras()))
						goToNotification();
					else {
						startActivity(new Intent().addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP).setClass(
										SplashScreen.this, SelectSubGroup.class));
					}
				} 
				else if(total_cams == 0)
					startActivity(new Intent().setClass(SplashScreen.this, Login.class));
				else{
					// The one camera's sub group, wherever it stands in the list
					int sub = 1;
					// Index 0 is a group placeholder with no cameras, so the scan starts at 1 and
					// skips placeholders and empty subgroups, e.g. [A placeholder, a1 empty, a2
					// with 1 camera] stops at 2; it depends on total_cams being exactly 1 so that
					// some subgroup holds a camera.
					while(sub_grpArr.get(sub).getCameras() == null || sub_grpArr.get(sub).getCameras().length == 0)
						sub++;
					Intent in = new Intent().addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP).setClass(SplashScreen.this, SingleView.class);
					
					in.putExtra("url", sub_grpArr.get(sub).getCameras()[0].getCamUrl());
					in.putExtra("camid", sub_grpArr.get(sub).getCameras()[0].getCamId());
					in.putExtra("camName", sub_grpArr.get(sub).getCameras()[0].getCamName());
					in.putExtra("camStatus", sub_grpArr.get(sub).getCameras()[0].getCamStatus());
					in.putExtra("confserver", sub_grpArr.get(sub).getCameras()[0].getConfServer());
					in.putExtra("aspectRatio", sub_grpArr.get(sub).getCameras()[0].getAspectRatio());
					//Camera List
					ArrayList<VECamera> caminfo = new ArrayList<VECamera>(); 
					caminfo.add(sub_grpArr.get(sub).getCameras()[0]);
					in.putParcelableArrayListExtra("cameras", caminfo);
					in.putExtra("from", "Login Page");
					startActivity(in);
				}
			}
			else
				startActivity(new Intent().setClass(SplashScreen.this, Login.class));
						
			// Dismissing can throw IllegalArgumentException when the dialog is no longer attached
			// to a window; that case is ignored so finish still runs.
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			// Every path has started another activity by now, and finishing removes the splash
			// from the back stack.
			finish();
		}
		
		private void goToNotification()
		{
			// Forwards the camera fields from this activity's launch intent to SingleView, using
			// 1.777778 as the aspect ratio when that extra is absent.
			Intent in = new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setClass(SplashScreen.this, SingleView.class);
			in.putExtra("url", getIntent().getStringExtra("url"));
			in.putExtra("camid", getIntent().getStringExtra("camid"));
			in.putExtra("camName", getIntent().getStringExtra("camName"));
			in.putExtra("camStatus", getIntent().getStringExtra("camStatus"));
			in.putExtra("from", "Login Page");
			in.putExtra("confserver", getIntent().getStringExtra("confserver"));
			in.putExtra("aspectRatio", getIntent().getDoubleExtra("aspectRatio", 1.777778));
			
			startActivity(in);
		}		
	}

	// get all the data
	private void getUserData() throws JSONException {
		// Stays empty if the request below fails, because IO and protocol errors are swallowed;
		// the JSON parse after it then throws, and the caller records the failure.
		String html = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getString(R.string.base_url)
				+ "index.php");

		try {
			String os = "android";
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("action", "login"));
			nameValuePairs.add(new BasicNameValuePair("username", myPrefs
					.getString("username", "demo@demo-account.example")));
			nameValuePairs.add(new BasicNameValuePair("password", myPrefs
					.getString("password", "YOUR_DEMO_PASSWORD")));
			nameValuePairs.add(new BasicNameValuePair("os", os));
			nameValuePairs.add(new BasicNameValuePair("device", "phone"));
			// Sends the previously saved token along with the credentials.
			nameValuePairs.add(new BasicNameValuePair("oldtoken",
					myPrefs.getString("token", "")));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			StringBuffer responseBuffer = new StringBuffer();
			String line;

			while ((line = rd.readLine()) != null) {
				responseBuffer.append(line);
			}
			rd.close();

			html = responseBuffer.toString();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		// Expected reply: result, user_idx, token and a data array of groups, each with a
		// subgroups array, each with a cameras array; any missing key throws JSONException.
		JSONObject jObject = new JSONObject(html);
		result = jObject.getString("result");
		userid = jObject.getString("user_idx");
		token = jObject.getString("token");

		String data = jObject.getString("data");
		JSONArray jr = new JSONArray(data);

		groupsArr = new Group[jr.length()];

		for (int i = 0; i < jr.length(); i++) {
			Group groupObj = new Group();
			JSONObject groups = new JSONObject(jr.getString(i));
			groupObj.setGrpId(groups.getString("group_idx"));
			groupObj.setGrpName(groups.getString("group_name"));
			total_list_item++;

			String subgroup = groups.getString("subgroups");
			JSONArray jr1 = new JSONArray(subgroup);
			SubGroup[] subgroupsArr = new SubGroup[jr1.length()];

			// A placeholder named after the group precedes the group's subgroups in the flat list,
			// e.g. groups A(a1, a2) and B(b1) give [A, a1, a2, B, b1].
			sub_grpArr.add(getDummySubGroup(groups.getString("group_name")));

			for (int j = 0; j < jr1.length(); j++) {
				SubGroup subGrpObj = new SubGroup();
				JSONObject subgroupsObj = new JSONObject(jr1.getString(j));
				subGrpObj.setSubgrpId(subgroupsObj.getString("subgroup_idx"));
				subGrpObj.setSubgrpName(subgroupsObj.getString("subgroup_name"));
				total_list_item++;

				String cameras = subgroupsObj.getString("cameras");
				JSONArray jr2 = new JSONArray(cameras);
				VECamera[] cameraArr = new VECamera[jr2.length()];

				for (int k = 0; k < jr2.length(); k++) {

					JSONObject camerasObj = new JSONObject(jr2.getString(k));
					VECamera cameraCustObj = new VECamera();
					cameraCustObj.setCamId(camerasObj.getString("camera_idx"));
					cameraCustObj
					.setCamName(camerasObj.getString("camera_name"));
					total_list_item++;
					cameraCustObj.setIsDef(camerasObj.getString("is_default"));
					cameraCustObj.setCamUrl(camerasObj.getString("url"));
					cameraCustObj.setCamStatus(camerasObj.getString("camerastatus"));
					cameraCustObj.setConfServer(camerasObj.getString("confserver"));
					cameraCustObj.setAspectRatio(camerasObj.getDouble("aspectRatio"));
					cameraArr[k] = cameraCustObj;
					// Counts across all groups; onPostExecute routes on this total.
					total_cams++;
				}

				subGrpObj.setCameras(cameraArr);
				subgroupsArr[j] = subGrpObj;
				sub_grpArr.add(subGrpObj);				

			}
			groupObj.setSubgrps(subgroupsArr);
			groupsArr[i] = groupObj;

		}

		// Stores the session and tree on the application object so later screens can read them
		// without another login.
		TalnoNexApplication veApp = (TalnoNexApplication) getApplication();
		veApp.setToken(token);
		veApp.setUser_id(userid);
		veApp.setGrpsArr(groupsArr);
		veApp.setSub_grpsArr(sub_grpArr);

	}

	private boolean showNotificationScreen(Bundle bundle)
	{
		// A launch counts as from a notification only when its key extra equals the stored
		// ss_notif_key (0 if none); on a match the stored key is incremented and the extra
		// removed, so each key value opens the notification screen once.
		boolean isfromNotification = false;
		if(getIntent().getExtras().containsKey("key")){
			int key = myPrefs.getInt("ss_notif_key", 0);

			if(bundle.getInt("key") == key){
				isfromNotification = true;
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				prefsEditor.putInt("ss_notif_key", ++key);
				prefsEditor.commit();
				getIntent().removeExtra("key");
			}
		}

		return isfromNotification;
	}

	private SubGroup getDummySubGroup(String grpName)
	{
		// Builds the placeholder entry from the group name and the id %%, with no cameras set.
		SubGroup subGrpObj = new SubGroup();

		subGrpObj.setSubgrpName(grpName);
		subGrpObj.setSubgrpId("%%");
		return subGrpObj;
	}

	private boolean isOnline(Context context) {
		// True when the active network is connected or connecting; false when there is no active
		// network.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


}
