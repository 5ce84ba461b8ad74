/*
 * Seeds one user in each friend state toward ann through the server. It then checks that the
 * friends screen counts each list, and that accepting, denying, removing a denial and unblocking
 * change both the screen and the server. Rows are built straight from each list's adapter. The
 * last step stops the server to get the connection-error toast.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FriendsTest extends AppTestBase {

	/**
	 * Sets a friend state through the server and fails at once unless the reply is OK, so a bad
	 * seed stops the test before the screen is checked.
	 */
	static void fav(String id, String nickname, String other, String state) {
		assertEquals("OK", call("changefav", "id", id, "nickname", nickname, "favNickname", other, "state", state));
	}

	/**
	 * Builds the row view for a position from the list's adapter without laying the list out, so
	 * its buttons can be clicked directly; each call builds a fresh view.
	 */
	static View row(FavouritesActivity friends, int list, int position) {
		ListView listview = (ListView) friends.findViewById(list);
		return listview.getAdapter().getView(position, null, listview);
	}

	@Test
	public void friendsScreenListsEachStateAndAcceptsDeniesRemovesAndUnblocks() {
		String ann = newUser("ann", 0, 0);
		String bob = newUser("bob", 0, 0);
		newUser("carl", 0, 0);
		String dave = newUser("dave", 0, 0);
		String erin = newUser("erin", 0, 0);
		newUser("frank", 0, 0);
		String gina = newUser("gina", 0, 0);
		String henk = newUser("henk", 0, 0);
		// Expected counts: requests for me 2 (bob, henk), my requests 1 (carl), friends 1 (dave,
		// accepted), denied 1 (erin), my blocked 1 (frank), blocked me 1 (gina).
		fav(bob, "bob", "ann", "addRequest");
		fav(henk, "henk", "ann", "addRequest");
		fav(ann, "ann", "carl", "addRequest");
		fav(dave, "dave", "ann", "addRequest");
		fav(ann, "ann", "dave", "addFavourite");
		fav(erin, "erin", "ann", "addRequest");
		fav(ann, "ann", "erin", "denyFavourite");
		call("changeblock", "id", ann, "nickname", "ann", "favNickname", "frank", "state", "addBlocked");
		call("changeblock", "id", gina, "nickname", "gina", "favNickname", "ann", "state", "addBlocked");
		logIn("ann");

		FavouritesActivity friends = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
		waitFor(() -> text(friends, R.id.forMeRequestsTextView).equals(string(R.string.forMeRequests) + " (2)"));
		assertEquals(string(R.string.myRequests) + " (1)", text(friends, R.id.myRequestsTextView));
		assertEquals(string(R.string.myFriends) + " (1)", text(friends, R.id.favouritesTextView));
		assertEquals(string(R.string.deniedRequests) + " (1)", text(friends, R.id.deniedRequestsTextView));
		assertEquals(string(R.string.myBlocked) + " (1)", text(friends, R.id.myBlockedTextView));
		assertEquals(string(R.string.meBlocked) + " (1)", text(friends, R.id.meBlockedTextView));

		// Row 0 of the for-me list is bob's request; accepting it sets the server state to
		// FAVOURITES and raises the friend count to 2.
		row(friends, R.id.forMeRequestListView, 0).findViewById(R.id.acceptLayout).performClick();
		waitForToast("bob " + string(R.string.friendAdded));
		waitFor(() -> text(friends, R.id.favouritesTextView).equals(string(R.string.myFriends) + " (2)"));
		assertEquals("FAVOURITES", call("getfavstatus", "id", bob, "nickname", "bob", "favNickname", "ann"));

		// henk's request is now row 0; denying it moves it to the denied list and leaves the
		// for-me section empty, which hides its layout.
		row(friends, R.id.forMeRequestListView, 0).findViewById(R.id.denyImageButton).performClick();
		waitForToast("henk " + string(R.string.friendNotAdded));
		waitFor(() -> text(friends, R.id.deniedRequestsTextView).equals(string(R.string.deniedRequests) + " (2)"));
		assertEquals(View.GONE, friends.findViewById(R.id.forMeRequestsLayout).getVisibility());

		// Denied row 0 is erin, as her status check shows: removing the denial sets her state back
		// to NONE.
		row(friends, R.id.deniedRequestsListView, 0).findViewById(R.id.removeBlockedImageButton).performClick();
		waitFor(() -> text(friends, R.id.deniedRequestsTextView).equals(string(R.string.deniedRequests) + " (1)"));
		assertEquals("NONE", call("getfavstatus", "id", erin, "nickname", "erin", "favNickname", "ann"));

		row(friends, R.id.myBlockedListView, 0).findViewById(R.id.removeBlockedImageButton).performClick();
		waitForToast("frank " + string(R.string.unbanned));
		waitFor(() -> friends.findViewById(R.id.myBlockedlayout).getVisibility() == View.GONE);
		assertTrue(call("getfavlist", "id", ann, "nickname", "ann").contains("\"blocked\":[]"));

		// With the server stopped, a fresh friends screen fails its load and reports a connection
		// error.
		stopServer();
		Robolectric.buildActivity(FavouritesActivity.class).setup();
		waitForToast(string(R.string.connectionError));
	}
}
