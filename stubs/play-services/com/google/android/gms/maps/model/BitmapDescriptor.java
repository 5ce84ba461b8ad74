// Stand-in for Google Maps' marker image: nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
