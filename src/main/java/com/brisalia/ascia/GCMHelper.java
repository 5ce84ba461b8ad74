/*
 * Keeps a Google Cloud Messaging registration id in private shared preferences, together with the
 * app version code it was obtained under. getRegid reuses the stored id unless it is missing or
 * the version changed, and in that case it calls register. register starts a background
 * registration and returns immediately, so the new id shows up only on a later call.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMHelper {
	private static final String projectID = "YOUR_GCM_SENDER_ID";
	
	
	private static final String gcmPrefsName = "GCM_REGID";
	private static final String gcmPrefsRegid = "regid";
	private static final String gcmPrefsVersion = "version";
	

	
	public static String register(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(gcmPrefsName, Context.MODE_PRIVATE);
		// This is read before the task runs, so the return value is the previous id, or null on a
		// first install, and not the id this call obtains.
		String oldregid = prefs.getString(gcmPrefsRegid, null);
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			        String regid = gcm.register(projectID);
			        //todo: how about the case when gcm registered has failed?
			        
			        
			        //save regid and app version
			        int version = getAppVersion(context);
			        SharedPreferences.Editor editor = prefs.edit();
			        editor.putString(gcmPrefsRegid, regid);
			        editor.putInt(gcmPrefsVersion, version);
			        // commit blocks until the write finishes, but here it runs on the AsyncTask
			        // worker thread, not the caller's thread.
			        editor.commit();
			        
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("GCMHelper", "exception during gcm register, registering again...");
					// Each failure starts another registration task through register.
					register(context);
				}
				
				return null;
			}
			
		}.execute();
		
		
		return oldregid;
	}
	
	
	public static String getRegid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(gcmPrefsName, Context.MODE_PRIVATE);
		String regid = prefs.getString(gcmPrefsRegid, null);
		int savedVersion = prefs.getInt(gcmPrefsVersion, 0);
		
		// A changed version code forces re-registration after an app upgrade.
		if (regid == null || savedVersion != getAppVersion(context)) {
			regid = register(context);
		}
		
		return regid;
	}
	
	
	/**
	 * Returns this package's versionCode, or 0 when the package manager cannot find it.
	 */
	private static int getAppVersion(Context context) {
    	int version = 0;
    	
    	try {
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    		version = packageInfo.versionCode;
    		
    	} catch (PackageManager.NameNotFoundException e) {
		}
    	
    	return version;
    	
    }
	
}
