/*
 * Gets one location fix each time the service is started, and only while positioning is enabled in
 * the session: onStart connects a Play Services client, onConnected asks for a single update, and
 * onLocationChanged handles the fix and then disconnects. Each fix is posted to the server in a
 * background task, and the shared session records it only when the reply is exactly "OK". A second
 * background task runs when sound alerts for people are on. It posts the position and a distance,
 * compares the names returned with the list saved in SharedPreferences, saves the new list and
 * raises a notification if any name was not in the saved list.
 */
package com.brisalia.ascia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class LocationUpdateService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener{
	
	/**
	 * A new client is made on every onStart that passes the check, so this field always holds the
	 * latest one, and onConnected and onLocationChanged act on it.
	 */
	private LocationClient locationclient;
	private LocationRequest locationrequest;
	
	/**
	 * The notification id, so each new alert replaces the last nearby-people notification instead
	 * of adding another.
	 */
	public static final int NEARBY_PEOPLE = 3;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// A null binder means the service can only be started, not bound.
		return null;
	}
	
	/**
	 * Serves as both the preferences file name and the key inside it; the value is a JSON array
	 * string of names.
	 */
	private static final String lastPeoplePrefs = "lastPeople";
	
	@Override
	public void onStart(Intent intent, int startid){
		// With positioning off, no client is created, so none of the callbacks below ever run.
		if(CurrentSession.getSession(this).enabledPos){
			locationclient = new LocationClient(this, this, this);
			locationclient.connect();
			CurrentSession.setSession(this, CurrentSession.getSession(this), true);
		}
	}
	
	@Override
	public void onConnected(Bundle arg0) {
		if(!locationclient.isConnected()){
			locationclient.connect();
		}else{
			locationrequest = LocationRequest.create();
			// One update only: the request ends after a single fix, so onLocationChanged runs once
			// per connection.
			locationrequest.setNumUpdates(1);
			locationrequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationclient.requestLocationUpdates(locationrequest, LocationUpdateService.this);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onLocationChanged(final Location location) {
		if(location != null){
			// Checked again because the setting may have changed between the start and the arrival
			// of the fix.
			if(CurrentSession.getSession(this).enabledPos){
				Log.d("LocationUpdateService", "got location, making update request");
				// Kept in a variable because inside the anonymous AsyncTask "this" refers to the
				// task, not the service.
				final LocationUpdateService service = this;
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... arg0) {
						try{
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(Config.locationupdateurl);
							List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();
							nvpairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.getSession(service).id)));
							nvpairs.add(new BasicNameValuePair("nickname", CurrentSession.getSession(service).nickname));
							nvpairs.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
							nvpairs.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
							nvpairs.add(new BasicNameValuePair("accuracy", String.valueOf(location.getAccuracy())));
							// Taken before the request is sent, so lastLocUpdateTime is the send
							// time, not the time of the reply.
							final Date currTime = new Date();
							httppost.setEntity(new UrlEncodedFormEntity(nvpairs));
							HttpResponse httpresponse = httpclient.execute(httppost);
							StatusLine sl = httpresponse.getStatusLine();
							// Any other status is ignored with no retry and no log.
							if(sl.getStatusCode() == 200) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								httpresponse.getEntity().writeTo(out);
								out.close();
								final String resp = out.toString();
								// The body must equal "OK" exactly; trailing whitespace or any
								// other text takes the failure branch.
								if(resp.equals("OK")){
									// Updates only the session object held in memory; nothing is
									// saved here.
									if(CurrentSession.currentSession != null){
										CurrentSession.currentSession.lastLatitude = (float)location.getLatitude();
										CurrentSession.currentSession.lastLongitude = (float)location.getLongitude();
										CurrentSession.currentSession.lastAccuracy = location.getAccuracy();
										CurrentSession.currentSession.lastLocUpdateTime = currTime;
									}
									Log.d("LocationUpdateService", "location updated");
								}else{
									Log.e("LocationUpdateService", "location was not updated("+resp+", "+CurrentSession.currentSession.nickname+")");
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
			
			// Independent of enabledPos, so this query can run even when the upload above was
			// skipped.
			if(CurrentSession.getSession(this).playSoundPeople){
				final LocationUpdateService service = this;
				new AsyncTask<Void, Void, Void>(){
					protected Void doInBackground(Void... params) {
						try{
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(Config.getnotificationsurl);
							List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();
							nvpairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.getSession(service).id)));
							nvpairs.add(new BasicNameValuePair("nickname", CurrentSession.getSession(service).nickname));
							nvpairs.add(new BasicNameValuePair("distance", String.valueOf(CurrentSession.lastInputedDistanceValue)));
							nvpairs.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
							nvpairs.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
							httppost.setEntity(new UrlEncodedFormEntity(nvpairs));
							HttpResponse httpresponse = httpclient.execute(httppost);
							StatusLine sl = httpresponse.getStatusLine();
							if(sl.getStatusCode() == 200) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								httpresponse.getEntity().writeTo(out);
								out.close();
								final String resp = out.toString();
								JSONObject jsresp = new JSONObject(resp);
								ArrayList<String> lastArr = new ArrayList<String>();
								SharedPreferences prefs = service.getSharedPreferences(lastPeoplePrefs, MODE_PRIVATE);
								// The "[]" default gives an empty saved list on the first run, so
								// every returned name counts as new.
								JSONArray lastJsArr = new JSONArray(prefs.getString(lastPeoplePrefs, "[]"));
								for(int i=0; i<lastJsArr.length(); i++){
									lastArr.add(lastJsArr.getString(i));
								}
								ArrayList<String> currArr = new ArrayList<String>();
								String result = "";
								boolean newPeopleCame = false;
								JSONArray jsArr = jsresp.getJSONArray("peopleInDistance");
								for(int i=0; i<jsArr.length(); i++){
									currArr.add(jsArr.getString(i));
								}
								// Example: saved [a, b] and returned [b, c] gives true because of
								// c; returned [a] gives false, but the saved list shrinks to [a],
								// so b coming back later triggers again.
								for(String s : currArr){
									if(!lastArr.contains(s)){
										newPeopleCame = true;
									}
								}
								// The saved list is replaced wholesale by the current one, so
								// leavers are forgotten.
								lastArr = currArr;
								
								SharedPreferences.Editor prefsEdit = service.getSharedPreferences(lastPeoplePrefs, MODE_PRIVATE).edit();
								lastJsArr = new JSONArray();
								for(int i=0; i<lastArr.size(); i++){
									lastJsArr.put(lastArr.get(i));
								}
								prefsEdit.putString(lastPeoplePrefs, lastJsArr.toString());
								prefsEdit.commit();
								
								// Joins the names with ", ": [a, b, c] becomes "a, b, c", and an
								// empty list gives "".
								for(int i=0; i<lastJsArr.length(); i++){
									result = result + lastJsArr.getString(i);
									if(i != lastJsArr.length()-1){
										result = result + ", ";
									}
								}
								// Raised only when someone new appears; people leaving never
								// notifies.
								if(newPeopleCame){
									final NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
									final Intent intent=new Intent(service, ListActivity.class);
								  	intent.putExtra("from_notification", true);
									NotificationCompat.Builder builder=new NotificationCompat.Builder(LocationUpdateService.this)
										  		.setSmallIcon(R.drawable.notification)
										  		.setContentTitle(getResources().getString(R.string.nearbyPeople))
										  		.setContentText(result);
									// The setting is read again from the session; when it is on,
									// the system default notification sound plays.
									if(CurrentSession.getSession(service).playSoundPeople) builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
									TaskStackBuilder stackbuilder= TaskStackBuilder.create(service);
									stackbuilder.addNextIntent(intent);
									// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending
									// intent and refreshes its extras.
									PendingIntent resultpIntent=stackbuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
									builder.setContentIntent(resultpIntent);
									Notification noti=builder.build();
									// This assignment replaces any flags the builder set: the
									// alert clears when tapped and sounds only once while it stays
									// shown.
									noti.flags=Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
									manager.notify(NEARBY_PEOPLE, noti);
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		}else{
			Log.e("LocationUpdateService","got location, but it's null");
		}
		// Runs as soon as the tasks have been started, not after they finish; the tasks use the
		// captured location, so they don't need the client, and the next onStart reconnects.
		if(locationclient.isConnected())
			locationclient.disconnect();
	}
	
}
