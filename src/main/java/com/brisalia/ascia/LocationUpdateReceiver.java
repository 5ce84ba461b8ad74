/*
 * Forwards every broadcast it receives, including ListActivity's repeating alarm, to
 * LocationUpdateService, copying the broadcast's extras onto the service intent.
 */
package com.brisalia.ascia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This BroadcastReceiver starts the location update service.
 */
public class LocationUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, LocationUpdateService.class);
        serviceIntent.putExtras(intent.getExtras());
        context.startService(serviceIntent);
    }
}
