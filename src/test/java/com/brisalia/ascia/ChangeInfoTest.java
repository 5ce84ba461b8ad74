/*
 * Exercises the edit-profile screen against the server. Text fields are saved, a photo is picked,
 * cropped and uploaded, another user then sees the info and the photo, and the owner removes the
 * photo again. Logging out and in switches which user the screens act for, so every step reopens
 * its screen.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChangeInfoTest extends AppTestBase {

	/**
	 * cells is the grid count to wait for: with no photos the grid has one cell, and each uploaded
	 * photo adds one, so 1 means no photos and 2 means one.
	 */
	static ChangeInfoActivity openChangeInfo(int cells) {
		ChangeInfoActivity change = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
		GridView grid = (GridView) change.findViewById(R.id.imagesGridView);
		waitFor(() -> grid.getAdapter().getCount() == cells);
		return change;
	}

	@Test
	public void myInfoAndPhotosAreSavedAndOthersSeeThem() throws Exception {
		String ann = newUser("ann", 54.6872, 25.2797);
		call("changeinfovisibility", "id", ann, "nickname", "ann", "infoVisibleToAll", "true");
		newUser("bob", 54.6880, 25.2797);
		logIn("ann");

		ChangeInfoActivity change = openChangeInfo(1);
		((EditText) change.findViewById(R.id.phoneEditText)).setText("+37062222222");
		((EditText) change.findViewById(R.id.facebookEditText)).setText("ann.fb");
		((EditText) change.findViewById(R.id.aboutmeEditText)).setText("maps & tea");
		change.findViewById(R.id.saveButton).performClick();
		waitFor(change::isFinishing);
		assertEquals("+37062222222", CurrentSession.currentSession.phone);
		String info = call("getinfo", "id", ann, "nickname", "ann");
		// The server holds the text form-encoded, spaces as + and the ampersand as %26; the status
		// is left as it was.
		assertTrue(info, info.contains("\"facebook\":\"ann.fb\",\"status\":\"hi+from+ann\",\"aboutme\":\"maps+%26+tea\""));

		ChangeInfoActivity photos = openChangeInfo(1);
		assertEquals("maps & tea", ((EditText) photos.findViewById(R.id.aboutmeEditText)).getText().toString());
		((GridView) photos.findViewById(R.id.imagesGridView)).performItemClick(null, 0, 0);
		// With only one cell, clicking it started the picker; the pick and crop are answered here,
		// and the upload shows up as a second cell.
		HomeTest.pickAndCropPhoto(photos);
		waitFor(() -> ((GridView) photos.findViewById(R.id.imagesGridView)).getAdapter().getCount() == 2);

		CurrentSession.logout(RuntimeEnvironment.getApplication());
		logIn("bob");
		// bob's list holds two rows, ann and the row without a user, and ann is at position 0.
		UserViewActivity profile = PeopleTest.openProfile(PeopleTest.openList(2), 0);
		assertEquals("maps & tea", text(profile, R.id.aboutmeTextView));
		assertEquals("ann.fb", text(profile, R.id.facebookTextView));
		// Visitors see only the uploaded photo, with no extra cell.
		assertEquals(1, ((GridView) profile.findViewById(R.id.imagesGridView)).getAdapter().getCount());

		CurrentSession.logout(RuntimeEnvironment.getApplication());
		logIn("ann");
		ChangeInfoActivity remove = openChangeInfo(2);
		((GridView) remove.findViewById(R.id.imagesGridView)).performItemClick(null, 0, 0);
		// Now that a photo exists, cell 0 is that photo, so the click asks to remove it instead of
		// picking; confirm answers that dialog.
		PeopleTest.confirm();
		waitFor(() -> ((GridView) remove.findViewById(R.id.imagesGridView)).getAdapter().getCount() == 1);
		assertTrue(call("getinfo", "id", ann, "nickname", "ann").contains("\"images\":\"[]\""));
	}
}
