/*
 * On receiving its broadcast, schedules a repeating wake-up alarm that broadcasts to
 * LocationUpdateReceiver every 120000 ms (two minutes), first firing immediately.
 */
package com.brisalia.ascia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarmIntent = new Intent(context, LocationUpdateReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time, so
        // running this again replaces the alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 120000, pending);
    }
}
