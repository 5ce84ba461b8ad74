/*
 * Tests the met-users screen. Two users whose reported locations come close are listed with a
 * count, and a row's map button opens a map of their meeting points for the chosen date range.
 * Picking a new since date reloads the list and carries the range into later map intents.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MetUsersTest extends AppTestBase {

	/**
	 * Clicks the map button on the first row and returns the intent it started, which carries
	 * since and to dates.
	 */
	static Intent mapIntent(MetUsersActivity met) {
		ListView list = (ListView) met.findViewById(R.id.byDateListView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.mapButton).performClick();
		return shadowOf(met).getNextStartedActivity();
	}

	/**
	 * Opens the since-date dialog, sets the picker to day and presses select, which reloads the
	 * list for the new range.
	 */
	static void pickSince(MetUsersActivity met, Calendar day) {
		met.findViewById(R.id.sinceTextView).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.select).performClick();
	}

	@Test
	public void metUsersOfTheRangeAreListedAndTheirMeetingPointsMapped() throws Exception {
		String ann = newUser("ann", 54.6872, 25.2797);
		String bob = newUser("bob", 54.6874, 25.2797);
		newUser("carl", 55.0, 25.0);
		// After both updates ann and bob are 0.0001 degrees of longitude apart, about 6 m at this
		// latitude, while carl stays far away, so only bob is listed.
		call("updatelocation", "id", ann, "nickname", "ann", "latitude", "54.6873", "longitude", "25.2797", "accuracy", "10");
		call("updatelocation", "id", bob, "nickname", "bob", "latitude", "54.6873", "longitude", "25.2798", "accuracy", "10");
		logIn("ann");

		MetUsersActivity met = Robolectric.buildActivity(MetUsersActivity.class).setup().get();
		ListView list = (ListView) met.findViewById(R.id.byDateListView);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// bob's row shows the count 2; ann's next update at the same point raises it to 3.
		assertEquals("bob (2)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nicknameTextView)).getText().toString());

		Intent map = mapIntent(met);
		assertTrue(((Date) map.getSerializableExtra("since")).before((Date) map.getSerializableExtra("to")));
		MetUserMapActivity mapActivity = Robolectric.buildActivity(MetUserMapActivity.class, map).setup().get();
		waitFor(() -> PeopleTest.map(mapActivity).markers.size() == 2);
		// The camera centres on the shared point, within 0.001 degrees.
		assertEquals(54.6873, PeopleTest.map(mapActivity).cameraTarget.latitude, 1e-3);

		// since = to = today covers the whole day, also a meeting after the screen was opened
		Thread.sleep(1100);
		call("updatelocation", "id", ann, "nickname", "ann", "latitude", "54.6873", "longitude", "25.2797", "accuracy", "10");
		pickSince(met, Calendar.getInstance());
		waitFor(() -> list.getAdapter().getCount() == 1 && "bob (3)".equals(((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.nicknameTextView)).getText().toString()));

		// another range picked: the rows' map keeps to it
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DATE, -2);
		pickSince(met, twoDaysAgo);
		waitFor(() -> list.getAdapter().getCount() == 1);
		Calendar since = Calendar.getInstance();
		since.setTime((Date) mapIntent(met).getSerializableExtra("since"));
		// The map intent's since date is the picked day.
		assertEquals(twoDaysAgo.get(Calendar.DAY_OF_YEAR), since.get(Calendar.DAY_OF_YEAR));
	}
}
