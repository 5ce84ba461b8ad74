// Stand-in for Google Maps' circle options: centre and radius in meters.
package com.google.android.gms.maps.model;

public class CircleOptions {
	public LatLng center;
	public double radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}
}
