/*
 * Drives the background location path end to end. The alarm's PendingIntent is fired by hand, and
 * the LocationUpdateService it starts is built and run. The first test then checks the
 * nearby-people notification, the latitude stored in the session and the server's copy of it. The
 * second test sends the boot broadcast and checks that the repeating alarm is scheduled again.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundLocationTest extends AppTestBase {

	/** The alarm fires as the system fires it; the service it starts runs. */
	static void fireLocationAlarm() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// An alarm must already be scheduled here; peek leaves it in the queue, so the same alarm
		// can be fired again later in the test.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// Sending with EXTRA_ALARM_COUNT 1 delivers the intent the system would deliver; the
		// service it starts is then built from the recorded start intent and its start command is
		// called below.
		alarm.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
		waitFor(() -> true);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void alarmUploadsTheDevicesLocationAndTellsOfNewPeopleNearby() throws Exception {
		String ann = newUser("ann", 0, 0);
		newUser("bob", 54.6880, 25.2797);
		logIn("ann");
		CurrentSession.currentSession.playSoundPeople = true;
		// The device sits 0.0008 degrees of latitude, about 89 m, south of bob, so he is reported
		// as nearby; ann's registered point at 0,0 plays no part.
		setDeviceLocation(54.6872, 25.2797);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		fireLocationAlarm();
		waitFor(() -> shadowOf(notifications).getNotification(LocationUpdateService.NEARBY_PEOPLE) != null);
		Notification nearby = shadowOf(notifications).getNotification(LocationUpdateService.NEARBY_PEOPLE);
		assertEquals(string(R.string.nearbyPeople), nearby.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("bob", nearby.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The service writes the uploaded fix into the session; the float literal compares exactly
		// with the float field.
		waitFor(() -> CurrentSession.currentSession.lastLatitude == 54.6872f);
		assertTrue(call("getinfo", "id", ann, "nickname", "ann").contains("\"lastLatitude\":54.6872"));

		newUser("carl", 54.6875, 25.2797);
		// Clearing first means the wait below sees only the notification posted by the second
		// alarm.
		notifications.cancelAll();
		fireLocationAlarm();
		waitFor(() -> shadowOf(notifications).getNotification(LocationUpdateService.NEARBY_PEOPLE) != null);
		// carl, about 33 m from the device, is listed before bob, about 89 m away.
		assertEquals("carl, bob", shadowOf(notifications).getNotification(LocationUpdateService.NEARBY_PEOPLE)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void bootSetsTheLocationAlarmAgain() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> true);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 120000 ms is a two-minute repeat interval.
		assertEquals(120000, alarm.interval);
		assertEquals(LocationUpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
