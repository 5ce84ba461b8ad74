// Stand-in for Google Play services' connection result (a failed location client connection).
package com.google.android.gms.common;

public class ConnectionResult {
}
