/*
 * Shows a list of other users fetched from a server using the user's last known position and a
 * chosen distance, and lets the user switch position sharing on or off. onCreate wires the
 * controls only when CurrentSession.checkIfNeedToClose returns false. onResume reloads the list
 * once coordinates exist and sharing is on. ListLoader fills listData and distancesData in the
 * background and hands them to ListAdapter with a trailing null row. ChangeEnabledPos reports the
 * toggle to the server and undoes it on failure. TryGettingLocation schedules repeating location
 * updates and restarts the activity once coordinates appear.
 */
package com.brisalia.ascia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class is used for displaying basic list activity.
 *
 */

public class ListActivity extends SherlockActivity{
	
	private ListAdapter adapter;
	/**
	 * listData and distancesData hold users and their distances at the same index, except for the
	 * trailing null that ListLoader appends only to listData. ListAdapter receives these same list
	 * objects through setList, so clearing them here also changes what the adapter reads.
	 */
	private ArrayList<User> listData = new ArrayList<User>();
	private ArrayList<Float> distancesData = new ArrayList<Float>();
	private ListView listview;
	private TextView enabledPosButtonTextView;
	private RelativeLayout enabledPosButton;
	/**
	 * These request codes let onActivityResult tell the map screen's result from the user screen's
	 * result.
	 */
	final static private int MAP_ACTIVITY_REQUEST = 3;
	final static private int USERVIEW_ACTIVITY_REQUEST = 2;
	private TextView infoTextView;
	/**
	 * True from ListLoader.onPreExecute until its onPostExecute, so refreshList never starts a
	 * second load while one is running.
	 */
	boolean listLoaderActive = false;
	
	private RelativeLayout topLayout;
	private View bottomDivider1;
	private View bottomDivider2;
	private RelativeLayout refreshLocLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_list);
		// When checkIfNeedToClose returns true, none of the view fields below are assigned and
		// they stay null.
		if (!CurrentSession.checkIfNeedToClose(this)){
			enabledPosButtonTextView = (TextView) findViewById(R.id.enabledPosButtonTextView);
			topLayout = (RelativeLayout) findViewById(R.id.topLayout);
			bottomDivider1 = findViewById(R.id.bottomDivider1);
			bottomDivider2 = findViewById(R.id.bottomDivider2);
			enabledPosButton = (RelativeLayout) findViewById(R.id.enabledPosButton);
			// The screen state follows enabledPos. When it is on, the label reads turnOff and the
			// top layout and dividers are shown. When it is off, the label reads turnOn and they
			// are hidden.
			if (CurrentSession.currentSession.enabledPos){
				enabledPosButtonTextView.setText(getResources().getString(R.string.turnOff));
				enabledPosButton.setBackgroundColor(getResources().getColor(R.color.disabledPos));
				topLayout.setVisibility(View.VISIBLE);
				bottomDivider1.setVisibility(View.VISIBLE);
				bottomDivider2.setVisibility(View.VISIBLE);
			}else{
				enabledPosButtonTextView.setText(getResources().getString(R.string.turnOn));
				enabledPosButton.setBackgroundResource(R.drawable.people_in_distance_selector);
				topLayout.setVisibility(View.INVISIBLE);
				bottomDivider1.setVisibility(View.INVISIBLE);
				bottomDivider2.setVisibility(View.INVISIBLE);
			}
			final ListActivity activity = this;
			enabledPosButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (NetworkChecker.checkNetworkAvailability(activity)){

                        // The flag is flipped before the server confirms it. ChangeEnabledPos
                        // flips it back, saves the session and recreates the activity unless the
                        // server answers exactly "OK".
                        CurrentSession.currentSession.enabledPos = !CurrentSession.currentSession.enabledPos;
                        new ChangeEnabledPos(activity).execute();

                        if (CurrentSession.currentSession.enabledPos){
                            // Turning sharing on does not redraw the controls here.
                            // TryGettingLocation either restarts the activity once coordinates
                            // exist or, because true is passed, shows the "on" state together with
                            // the no-location dialog.
                            new TryGettingLocation(activity, true).execute();
                            CurrentSession.saveSession(activity);
                        }else{
                            enabledPosButtonTextView.setText(activity.getResources().getString(R.string.turnOn));
                            enabledPosButton.setBackgroundResource(R.drawable.people_in_distance_selector);
                            topLayout.setVisibility(View.INVISIBLE);
                            bottomDivider1.setVisibility(View.INVISIBLE);
                            bottomDivider2.setVisibility(View.INVISIBLE);
                            // Turning sharing off empties both lists without adding the trailing
                            // null, so the adapter then shows no rows at all, not even the map
                            // button row.
                            listData.clear();
                            distancesData.clear();
                            adapter.setList(listData, distancesData);
                            CurrentSession.saveSession(activity);
                        }
                    }
                }
            });

            refreshLocLayout = (RelativeLayout) findViewById(R.id.refreshLocLayout);
            refreshLocLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    if (NetworkChecker.checkNetworkAvailability(activity) ){
                        // Passing false means that, if there is still no location after the wait,
                        // the screen is left unchanged and no dialog is shown.
                        new TryGettingLocation(activity, false).execute();
                    }
                }
            });

            final EditText distanceEditText = (EditText) findViewById(R.id.diameterEditText);
            ImageButton distanceUpdateButton = (ImageButton) findViewById(R.id.diameterButton);
            infoTextView = (TextView) findViewById(R.id.infoTextView);
            // The distance box starts from the last value the user submitted, which is kept in
            // CurrentSession.
            distanceEditText.setText(String.valueOf(CurrentSession.lastInputedDistanceValue));

            distanceEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable value) {

                    // Typed values above Config.maxDistance are replaced with the maximum. The
                    // setText call fires this watcher once more, and the capped value then passes.
                    // An empty box is left alone.
                    if (!value.toString().equals("")){
                        if (Integer.parseInt(value.toString())>Config.maxDistance ){
                            distanceEditText.setText(String.valueOf(Config.maxDistance));
                        }
                    }
                }

                public void  beforeTextChanged(CharSequence s, int start, int count,int after) {}
                public void  onTextChanged(CharSequence s, int start,int before, int count) {}
            });

                distanceUpdateButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View arg0) {
                    // An empty, zero or negative distance is turned into "1" before it is stored.
                    // For example, "0" becomes "1", so lastInputedDistanceValue becomes 1.
                    if (distanceEditText.getText().toString().equals("")){
                        distanceEditText.setText("1");
                    }else{
                        if (Integer.parseInt(distanceEditText.getText().toString())==0 || Integer.parseInt(distanceEditText.getText().toString())<0 ){
                            distanceEditText.setText("1");
                        }
                    }
                    CurrentSession.lastInputedDistanceValue = Integer.parseInt(distanceEditText.getText().toString());


                     // LocationUpdateService is started before the list is reloaded.
                     Intent serviceIntent = new Intent(activity, LocationUpdateService.class);
                     startService(serviceIntent);


                    refreshList();
                 }
            });
			

			listview = (ListView) findViewById(R.id.listview);
			adapter = new ListAdapter(this, R.layout.list_item);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                	Intent intent = new Intent(ListActivity.this, UserViewActivity.class);
                	// The tapped position indexes both lists, so the User and its distance are
                	// passed together to UserViewActivity.
                	intent.putExtra("userObject", listData.get(position));
                	intent.putExtra("distance", distancesData.get(position));
        			startActivityForResult(intent, USERVIEW_ACTIVITY_REQUEST);
                }
            });
			// This listener belongs to the map button in the trailing null row. It sends both
			// whole lists, including that null entry in listData.
			adapter.setMapButtonListener( new View.OnClickListener() {
                 public void onClick(View arg0) {

                     Intent serviceIntent = new Intent(activity, LocationUpdateService.class);
                     startService(serviceIntent);

                	Intent intent = new Intent(ListActivity.this, MapActivity.class);
                	intent.putExtra("usersList", listData);
                	intent.putExtra("distances", distancesData);
        			startActivityForResult(intent, MAP_ACTIVITY_REQUEST);
                 }
            });
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    // Either child screen can ask this activity to finish by returning RESULT_OK with a true
	    // "requestClose" extra. Any other result leaves it open.
	    if (requestCode == MAP_ACTIVITY_REQUEST){
	    	if (resultCode == RESULT_OK) { 
		    	Bundle b = intent.getExtras();
		    	boolean requestClose = b.getBoolean("requestClose");
		    	if (requestClose) finish();
	    	}
	    }else if (requestCode == USERVIEW_ACTIVITY_REQUEST){
	    	if (resultCode == RESULT_OK) { 
		    	Bundle b = intent.getExtras();
		    	boolean requestClose = b.getBoolean("requestClose");
		    	if (requestClose) finish();
	    	}
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!CurrentSession.checkIfNeedToClose(this)){
			// Latitude and longitude both equal to zero means no position is known yet. In that
			// case the refresh layout is shown instead of loading the list.
			if (CurrentSession.getSession(this).lastLatitude == 0 && CurrentSession.getSession(this).lastLongitude == 0){

				infoTextView.setText(getResources().getString(R.string.cantGetLocation) + '!');
                refreshLocLayout.setVisibility(View.VISIBLE);

			}else{
				// With a known position, the list reloads on every resume, but only while sharing
				// is enabled.
				if (CurrentSession.currentSession.enabledPos){
                    infoTextView.setText(getResources().getString(R.string.infoTextView));

                    refreshLocLayout.setVisibility(View.GONE);

					refreshList();
				}
			}
		}
	}
	
	/**
	 * Both lists are cleared before the loader starts. The adapter is not notified until
	 * ListLoader.onPostExecute calls setList.
	 */
	private void refreshList(){
		if (NetworkChecker.checkNetworkAvailability(this) && !listLoaderActive){
			listData.clear();
			distancesData.clear();
			new ListLoader(this).execute();
		}
	}

	/**
	 * ListLoader starts with error set to true, and only a 200 response whose JSON parses
	 * completely sets it to false. The cancel flag is set when the progress dialog cannot be
	 * shown.
	 */
	private class ListLoader extends AsyncTask<String, Void, Boolean> {
		public ProgressDialog dialog;
		private Context context;
		boolean cancel = false;
		boolean error = true;
		
		public ListLoader(Context context){
			dialog = new ProgressDialog(context);
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(context.getResources().getString(R.string.loading));
				dialog.setCancelable(false);
				dialog.show();
			} catch (Exception e) {
				// If the dialog cannot be shown, the request is skipped. listLoaderActive is still
				// set here and is cleared again in onPostExecute.
				cancel = true;
			}
			listLoaderActive = true;
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			
			if (!cancel){
				try{
					
					// The loop spins for up to 10000 ms waiting for a non-zero position. After
					// that it posts whatever coordinates the session holds, which may still be
					// 0,0.
					long startTime = System.currentTimeMillis(); 
					while (CurrentSession.getSession(context).lastLatitude == 0 && CurrentSession.getSession(context).lastLongitude == 0 && (System.currentTimeMillis()-startTime)<=10000L) {};
					
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Config.getlisturl);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
					nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
					nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(CurrentSession.getSession(context).lastLatitude)));
					nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(CurrentSession.getSession(context).lastLongitude)));
                    nameValuePairs.add(new BasicNameValuePair("distance", String.valueOf(CurrentSession.lastInputedDistanceValue)));
					
					
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse httpresponse = httpclient.execute(httppost);
					StatusLine statusLine = httpresponse.getStatusLine();
					// Any status other than 200, and any exception, leaves error true, so
					// onPostExecute shows the connection error toast.
					if (statusLine.getStatusCode() == 200){
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						httpresponse.getEntity().writeTo(bout);
						bout.close();
						// The lists are cleared again just before they are filled, so entries
						// added since refreshList cleared them are dropped.
						listData.clear();
						distancesData.clear();
						
						String result = bout.toString();
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jObj = jsonArray.getJSONObject(i);
							
							// The facebook, status and aboutme fields are URL-decoded as UTF-8.
							// lastLocUpdateTime is parsed with the device's default locale. A
							// missing key or a bad date throws, which leaves error true and keeps
							// whatever entries were added before the failure.
							User tempUser = new User(
								jObj.getInt("id"), 
								jObj.getString("nickname"), 
								jObj.getString("pictureurl"), 
								jObj.getString("email"), 
								jObj.getString("phone"), 
								URLDecoder.decode(jObj.getString("facebook"), "UTF-8"), 
								URLDecoder.decode(jObj.getString("status"), "UTF-8"), 
								URLDecoder.decode(jObj.getString("aboutme"), "UTF-8"), 
								jObj.getBoolean("infoVisibleToAll"), 
								jObj.getString("images"), 
								(float) jObj.getDouble("lastLatitude"), 
								(float) jObj.getDouble("lastLongitude"), 
								(float) jObj.getDouble("lastAccuracy"), 
								new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                    Locale.getDefault()).parse(
									jObj.getString("lastLocUpdateTime")),
								true);
							// An entry is dropped only when both its id and its nickname match the
							// current session, which keeps the user out of their own list.
							if (CurrentSession.currentSession.id != tempUser.id || !CurrentSession.currentSession.nickname.equals(tempUser.nickname)){
									// The distance is added in the same step as its user, so both
									// lists grow at the same index.
									distancesData.add((float) jObj.getDouble("distance"));
									listData.add(tempUser);
							}
						}
						error = false;
						// The Boolean result is never used; success is reported through the error
						// field instead.
						return null;
					}
					
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// No toast is shown when the load was skipped because the dialog failed.
			if (error && !cancel)
				Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
			// extra empty item at the end, shown by the adapter as the map button row
			listData.add(null);
			// The null is appended even after an error, so the adapter always gets at least one
			// row. With no users, that row is the only one and the adapter picks its empty-list
			// map layout.
			adapter.setList(listData, distancesData);
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.w("DialogDismiss","Dialog.dismiss() crashed");
			}
			// Clearing the flag allows refreshList to start the next load.
			listLoaderActive = false;
		}
	}
	
	/**
	 * ChangeEnabledPos posts the already-flipped enabledPos value as "1" or "0" along with the
	 * session's id and nickname.
	 */
	private class ChangeEnabledPos extends AsyncTask<String, Void, Boolean> {
		public ProgressDialog dialog;
		private Context context;
		private boolean changed = false;
		
		public ChangeEnabledPos(Context context){
			dialog = new ProgressDialog(context);
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
				dialog.setMessage(context.getResources().getString(R.string.loading));
				dialog.setCancelable(false);
				dialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			
				try{
								
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Config.changeenabledposurl);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
					nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
					
					if (CurrentSession.currentSession.enabledPos){
						nameValuePairs.add(new BasicNameValuePair("enabled", "1"));
					}else{
						nameValuePairs.add(new BasicNameValuePair("enabled", "0"));
					}
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse httpresponse = httpclient.execute(httppost);
					StatusLine statusLine = httpresponse.getStatusLine();
					if (statusLine.getStatusCode() == 200){
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						httpresponse.getEntity().writeTo(bout);
						bout.close();
						// Only a 200 response whose body is exactly "OK" counts as success. Any
						// other body or status, or any exception, leaves changed false.
						changed = "OK".equals(bout.toString());
					}
					
				}catch (Exception e){
					e.printStackTrace();
				}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the optimistic flip is undone and saved. recreate then rebuilds the
			// screen so onCreate redraws the controls from the restored flag.
			if (!changed) {
				CurrentSession.currentSession.enabledPos = !CurrentSession.currentSession.enabledPos;
				CurrentSession.saveSession(context);
				Toast.makeText(context, context.getResources().getString(R.string.connectionError), Toast.LENGTH_LONG).show();
				recreate();
			}
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.w("DialogDismiss","Dialog.dismiss() crashed");
			}
		}
	}
	
	/**
	 * TryGettingLocation waits up to 10 seconds for coordinates. It restarts the activity if
	 * coordinates appear; otherwise, when displayDialog is set, it shows the enabled state and the
	 * no-location dialog.
	 */
	private class TryGettingLocation extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private Context context;
		private boolean displayDialog;
		boolean cancel = false;
		
		public TryGettingLocation(Context context, boolean displayNoLocationDialog){
			this.context = context;
			dialog = new ProgressDialog(context);
			this.displayDialog = displayNoLocationDialog;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				dialog.setMessage(context.getResources().getString(R.string.loading));
				dialog.setCancelable(false);
	    		dialog.show();
	    	} catch (Exception e) {
	    		// If the dialog cannot be shown, no alarm is set and doInBackground does not wait.
	    		// onPostExecute still checks the stored position.
	    		cancel = true;
    		}
			
			if (!cancel ){
                Intent alarmIntent = new Intent(context, LocationUpdateReceiver.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                // LocationUpdateReceiver. setRepeating with that same PendingIntent therefore
                // replaces any earlier alarm instead of adding another.
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ListActivity.this.getSystemService(Context.ALARM_SERVICE);
                // The first broadcast is due now, then it repeats every 120000 ms (two minutes)
                // and wakes the device.
                am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 120000L, pending);

			}
		}
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			
			if (!cancel){
				try{

					long startTime = System.currentTimeMillis();
					while (CurrentSession.getSession(context).lastLatitude == 0 && CurrentSession.getSession(context).lastLongitude == 0 && (System.currentTimeMillis()-startTime)<=10000L) {};

				}catch (Exception e){
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// The activity is restarted only when both coordinates are non-zero.
			if (CurrentSession.getSession(context).lastLatitude != 0 && CurrentSession.getSession(context).lastLongitude != 0){
				// Finishing and starting a fresh ListActivity makes onCreate redraw the enabled
				// state and onResume load the list.
				ListActivity.this.finish();
				Intent intent = new Intent(context, ListActivity.class);
				ListActivity.this.startActivity(intent);
			}else{
				// With no location after the wait, the enabling path still shows the "on" controls
				// and the no-location dialog. The refresh path only dismisses the progress dialog.
				if (this.displayDialog){
					enabledPosButtonTextView.setText(context.getResources().getString(R.string.turnOff));
					enabledPosButton.setBackgroundColor(getResources().getColor(R.color.disabledPos));
					topLayout.setVisibility(View.VISIBLE);
					bottomDivider1.setVisibility(View.VISIBLE);
					bottomDivider2.setVisibility(View.VISIBLE);
					
					UpdaterService.displayNoLocationDialog(this.context);
				}
			}
			try{
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch(Exception e){
				Log.w("DialogDismiss","Dialog.dismiss() crashed");
			}
		}
	}
	
	
	/**
	 * Sets up the action bar.
	 */
	private void setupActionBar() {
		ActionBarHelper.prepareLayout(this, getSupportActionBar(), R.layout.actionbar_allitems, ActionBarHelper.PEOPLE_ACTIVE);
	}
}
