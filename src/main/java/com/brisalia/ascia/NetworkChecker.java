/*
 * Gives every screen one check before network work: it asks ConnectivityManager for the active
 * network and shows the connection-error toast when there is none.
 */
package com.brisalia.ascia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkChecker {

	// true when the device has a connected network, otherwise tells the user so
	public static boolean checkNetworkAvailability(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network. One that exists but is not yet
		// connected also returns false.
		if (info != null && info.isConnected())
			return true;
		Toast.makeText(context, context.getResources().getString(R.string.connectionError) + "!", Toast.LENGTH_SHORT).show();
		return false;
	}
}
