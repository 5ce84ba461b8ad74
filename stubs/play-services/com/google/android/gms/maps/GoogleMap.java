// Stand-in for Google Maps' map: it draws nothing and keeps the markers, circles and camera target
// that the app sets, so they can be read back; click(marker) is a tap on a marker.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	public LatLng cameraTarget;
	private OnMarkerClickListener markerClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markers.size(), options.getPosition());
		markers.add(marker);
		return marker;
	}

	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
	}

	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public boolean click(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
