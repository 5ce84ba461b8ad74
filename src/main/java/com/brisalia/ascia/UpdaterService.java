/*
 * Runs a background service that, every LOCATION_TIMER milliseconds, turns GPS and network
 * location listening on or off to follow the session's enabledPos flag. On the same tick it picks
 * the more accurate of the newest fixes and posts it as form fields to Config.locationupdateurl.
 * The listener only stores the newest fix per provider, and the timer task takes one fix per tick
 * by nulling the slot it chose, so each fix is sent once. A partial wake lock is held from
 * onCreate to onDestroy, and the task stops the service once CurrentSession.currentSession is
 * null. The two static methods show dialogs that lead the user to the system location settings.
 */
package com.brisalia.ascia;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdaterService extends Service
{	
	// Variables for timer
	public final static int NOTIFICATION_TIMER = 10000;
	/**
	 * Period in milliseconds of the timer task started in onCreate; the task is scheduled with no
	 * initial delay, so the first run happens immediately.
	 */
	public final static int LOCATION_TIMER = 10000;
	
	// Variables for notifications
	public static final int MESSAGES_ID = 1;
	public static final int FAVOURITES_ID = 2;	
	private ArrayList<String> lastPeople = new ArrayList<String>();
	
	// Variables for location
	private LocationManager locationManager;
	/**
	 * Set by the timer task before it asks for updates, so each provider is registered once while
	 * enabledPos stays true; both flags are cleared together when updates are removed.
	 */
	boolean netListenerWrapped;
	boolean gpsListenerWrapped;
	/**
	 * Created in onCreate on the thread that runs it, so runnables posted through it run there
	 * rather than on the Timer's own thread.
	 */
	private Handler handler;
	
	// Wake-lock to keep service in background
	private PowerManager.WakeLock wakeLock;
	private Timer timer;
		
	/**
	 * Newest unsent fix from each provider, written by the listener and taken and cleared by the
	 * timer task.
	 */
	private Location lastGpsLocation;
	private Location lastNetworkLocation;
	/**
	 * Static; holds the fix last chosen for sending, and is set to null when positioning is off.
	 */
	private static Location lastLocation; 
	
	LocationListener listener = new LocationListener()
	{
		public void onLocationChanged(Location l)
		{
			if (l.getProvider().equals("gps"))
			{
				lastGpsLocation = l;
			}
			else if (l.getProvider().equals("network"))
			{
				lastNetworkLocation = l;
			}
			
			// Gives lastLocation a first value before the timer task has chosen one, and only
			// while the session has positioning enabled; later fixes reach it only through the
			// timer task.
			if (UpdaterService.lastLocation == null && CurrentSession.currentSession != null && CurrentSession.currentSession.enabledPos)
			{
				UpdaterService.lastLocation = l;
			}
		}

		public void onProviderDisabled(String provider)
		{
			
		}

		public void onProviderEnabled(String provider)
		{

		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}			
	};	
		
	/**
	 * Registers listener for one provider with a 5000 ms minimum interval and no minimum distance.
	 * The call is posted through handler so it runs on the handler's thread instead of the Timer
	 * thread. Any provider string other than the two handled registers nothing.
	 */
	void wrapListener(final String provider)
	{
		UpdaterService.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (provider == "gps")
				{
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, listener);					
				}
				else if (provider == "network")
				{
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, listener);					
				}
			}
		});
	}

	private void runOnUiThread(Runnable runnable)
	{

        handler.post(runnable); 
	}
	
	@Override
	public void onCreate()
	{
        Log.w("UpdaterService", "service started");	
        handler = new Handler();
		
        super.onCreate();
        
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);        
        
		PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);        
        // A partial wake lock keeps the CPU running while the screen is off, so the timer keeps
        // firing; onDestroy releases it.
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");        
        wakeLock.acquire();        
		
        final Service service = this;      
		timer = new Timer();		
		timer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
		         // With no session the service stops itself, and onDestroy then cancels this
		         // timer.
		         if (CurrentSession.currentSession == null)
		         {
		        	 service.stopSelf();
		         }		         
		         else
		         {  
		        		 if (CurrentSession.currentSession.enabledPos)
		        		 {
		        			 if (!gpsListenerWrapped)
		        			 {
		        				 gpsListenerWrapped = true;
		            			 wrapListener("gps");
		        			 }
		        			 		        			 
		        			 if (!netListenerWrapped)
		        			 {
		        				 netListenerWrapped = true;
			        			 wrapListener("network");
		        			 }
		        		 }
		        		 else if (gpsListenerWrapped || netListenerWrapped)
		        		 {
		        			 gpsListenerWrapped = false;
		        			 netListenerWrapped = false;
		        			 locationManager.removeUpdates(listener);
		        		 }

		        	 try
		        	 {
		        		 // When both providers have a fix, the one with the smaller accuracy
		        		 // radius is sent. For example, GPS at 8 m beats network at 40 m; on equal
		        		 // radii the network fix wins because the test is strict. The chosen slot
		        		 // is cleared and the other is kept for a later tick. With neither fix,
		        		 // the tick ends without sending.
		        		 if (lastGpsLocation != null)
		        		 {
		        			 if (lastNetworkLocation != null)
		        			 {
		        				 if (lastGpsLocation.getAccuracy() < lastNetworkLocation.getAccuracy())
		        				 {
		        					 lastLocation = lastGpsLocation;
		        					 lastGpsLocation = null;
		        				 }
		        				 else
		        				 {
		        					 lastLocation = lastNetworkLocation; 
		        					 lastNetworkLocation = null;
		        				 }
		        			 }
		        			 else
		        			 {
	        					 lastLocation = lastGpsLocation;
	        					 lastGpsLocation = null;
		        			 }	
		        		 }
		        		 else if (lastNetworkLocation != null)
		        		 {
	        					 lastLocation = lastNetworkLocation;
	        					 lastNetworkLocation = null;
		        		 }
		        		 else
		        		 {
		        			 return;
		        		 }	

		        		 // When positioning is off, the picked fix is discarded and lastLocation
		        		 // cleared rather than posted.
		        		 if (!CurrentSession.currentSession.enabledPos)
		        		 {
		        			 lastLocation = null;
		        		 }
		        		 else
		        		 {
		                 HttpClient httpclient = new DefaultHttpClient();
		                 HttpPost httppost = new HttpPost(Config.locationupdateurl);
		                 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		                 nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(CurrentSession.currentSession.id)));
		                 nameValuePairs.add(new BasicNameValuePair("nickname", CurrentSession.currentSession.nickname));
		                 nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(lastLocation.getLatitude())));
		                 nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(lastLocation.getLongitude())));
		                 nameValuePairs.add(new BasicNameValuePair("accuracy", String.valueOf(lastLocation.getAccuracy())));
		                 
		                 // The time is taken before the request, so lastLocUpdateTime records when
		                 // the send began, not when the reply came.
		                 Date now = new Date();		                 
		                 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		                 HttpResponse respAuth = httpclient.execute(httppost);
		                 StatusLine statusLine = respAuth.getStatusLine();
		               
		                 // Only a 200 response whose body is exactly OK copies the fix into the
		                 // session. Other bodies are logged, and non-200 responses are ignored.
		                 if(statusLine.getStatusCode() == HttpStatus.SC_OK)
		                 {
		                     ByteArrayOutputStream out = new ByteArrayOutputStream();
		                     respAuth.getEntity().writeTo(out);
		                     out.close();
		                     String responseString = out.toString();
	                    	 if (responseString.equals("OK"))
	                    	 {
	                    		 CurrentSession.currentSession.lastLatitude = (float)lastLocation.getLatitude();
	                    		 CurrentSession.currentSession.lastLongitude = (float)lastLocation.getLongitude();
	                    		 CurrentSession.currentSession.lastAccuracy = lastLocation.getAccuracy();
	                    		 CurrentSession.currentSession.lastLocUpdateTime = now;
	                    		 Log.d("LocationService", "Location updated");
	                    	 }
	                    	 else
	                    	 {
	                    		 Log.e("LocationService", "Location was not updated(" + responseString + ", " + CurrentSession.currentSession.id + ", " + CurrentSession.currentSession.nickname + ")");
	                    	 }
		                 }
		        		 }
           		 }
		         catch (Exception e)
		         {
		        	 // Any failure while choosing or sending is printed and the next tick still
		        	 // runs. Catching here matters because an exception escaping a TimerTask stops
		        	 // its Timer for good.
		        	 e.printStackTrace();
		         }
	         }
			}
		}, 0, LOCATION_TIMER);		 
	}
	 
   /**
    * Shows a dialog only when both the GPS and network providers are disabled; its positive button
    * opens the system location settings screen. The context must be one that can show a dialog and
    * start an activity.
    */
   public static void checkLocationProvidersAvailability(final Context context)
   {		 
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				
		if (!gpsEnabled && !networkEnabled)
		{
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(context.getResources().getString(R.string.locationDisabled));
			dialog.setPositiveButton(context.getResources().getString(R.string.enable), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int which)
				{
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					context.startActivity(myIntent);
					return;
				}
			});
			dialog.setNegativeButton(context.getResources().getString(R.string.cancel), null);
			dialog.show();
		}
   }   
    
    /**
     * Unlike checkLocationProvidersAvailability, this always shows its dialog without checking
     * providers; the negative button only closes it.
     */
    public static void displayNoLocationDialog(final Context context)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getResources().getString(R.string.cantGetLocation2));
        dialog.setPositiveButton(context.getResources().getString(R.string.settings2), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                context.startActivity(myIntent);
                return;
            }
        });
        dialog.setNegativeButton(context.getResources().getString(R.string.close), null);
        dialog.show();
    }    

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
	     // START_STICKY asks the system to recreate the service after it is killed, which runs
	     // onCreate again and restarts the timer and wake lock.
	     return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Tears down what onCreate set up: the timer, the location listener and the wake lock
		// acquired there.
		timer.cancel();
		locationManager.removeUpdates(listener);
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service is only used in its started form.
		return null;
	}

}
