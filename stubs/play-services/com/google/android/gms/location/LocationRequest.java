// Stand-in for Google Play services' location request: the stand-in client answers every request
// with one fix, so the settings it takes change nothing.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
