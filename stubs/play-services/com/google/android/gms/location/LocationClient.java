// Stand-in for Google Play services' location client: it hands on to the device's own
// LocationManager. A request is answered with the newest fix its enabled providers know.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		callbacks.onConnected(new Bundle());
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		callbacks.onDisconnected();
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		if (newest != null)
			listener.onLocationChanged(newest);
	}
}
