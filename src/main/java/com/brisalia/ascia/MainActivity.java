/*
 * Runs the login screen. onCreate clears the image disk cache and calls GCMHelper.register. If
 * CurrentSession reports a stored login, it loads that session and opens LoggedInActivity. It then
 * schedules a repeating wake-up broadcast to LocationUpdateReceiver every three minutes and wires
 * up the buttons. The login button starts the Login task, which posts the nickname and password to
 * Config.loginurl. A reply of "OK" followed by JSON becomes a User, is stored through
 * CurrentSession and leads to LoggedInActivity. The register and remind-password tiles open their
 * own activities, and a register result can close this screen.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends Activity{

	/**
	 * Request code that marks RegisterActivity's result in onActivityResult; it only has to differ
	 * from other request codes this activity uses.
	 */
	private static final int REGISTER_ACTIVITY_REQUEST = 6;
	/**
	 * Kept as fields because onWindowFocusChanged resizes these tiles after layout, outside
	 * onCreate.
	 */
	private RelativeLayout registerLayout, remindPasswordLayout;
	private EditText nicknameEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// clear image cache
		ImgLoader.getInstance(this).clearDiscCache();

		// register for Google Cloud Messaging
		GCMHelper.register(this);
		
		// if user is already logged in go to new activity
		if (CurrentSession.isLoggedIn(this)){
			// The stored session is restored before the intent is sent, so the logged-in screen
			// starts with a current user.
			CurrentSession.loadSession(this);
			Intent intent = new Intent(MainActivity.this, LoggedInActivity.class);
			startActivity(intent);
			finish();
			// Zero animations after finish make the switch to the logged-in screen look immediate.
			overridePendingTransition(0, 0);
		}
		
		// Create location updater //
		Intent alarmIntent = new Intent(this, LocationUpdateReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every onCreate,
		// so setRepeating replaces the earlier alarm instead of adding another.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP with the current time as start fires the first broadcast at once and wakes
		// the device; the interval is 1000*60*3 = 180000 ms.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),1000 * 60 * 3, pending); // each 3min
		
		setContentView(R.layout.activity_main);
		
		// Captured for the anonymous listeners below, where this would mean the listener.
		final MainActivity activity = this;
		
		nicknameEditText = (EditText)findViewById(R.id.nicknameEditText);
		
		final EditText passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		// Resets the typeface, which password input types can switch to monospace, so it matches
		// the nickname field.
		passwordEditText.setTypeface(Typeface.DEFAULT);
		
		Button loginButton = (Button)findViewById(R.id.loginButton);
		
		registerLayout = (RelativeLayout)findViewById(R.id.bottomButtonsLayout).findViewById(R.id.registerLayout);
		remindPasswordLayout = (RelativeLayout)findViewById(R.id.bottomButtonsLayout).findViewById(R.id.remindPasswordLayout);

		
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Login task starts only when NetworkChecker reports connectivity; otherwise
				// the click does nothing here.
				if (NetworkChecker.checkNetworkAvailability(activity)){ 
					// The last argument true asks CurrentSession.setSession to keep the session
					// after a successful login.
					new Login(activity,
							nicknameEditText.getText().toString(),
							passwordEditText.getText().toString(),
							true).execute();
				}
			}
		});
		
		registerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
				// Started for a result so RegisterActivity can ask this screen to close.
				startActivityForResult(intent, REGISTER_ACTIVITY_REQUEST);
			}
		});
		
		remindPasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, RemindPasswordActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  if(requestCode == REGISTER_ACTIVITY_REQUEST) {
	    if(resultCode == RESULT_OK) {
	      // Finishes only for RESULT_OK with the extra "requestClose" set to true; getBoolean
	      // returns false when the key is absent.
	      if(data.getExtras().getBoolean("requestClose"))
	        finish();
	    }
	  }
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		// make view square
		int width = registerLayout.getWidth();
		// Runs after layout, so getWidth is measured, and making the height equal to the width
		// turns each tile into a square. The cast needs the parent to be a RelativeLayout. It is
		// applied again on every focus change.
		LayoutParams layoutParams = (LayoutParams)registerLayout.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = width;
		registerLayout.setLayoutParams(layoutParams);
		
		width = remindPasswordLayout.getWidth();
		layoutParams = (LayoutParams)remindPasswordLayout.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = width;
		remindPasswordLayout.setLayoutParams(layoutParams);
	}
	
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * the response goes from the worker to the UI side only through the result field.
	 */
	private class Login extends AsyncTask<String, Void, Boolean> {
		
		private Context context;
		private boolean saveSession = false;
		private ProgressDialog dialog;
		private String nickname, password;
		/**
		 * Holds the response body on HTTP 200, the status code as text otherwise, and stays null
		 * if the request threw.
		 */
		public String result;
		
		public Login(Context context, String nickname, String password, boolean saveSession){
			this.context = context;
			dialog = new ProgressDialog(context);
			this.nickname = nickname;
			this.password = password;
			this.saveSession = saveSession;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(context.getResources().getString(R.string.loggingIn));
			// Not cancelable, so the user cannot dismiss it while the request is in flight.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Config.loginurl);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					// Sends a form-encoded body with the fields nickname and password.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
					HttpResponse httpresponse = httpclient.execute(httppost);
					StatusLine statusline = httpresponse.getStatusLine();
		
					if(statusline.getStatusCode() == HttpStatus.SC_OK){
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// The whole entity is copied into memory, and toString decodes it with the
						// platform default charset.
						httpresponse.getEntity().writeTo(out);
						out.close();
						result = out.toString();
					} else {
						// For example, a 404 reply leaves result as "404", which the
						// connection-error toast then shows.
						result = String.valueOf(statusline.getStatusCode());
					}
					
			} catch (Exception e) { e.printStackTrace(); }
			
			return null;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			
			// A successful reply is the two characters OK followed by a JSON object, so
			// substring(2) turns OK{"id":5,...} into {"id":5,...}.
			if (result != null && result.startsWith("OK")){
				Toast.makeText(context, context.getResources().getString(R.string.loggedIn) + "!", Toast.LENGTH_LONG).show();
				result = result.substring(2);
				try {
					// A missing key or a value of the wrong type throws here, which skips the
					// session and the new activity and shows the error toast instead.
					JSONObject obj = new JSONObject(result);
					
					// lastLocUpdateTime must read "yyyy-MM-dd HH:mm:ss" and is parsed in the
					// default locale and time zone; a parse failure also lands in the catch below.
					User logInUser = new User(
							obj.getInt("id"),
							obj.getString("nickname"),
							obj.getString("pictureurl"),
							obj.getString("email"),
							obj.getString("phone"),
							obj.getString("facebook"),
							obj.getString("status"),
							obj.getString("aboutme"),
							obj.getBoolean("infoVisibleToAll"),
							obj.getString("images"),
							(float)obj.getDouble("lastLatitude"),
							(float)obj.getDouble("lastLongitude"),
							(float)obj.getDouble("lastAccuracy"),
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(obj.getString("lastLocUpdateTime")),
							true
							);
					// Set after construction because the constructor takes no argument for it.
					logInUser.enabledPos = obj.getBoolean("enabledPos");
					// The session is stored before LoggedInActivity starts.
					CurrentSession.setSession(context, logInUser, saveSession);
					
					Intent intent = new Intent(MainActivity.this, LoggedInActivity.class);
					// context is the MainActivity passed in by the click listener, which is why
					// the casts to Activity below hold.
					context.startActivity(intent);
					((Activity)context).finish();
					((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			}else if("WRONG".equals(result)){
				// An exact body of WRONG means the credentials were rejected.
				Toast.makeText(context, context.getResources().getString(R.string.wrongLogin), Toast.LENGTH_LONG).show();
			}else{
				// Any other outcome lands here: a status code, an unexpected body, or null after
				// an exception, shown as e.g. "(500)" or "(null)".
				Toast.makeText(context, context.getResources().getString(R.string.connectionError) + "("+result+")", Toast.LENGTH_LONG).show();
			}
			try{
				// Dismissed after every branch; the try guards against dismiss throwing when the
				// owning activity's window is already gone, as after finish above.
				if (dialog.isShowing()) dialog.dismiss();
				}catch(Exception e){ Log.w("DialogDismiss", "Dialog.dismiss() crashed"); }
		}
	}
}
