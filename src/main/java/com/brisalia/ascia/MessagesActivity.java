/*
 * Shows the list of conversations. Each time the screen comes to the front, it posts the session's
 * id and nickname to the messages-list endpoint and shows one row per returned entry.
 * MessagesLoader parses the JSON array into two parallel lists, users and messages, on a
 * background thread. On the main thread it swaps them into the users field and the adapter, so a
 * tap at position n opens a chat with users.get(n). onCreate only wires up the list, and loading
 * happens in onResume, so it runs on first show and again after returning from a chat.
 */
package com.brisalia.ascia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends SherlockActivity {

	private void setupActionBar() {
		ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.MESSAGES_ACTIVE);
	}

	private MessagesListAdapter adapter;
	/**
	 * Replaced as a whole by each load, and kept aligned by position with the adapter's rows.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_messages);

		// When the screen must close, the adapter stays null; onResume repeats the same check
		// before starting a load.
		if (!CurrentSession.checkIfNeedToClose(this)) {
			adapter = new MessagesListAdapter(this);
			ListView listview = (ListView) findViewById(R.id.listview);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Intent intent = new Intent(MessagesActivity.this, ChatActivity.class);
					// Sends the whole User object as an extra, which requires User to be
					// Serializable or Parcelable.
					intent.putExtra("userObject", users.get(position));
					startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing network shows the connection toast and leaves the previous list on screen.
		if (!CurrentSession.checkIfNeedToClose(this) && NetworkChecker.checkNetworkAvailability(this)) {
			new MessagesLoader(this).execute();
		}
	}

	private class MessagesLoader extends AsyncTask<String, Void, Boolean> {

		private Context context;
		private ProgressDialog dialog;
		/**
		 * Results are collected in lists owned by this task and handed over only in onPostExecute,
		 * so the adapter is changed only on the main thread.
		 */
		private ArrayList<User> newUsers = new ArrayList<User>();
		private ArrayList<Message> newMessages = new ArrayList<Message>();

		public MessagesLoader(Context context) {
			dialog = new ProgressDialog(context);
			this.context = context;
		}

		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Config.getmessageslisturl);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
				nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpresponse = httpclient.execute(httppost);
				// Any status other than 200 leaves both lists empty, so the screen shows an empty
				// list and no error toast.
				if (httpresponse.getStatusLine().getStatusCode() == 200) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();

					// Dates use the pattern yyyy-MM-dd HH:mm:ss, e.g. 2020-01-31 18:05:00. A
					// missing key or an unparsable date throws out of the loop into the catch, and
					// whatever was added before it is kept.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					JSONArray jArray = new JSONArray(out.toString());
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						JSONObject userObj = json_data.getJSONObject("user");
						// facebook, status and aboutme arrive URL-encoded and are decoded here,
						// while the other strings are used as sent.
						User user = new User(userObj.getInt("id"),
								userObj.getString("nickname"),
								userObj.getString("pictureurl"),
								userObj.getString("email"),
								userObj.getString("phone"),
								URLDecoder.decode(userObj.getString("facebook"), "UTF-8"),
								URLDecoder.decode(userObj.getString("status"), "UTF-8"),
								URLDecoder.decode(userObj.getString("aboutme"), "UTF-8"),
								userObj.getBoolean("infoVisibleToAll"),
								userObj.getString("images"),
								(float)userObj.getDouble("lastLatitude"),
								(float)userObj.getDouble("lastLongitude"),
								(float)userObj.getDouble("lastAccuracy"),
								sdf.parse(userObj.getString("lastLocUpdateTime")),
								userObj.getBoolean("online"));

						// An entry is marked as the user's own when its from field equals the
						// session nickname.
						boolean isYours = json_data.getString("from").equals(CurrentSession.currentSession.nickname);
						newUsers.add(user);
						newMessages.add(new Message(user.nickname, sdf.parse(json_data.getString("date")),
								URLDecoder.decode(json_data.getString("content"), "UTF-8"),
								isYours, json_data.getBoolean("toReaded"), false, false, user.pictureurl));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Boolean b) {
			// The field and the adapter get the same new list together, so users.get(position) in
			// the click handler matches the row that was tapped.
			users = newUsers;
			adapter.setData(newUsers, newMessages);
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				Log.w("DialogDismiss", "Dialog.dismiss() crashed");
			}
		}
	}
}
