/*
 * Tests the nearby-people list and what it opens. It covers the distance field and the
 * location-sharing switch, the retry when no location is known, and the map of people. It also
 * covers a user's profile with its message, map and block actions, the friend buttons, who sees
 * the info, and the photo preview. The list adapter holds the users in range and then one more row
 * with no user, whose view carries the map button; people() and the helpers are also used by other
 * tests.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PeopleTest extends AppTestBase {

	/**
	 * Waits until the list holds rows entries, the users plus the row without a user.
	 */
	static ListActivity openList(int rows) {
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		ListView listview = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> listview.getAdapter().getCount() == rows);
		return list;
	}

	static User row(ListActivity list, int position) {
		return (User) ((ListView) list.findViewById(R.id.listview)).getAdapter().getItem(position);
	}

	/**
	 * Reads the map from the mapsfragment fragment of any screen that hosts one; the tests inspect
	 * its markers, circles and camera target.
	 */
	static GoogleMap map(android.support.v4.app.FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapsfragment)).getMap();
	}

	/** ann at a point, bob about 500 m north of her (his info visible to all), carl about 2 km, dave 10 km. */
	static void people() {
		newUser("ann", 54.6872, 25.2797);
		String bob = newUser("bob", 54.6917, 25.2797);
		call("changeinfovisibility", "id", bob, "nickname", "bob", "infoVisibleToAll", "true");
		// The empty facebook value leaves the profile's facebook row hidden; aboutme is sent
		// form-encoded.
		call("updateinfo", "id", bob, "nickname", "bob", "phone", "+37060000000", "facebook", "", "aboutme", "I+like+maps");
		newUser("carl", 54.7052, 25.2797);
		newUser("dave", 54.7772, 25.2797);
	}

	static UserViewActivity openProfile(ListActivity list, int position) {
		ListView listview = (ListView) list.findViewById(R.id.listview);
		// Clicking a row records a started UserViewActivity intent, which is captured and built
		// here because the test runner does not launch started activities.
		listview.performItemClick(null, position, position);
		Intent intent = shadowOf(list).getNextStartedActivity();
		UserViewActivity profile = Robolectric.buildActivity(UserViewActivity.class, intent).setup().get();
		// A profile shows its info or, when the info is hidden, only the messages layout; either
		// one becoming visible means loading has finished.
		waitFor(() -> profile.findViewById(R.id.infoLayout).getVisibility() == View.VISIBLE
				|| profile.findViewById(R.id.messagesLayout).getVisibility() == View.VISIBLE);
		return profile;
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void peopleWithinTheDistanceAreListedAndSharingCanBeTurnedOff() {
		people();
		// erin, about 200 m away, has sharing turned off, so she is left out; with dave 10 km
		// away, the list shows bob and carl.
		String erin = newUser("erin", 54.6890, 25.2797);
		call("changeenabledpos", "id", erin, "nickname", "erin", "enabled", "0");
		logIn("ann");
		ListActivity list = openList(3);
		assertEquals("bob", row(list, 0).nickname);
		assertEquals("carl", row(list, 1).nickname);
		// The third row has no user; it is the row with the map button.
		assertNull(row(list, 2));

		EditText distance = (EditText) list.findViewById(R.id.diameterEditText);
		distance.setText("5000");
		// The field caps the distance at 3000 as it is typed.
		assertEquals("3000", distance.getText().toString());
		distance.setText("0");
		list.findViewById(R.id.diameterButton).performClick();
		// 0 becomes 1 when applied; at 1 m nobody is in range and only the extra row remains.
		assertEquals("1", distance.getText().toString());
		waitFor(() -> ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount() == 1);
		distance.setText("1000");
		list.findViewById(R.id.diameterButton).performClick();
		// At 1000 only bob, about 500 m away, is in range; carl at about 2 km drops out.
		waitFor(() -> ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount() == 2);
		assertEquals("bob", row(list, 0).nickname);

		list.findViewById(R.id.enabledPosButton).performClick();
		assertEquals(string(R.string.turnOn), text(list, R.id.enabledPosButtonTextView));
		// Turning sharing off empties the list at once and saves enabledPos false on the server,
		// as the login reply then shows.
		assertEquals(0, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
		waitFor(() -> call("login", "nickname", "ann", "password", "pw-ann").contains("\"enabledPos\":false"));

		stopServer();
		// With the server stopped, pressing the button again reports a connection error, and the
		// session keeps sharing off.
		list.findViewById(R.id.enabledPosButton).performClick();
		waitForToast(string(R.string.connectionError));
		waitFor(() -> !CurrentSession.currentSession.enabledPos);
	}

	@Test
	public void withoutALocationTheListOffersToRetry() {
		newUser("ann", 0, 0);
		logIn("ann");
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// No device location has been set in this test, so the list shows the retry layout instead
		// of people.
		assertEquals(string(R.string.cantGetLocation) + "!", text(list, R.id.infoTextView));
		assertEquals(View.VISIBLE, list.findViewById(R.id.refreshLocLayout).getVisibility());
		list.findViewById(R.id.refreshLocLayout).performClick();
		CurrentSession.currentSession.lastLatitude = 54.6872f; // the location update arrives
		CurrentSession.currentSession.lastLongitude = 25.2797f;
		// Once a location is present, the list finishes and starts itself again.
		waitFor(list::isFinishing);
		assertEquals(ListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mapShowsThePeopleAndMeAndATapOpensTheProfile() {
		people();
		logIn("ann");
		ListActivity list = openList(3);
		ListView listview = (ListView) list.findViewById(R.id.listview);
		// The map button sits on the row after the users, position 2.
		listview.getAdapter().getView(2, null, listview).findViewById(R.id.mapButton).performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		GoogleMap googleMap = map(map);
		// Three markers, the first at bob's latitude and the second carl's, and the camera centres
		// on ann's point.
		assertEquals(3, googleMap.markers.size());
		assertEquals(54.6917, googleMap.markers.get(0).getPosition().latitude, 1e-4);
		assertEquals(3, googleMap.circles.size());
		assertEquals(54.6872, googleMap.cameraTarget.latitude, 1e-4);

		Marker carl = googleMap.markers.get(1);
		// Tapping carl's marker starts his profile, with the User passed in the userObject extra.
		googleMap.click(carl);
		User shown = (User) shadowOf(map).getNextStartedActivity().getSerializableExtra("userObject");
		assertEquals("carl", shown.nickname);
	}

	@Test
	public void profileShowsInfoRecordsTheViewSendsAMessageShowsTheMapAndBlocks() {
		people();
		logIn("ann");
		ListActivity list = openList(3);
		UserViewActivity profile = openProfile(list, 0);
		assertEquals("bob", text(profile, R.id.nicknameTextView));
		assertEquals("+37060000000", text(profile, R.id.phoneTextView));
		assertEquals("I like maps", text(profile, R.id.aboutmeTextView));
		assertEquals(View.GONE, profile.findViewById(R.id.facebookLayout).getVisibility());
		// Opening bob's profile records a view; the literal id 2 relies on bob being the second
		// user created, and the reply starts with 1; once the view is stored.
		waitFor(() -> call("getprofileviews", "id", "2", "nickname", "bob", "page", "0").startsWith("1;"));

		profile.findViewById(R.id.messagesImageButton).performClick();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.messagesLayout).getVisibility());
		((EditText) profile.findViewById(R.id.messageEditText)).setText("hello bob");
		profile.findViewById(R.id.sendImageButton).performClick();
		waitForToast(string(R.string.messageSent) + "!");
		assertTrue(call("getchat", "nickname", "bob", "otherNickname", "ann", "page", "0").contains("\"content\":\"hello+bob\""));

		profile.findViewById(R.id.mapImageButton).performClick();
		// The profile's own map shows bob alone and centres on him.
		assertEquals(1, map(profile).markers.size());
		assertEquals(54.6917, map(profile).cameraTarget.latitude, 1e-4);

		profile.findViewById(R.id.blockImageButton).performClick();
		waitFor(profile::isFinishing);
		// Blocking finishes the profile and puts bob, id 2, first in ann's blocked list.
		assertTrue(call("getfavlist", "id", "1", "nickname", "ann").matches(".*\"blocked\":\\[\\{\"id\":2,.*"));
	}

	@Test
	public void friendStateDecidesTheButtonsAndWhoSeesTheInfo() {
		people();
		// ids 1 and 3 are ann and carl, by the order people() creates them.
		call("updateinfo", "id", "3", "nickname", "carl", "phone", "+37061111111", "facebook", "", "aboutme", "");
		logIn("ann");
		ListActivity list = openList(3);

		UserViewActivity bob = openProfile(list, 0);
		assertEquals(View.VISIBLE, bob.findViewById(R.id.addFavouriteImageButton).getVisibility());
		bob.findViewById(R.id.addFavouriteImageButton).performClick();
		waitForToast("bob " + string(R.string.friendRequestSent));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.requestedFavouriteImageButton).getVisibility());
		assertEquals("REQUESTED", call("getfavstatus", "id", "1", "nickname", "ann", "favNickname", "bob"));
		// Pressing the requested button asks for confirmation; confirming cancels the request and
		// brings the add button back.
		bob.findViewById(R.id.requestedFavouriteImageButton).performClick();
		confirm();
		waitForToast("bob " + string(R.string.friendRequestCanceled));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.addFavouriteImageButton).getVisibility());
		assertEquals("NONE", call("getfavstatus", "id", "1", "nickname", "ann", "favNickname", "bob"));

		// carl shows his info to friends only
		UserViewActivity carl = openProfile(list, 1);
		assertEquals(View.VISIBLE, carl.findViewById(R.id.messagesLayout).getVisibility());
		assertEquals(View.INVISIBLE, carl.findViewById(R.id.infoLayout).getVisibility());
		// A request from ann that carl then accepts makes them friends, so the reopened profile
		// shows his phone.
		call("changefav", "id", "1", "nickname", "ann", "favNickname", "carl", "state", "addRequest");
		call("changefav", "id", "3", "nickname", "carl", "favNickname", "ann", "state", "addFavourite");
		carl = openProfile(list, 1);
		assertEquals("+37061111111", text(carl, R.id.phoneTextView));
		assertEquals(View.VISIBLE, carl.findViewById(R.id.removeFavouriteImageButton).getVisibility());
		carl.findViewById(R.id.removeFavouriteImageButton).performClick();
		confirm();
		waitForToast("carl " + string(R.string.friendRemoved));
		assertEquals("NONE", call("getfavstatus", "id", "1", "nickname", "ann", "favNickname", "carl"));
	}

	@Test
	public void photoPreviewPagesThroughTheUsersPhotos() {
		people();
		// Two uploads give bob two photos; their contents are never displayed or checked.
		call("uploadimage", "id", "2", "nickname", "bob", "image", "AAAA");
		call("uploadimage", "id", "2", "nickname", "bob", "image", "BBBB");
		logIn("ann");
		UserViewActivity profile = openProfile(openList(3), 0);
		GridView photos = (GridView) profile.findViewById(R.id.imagesGridView);
		assertEquals(2, photos.getAdapter().getCount());
		photos.performItemClick(null, 1, 1);
		ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(profile).getNextStartedActivity())
				.setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) preview.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The preview opens on the clicked photo, page 1 of the 2.
		assertEquals(1, pager.getCurrentItem());
	}
}
