/*
 * Keeps the logged-in User in a static field and mirrors it into private SharedPreferences under
 * fixed keys. setSession sets the user and, if asked, writes it out and records that choice in
 * saving. saveSession later rewrites the same keys only when saving is true. isLoggedIn and
 * getSession rebuild the user from storage when the in-memory copy is null. Logging out stores a
 * null nickname, which the nickname check then reads as logged out. checkIfNeedToClose lets an
 * Activity finish itself when there is no session or ActionBarHelper.goingToMain is set.
 */
package com.brisalia.ascia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CurrentSession {
	static User currentSession;
	/**
	 * Set by setSession; when false, saveSession writes nothing.
	 */
	static boolean saving;
	static String PREFS_NAME = "CURRENT_SESSION";
	static boolean showedChangeInfoActivity = false;
	/**
	 * Starts from Config.maxDistance.
	 */
	static int lastInputedDistanceValue = Config.maxDistance;
	static boolean needsProfilePicHint = false;

	static boolean isLoggedIn(Context context) {
		boolean logged = true;
		if (currentSession == null) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			// A missing nickname reads as "", the same as logged out. Otherwise the stored user is
			// loaded into memory.
			if (settings.getString("nickname", "").equals("")) {
				logged = false;
			} else {
				loadSession(context);
			}
		}
		return logged;
	}

	static void loadSession(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		needsProfilePicHint = settings.getBoolean("needsProfilePicHint", false);
		
		Date dateLastUpdate = null;
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		    // Must use the same pattern as setSession and saveSession. A missing value makes parse
		    // throw, so the date stays null and only an error is logged.
		    dateLastUpdate = sdf.parse(settings.getString("lastLocUpdateTime", null));
		} catch (Exception e) {
			Log.e("CurrentSession", "Couldn't parse date: " + settings.getString("lastLocUpdateTime", null));
		}
		
		// If building the User throws, currentSession keeps its previous value.
		try {
			User user = new User(
					settings.getInt("idas", 0),
					settings.getString("nickname", null),
					settings.getString("pictureurl", null),
					settings.getString("email", null),
					settings.getString("phone", null),
					settings.getString("facebook", null),
					settings.getString("status", null),
					settings.getString("aboutme", null),
					settings.getBoolean(
							"infoVisibleToAll", false),
					settings.getString("images", null),
					
					settings.getFloat("lastLatitude", 0),
					settings.getFloat("lastLongitude", 0),
					settings.getFloat("lastAccuracy", 0),
					dateLastUpdate,
					true
					);
			
			// These flags aren't constructor arguments, so they are copied after construction;
			// missing keys default to false.
			user.playSoundFavourites = settings.getBoolean("playSoundFavourites", false);
			user.playSoundMessages = settings.getBoolean("playSoundMessages", false);
			user.playSoundPeople = settings.getBoolean("playSoundPeople", false);
			user.enabledPos = settings.getBoolean("enabledPos", false);
			currentSession = user;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without save, the user lives only in memory until the process ends.
	 */
	static void setSession(Context context, User user, boolean save) {

		currentSession = user;
		saving = save;
		if (save) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			if (user == null) {
				// SharedPreferences treats putString with null as removing the key, which
				// isLoggedIn then sees as "".
				editor.putString("nickname", null);
				editor.commit();
			} else {
				editor.putInt("idas", currentSession.id);
				editor.putString("nickname", currentSession.nickname);
				editor.putString("pictureurl", currentSession.pictureurl);
				editor.putString("email", currentSession.email);
				editor.putString("phone", currentSession.phone);
				editor.putString("facebook", currentSession.facebook);
				editor.putString("status", currentSession.status);
				editor.putString("aboutme", currentSession.aboutme);
				editor.putBoolean("infoVisibleToAll",
						currentSession.infoVisibleToAll);
				editor.putString("images", currentSession.images);
				editor.putFloat("lastLatitude", currentSession.lastLatitude);
				editor.putFloat("lastLongitude", currentSession.lastLongitude);
				editor.putFloat("lastAccuracy", currentSession.lastAccuracy);
				
				SimpleDateFormat df = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
				String text = df.format(currentSession.lastLocUpdateTime);
				editor.putString("lastLocUpdateTime", text);
				
				editor.putBoolean("enabledPos", currentSession.enabledPos);
				editor.putBoolean("playSoundFavourites", currentSession.playSoundFavourites);
				editor.putBoolean("playSoundMessages", currentSession.playSoundMessages);
				editor.putBoolean("playSoundPeople", currentSession.playSoundPeople);
				
				// commit writes synchronously, so the stored session is current when setSession
				// returns.
				editor.commit();
			}
		}
	}

	static User getSession(Context context) {
		if (currentSession == null) {
			loadSession(context);
		}
		return currentSession;
	}

	/**
	 * Writes the same keys as setSession; any key added here must also be read in loadSession.
	 */
	static void saveSession(Context context) {
		if (saving) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			if (currentSession == null) {
				editor.putString("nickname", null);
				editor.commit();
			} else {
				editor.putInt("idas", currentSession.id);
				editor.putString("nickname", currentSession.nickname);
				editor.putString("pictureurl", currentSession.pictureurl);
				editor.putString("email", currentSession.email);
				editor.putString("phone", currentSession.phone);
				editor.putString("facebook", currentSession.facebook);
				editor.putString("status", currentSession.status);
				editor.putString("aboutme", currentSession.aboutme);
				editor.putBoolean("infoVisibleToAll",
						currentSession.infoVisibleToAll);
				editor.putString("images", currentSession.images);
				editor.putFloat("lastLatitude", currentSession.lastLatitude);
				editor.putFloat("lastLongitude", currentSession.lastLongitude);
				editor.putFloat("lastAccuracy", currentSession.lastAccuracy);
				SimpleDateFormat df = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
				String text = df.format(currentSession.lastLocUpdateTime);
				editor.putString("lastLocUpdateTime", text);
				editor.putBoolean("enabledPos", currentSession.enabledPos);
				editor.putBoolean("playSoundFavourites", currentSession.playSoundFavourites);
				editor.putBoolean("playSoundMessages", currentSession.playSoundMessages);
				editor.putBoolean("playSoundPeople", currentSession.playSoundPeople);
				editor.commit();
			}
		}
	}

	static void logout(Context context) {
		setSession(context, null, true);
	}

	/**
	 * context must be an Activity, since it is cast to finish it.
	 */
	static boolean checkIfNeedToClose(Context context) {
		boolean needToClose = false;
		if (currentSession == null || ActionBarHelper.goingToMain) {
			needToClose = true;
		}
		if (needToClose) {
			Log.d("CurrentSession",
					"closing activity, current session is "
							+ ((currentSession == null) ? "null" : "not null")
							+ ", going to main is "
							+ (ActionBarHelper.goingToMain ? "true" : "false"));
			((Activity) context).finish();

			Bundle extras = ((Activity) context).getIntent().getExtras();
			if (ActionBarHelper.goingToMain) {
				// Only a screen opened from a notification (extra "from_notification" true) starts
				// LoggedInActivity as it closes; other screens just finish.
				if (extras != null && extras.getBoolean("from_notification")) {
					Intent i = new Intent(context, LoggedInActivity.class);
					context.startActivity(i);
					Log.d("CurrentSession", "starting new intent");
				}
			}
		}
		return needToClose;
	}
}
