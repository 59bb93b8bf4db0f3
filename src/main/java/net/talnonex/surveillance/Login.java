/*
 * Signs a user in. A tap on the button first checks connectivity, and then AsyncGetCredent posts
 * the typed credentials to the server's index.php off the main thread. getUserDataPost parses the
 * JSON reply into groups, subgroups and cameras and leaves its outcome in this activity's fields,
 * and onPostExecute reads those fields back on the main thread. On success it saves the
 * credentials and token with autologin set. It then sends the user to SelectSubGroup for several
 * cameras, straight to SingleView for exactly one, or to an error dialog for none.
 */
package net.talnonex.surveillance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class Login extends Activity {

	private EditText username;
	private EditText password;
	/**
	 * Holds the server's "result" value, or "0" when the background step throws; "1" means
	 * success.
	 */
	private String result = "";
	private String userid;
	private String token;
	private String error = "";
	/**
	 * total_cams counts cameras only, while total_list_item counts every group, subgroup and
	 * camera. For example, one group holding two subgroups of three cameras each gives 6 cameras
	 * and 1 + 2 + 6 = 9 list items.
	 */
	private int total_cams = 0;
	private int total_list_item = 0;
	private SharedPreferences myPrefs;

	private ProgressDialog progressDialog;
	
	private Group[] groupsArr;
	private ArrayList<SubGroup> sub_grpArr;
	
	private static final String PROPERTY_REG_ID = "gcm_registration_id";

	private Button loginB;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		loginB = (Button) findViewById(R.id.login);
		password = (EditText) findViewById(R.id.password);
		username = (EditText) findViewById(R.id.username);

		myPrefs = getSharedPreferences("preference", MODE_PRIVATE);
		sub_grpArr = new ArrayList<SubGroup>();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		if(savedInstanceState!=null) {
			username.setText(savedInstanceState.getString("username"));
			password.setText(savedInstanceState.getString("password"));
		}

		// These stored values replace any text restored from savedInstanceState just above. When
		// there is a bundle, onRestoreInstanceState runs after onCreate and puts the bundle's
		// values back.
		username.setText(myPrefs.getString("username", ""));
		password.setText(myPrefs.getString("password", ""));

		// A "nonet" extra on the launching intent shows the no-network dialog at once.
		if(getIntent().hasExtra("nonet")) {
			noNetwork(this);
		}
	}

	public void login(View v) {

		if(isOnline(this)) {
			new AsyncGetCredent().execute();
		} else{
			noNetwork(this);
		}
	}

	private void getUserDataPost() throws JSONException{
		// Counters, list and error are reset so that a repeated login does not add to the previous
		// attempt's totals.
		total_cams = 0;
		total_list_item = 0;
		sub_grpArr = new ArrayList<SubGroup>();
		error = "";

		String url = getString(R.string.base_url)+"index.php";

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		String html = "";
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("action", "login"));
			nameValuePairs.add(new BasicNameValuePair("username", username.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			nameValuePairs.add(new BasicNameValuePair("device", "phone"));
			nameValuePairs.add(new BasicNameValuePair("oldtoken", ""));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer responseBuffer = new StringBuffer();
			String line = "";

			// readLine drops the line breaks, so the lines are joined directly; JSON parsing does
			// not need them.
			while ((line = rd.readLine()) != null) {
				responseBuffer.append(line);
			}

			rd.close();

			html = responseBuffer.toString();

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		// If the request threw, html is still empty and new JSONObject throws. doInBackground
		// turns that into result "0" with error left empty, and onPostExecute then shows "Invalid
		// Response. Try Again".
		JSONObject jObject = new JSONObject(html);
		result = jObject.getString("result");

		if(result.equalsIgnoreCase("1")){

			userid = jObject.getString("user_idx");
			token = jObject.getString("token");

			// data, subgroups and cameras are read as strings and parsed again, so each may arrive
			// either as a nested array or as JSON text.
			JSONArray data = new JSONArray(jObject.getString("data"));

			groupsArr = new Group[data.length()];
			for(int i=0; i< data.length(); i++){
				Group groupObj = new Group();
				JSONObject groups = new JSONObject(data.getString(i));
				groupObj.setGrpId(groups.getString("group_idx"));
				groupObj.setGrpName(groups.getString("group_name"));

				total_list_item ++;

				JSONArray subgroups = new JSONArray(groups.getString("subgroups"));

				SubGroup[] subgroupsArr = new SubGroup[subgroups.length()];
				// Each group first adds a header entry named after the group, then its parsed
				// subgroups. sub_grpArr therefore mixes headers and subgroups, for example [G1
				// header, S1a, S1b, G2 header, S2a].
				sub_grpArr.add(getDummySubGroup(groups.getString("group_name")));
				for(int j=0; j<subgroups.length(); j++){
					SubGroup subGrpObj = new SubGroup();
					JSONObject subgroupsObj =  new JSONObject(subgroups.getString(j));
					subGrpObj.setSubgrpId(subgroupsObj.getString("subgroup_idx"));
					subGrpObj.setSubgrpName(subgroupsObj.getString("subgroup_name"));

					total_list_item ++;

					JSONArray cameras = new JSONArray(subgroupsObj.getString("cameras"));

					VECamera[] cameraArr = new VECamera[cameras.length()];

					for(int k=0; k<cameras.length(); k++){
						JSONObject camerasObj = new JSONObject(cameras.getString(k));
						VECamera cameraCustObj = new VECamera();
						cameraCustObj.setCamId(camerasObj.getString("camera_idx"));
						cameraCustObj.setCamName(camerasObj.getString("camera_name"));

						total_list_item ++;

						cameraCustObj.setIsDef(camerasObj.getString("is_default"));
						cameraCustObj.setCamUrl(camerasObj.getString("url"));
						cameraCustObj.setCamStatus(camerasObj.getString("camerastatus"));

						cameraCustObj.setConfServer(camerasObj.getString("confserver"));
						// getDouble throws if aspectRatio is missing or not numeric, and that
						// turns the whole login into a failed one.
						cameraCustObj.setAspectRatio(camerasObj.getDouble("aspectRatio"));

						cameraArr[k]=cameraCustObj;
						total_cams++;

					}

					subGrpObj.setCameras(cameraArr);
					subgroupsArr[j]= subGrpObj;
					sub_grpArr.add(subGrpObj);
				}

				groupObj.setSubgrps(subgroupsArr);
				groupsArr[i]=groupObj;
			}

			// The parsed tree and session values reach the application object only when result is
			// "1".
			TalnoNexApplication veApp=(TalnoNexApplication)getApplication();
			veApp.setToken(token);
			veApp.setUser_id(userid);
			veApp.setGrpsArr(groupsArr);
			veApp.setSub_grpsArr(sub_grpArr);
		} else{
			error = jObject.getString("error");
		}

		httpclient.getConnectionManager().shutdown();
	}


	/**
	 * The parameter receives the group's name, and the fixed "%%" id sets this entry apart from
	 * the subgroups parsed from the server.
	 */
	private SubGroup getDummySubGroup(String subgrpName) {
		SubGroup dummy = new SubGroup();
		dummy.setSubgrpName(subgrpName);
		dummy.setSubgrpId("%%");
		return dummy;
	}

	private boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online, so the request can still fail and
		// end in the invalid-response dialog.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


	private void noNetwork(Context context) {
		AlertDialog.Builder noNet = new AlertDialog.Builder(context);
		noNet.setMessage(getString(R.string.no_network));
		noNet.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog noNetwork = noNet.create();
		noNetwork.show();
		// The dialog's message view exists only after show(), so the centering has to come after
		// that call.
		TextView messageText = (TextView)noNetwork.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	private void loginFailed(Context context) {
		AlertDialog.Builder noNet = new AlertDialog.Builder(context);
		noNet.setMessage("Error: "+ error);
		noNet.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog noNetwork = noNet.create();
		noNetwork.show();

		TextView messageText = (TextView)noNetwork.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	private class AsyncGetCredent extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the dialog built in onCreate and cannot be cancelled. The button stays
			// disabled until onPostExecute, so a second request cannot start while one is running.
			progressDialog = ProgressDialog.show(Login.this, null, "Logging in...", true, true);
			progressDialog.setCancelable(false);
			loginB.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				getUserDataPost();
			} catch (Exception e) {
				e.printStackTrace();
				result = "0";
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			loginB.setEnabled(true);
			// An empty error gets a generic message. On success that message is not shown, unless
			// no cameras were found, in which case it is replaced.
			if( error == null||error.equalsIgnoreCase("")||error.length()<1){
				error="Invalid Response. Try Again";
			}
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			if(result.equalsIgnoreCase("1")){
				prefsEditor.putBoolean("autologin", true);
				prefsEditor.putString("username", username.getText().toString());
				prefsEditor.putString("password", password.getText().toString());
				prefsEditor.putString("token", token);
				prefsEditor.putInt("total_list_item", total_list_item);

				// The default screen is written only once, so a value already chosen is kept.
				if(!myPrefs.contains("def_screen")) {
					prefsEditor.putString("def_screen","Camera List");
				}
				// commit writes synchronously, before the next screen starts.
				prefsEditor.commit();

				if(total_cams > 1) {
					// CLEAR_TOP together with SINGLE_TOP reuses an instance of the target already
					// in the task and drops the activities above it, instead of stacking a new
					// one.
					startActivity(new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setClass(Login.this, SelectSubGroup.class));
					prefsEditor = myPrefs.edit();
					prefsEditor.putBoolean("total_one_cam", false);
					prefsEditor.commit();
				} else if(total_cams == 0) {
					error = "No cameras on this account";
					loginFailed(Login.this);
				} else {
					// The one camera's sub group, wherever it stands in the list
					int sub = 1;
					// Starts at 1 because index 0 is the first group's header. With exactly one
					// camera in total, exactly one entry has cameras, so the loop stops there. For
					// example, [G1 header, S1a empty, G2 header, S2a with 1 camera] stops at 3.
					while(sub_grpArr.get(sub).getCameras() == null || sub_grpArr.get(sub).getCameras().length == 0)
						sub++;
					Intent in = new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setClass(Login.this, SingleView.class);
					in.putExtra("url", sub_grpArr.get(sub).getCameras()[0].getCamUrl());
					in.putExtra("camid", sub_grpArr.get(sub).getCameras()[0].getCamId());
					in.putExtra("camName", sub_grpArr.get(sub).getCameras()[0].getCamName());
					in.putExtra("camStatus", sub_grpArr.get(sub).getCameras()[0].getCamStatus());
					in.putExtra("confserver", sub_grpArr.get(sub).getCameras()[0].getConfServer());
					in.putExtra("aspectRatio", sub_grpArr.get(sub).getCameras()[0].getAspectRatio());
					in.putExtra("from", "Login Page");

					prefsEditor = myPrefs.edit();
					prefsEditor.putBoolean("total_one_cam", true);
					prefsEditor.commit();

					startActivity(in);
				}

				// The push registration id is sent only when one was stored earlier;
				// AsyncRegisterGcmId makes the request with the new token in the query string.
				if(!myPrefs.getString(PROPERTY_REG_ID, "").isEmpty()) {
					String[] params = new String[1];
					params[0]= getString(R.string.base_url)+"index.php?action=pnregistration&token="+token+"&notificationtoken="+myPrefs.getString(PROPERTY_REG_ID, "");

					new AsyncRegisterGcmId().execute(params);
				}
			} else{
				loginFailed(Login.this);
			}
			// Dismissed on both paths, after any dialog or activity start above.
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Puts back the text the user had typed, overriding the stored values that onCreate filled
		// in.
		username.setText(savedInstanceState.getString("username"));
		password.setText(savedInstanceState.getString("password"));
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("username", username.getText().toString());
		savedInstanceState.putString("password", password.getText().toString());
	}
}
