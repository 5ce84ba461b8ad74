// Stand-in for Google Maps' marker: its id and position.
package com.google.android.gms.maps.model;

public class Marker {
	private final String id;
	private final LatLng position;

	public Marker(String id, LatLng position) {
		this.id = id;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}
}
