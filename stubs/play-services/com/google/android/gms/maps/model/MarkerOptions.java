// Stand-in for Google Maps' marker options.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
