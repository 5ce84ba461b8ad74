// Stand-in for Google Maps' marker options: only the position is kept (nothing is drawn).
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;

	public MarkerOptions icon(BitmapDescriptor icon) {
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
