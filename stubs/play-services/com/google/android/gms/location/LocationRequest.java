// Stand-in for Google Play services' location request.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int numUpdates = Integer.MAX_VALUE;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
