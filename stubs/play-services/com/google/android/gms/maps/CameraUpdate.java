// Stand-in for Google Maps' camera update: where the camera is to look.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
