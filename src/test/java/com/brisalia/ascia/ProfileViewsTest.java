package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileViewsTest extends AppTestBase {

	@Test
	public void viewsOfMyProfileAreCountedAndPagedNewestFirst() {
		newUser("ann", 0, 0);
		newUser("bob", 0, 0);
		newUser("carl", 0, 0);
		for (int i = 0; i < 25; i++)
			call("viewedprofile", "who", i % 2 == 0 ? "carl" : "bob", "whose", "ann");
		logIn("ann");

		ProfileViewsActivity views = Robolectric.buildActivity(ProfileViewsActivity.class).setup().get();
		ListView list = (ListView) views.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 20);
		assertEquals(string(R.string.profileViews2) + " (25)", text(views, R.id.profileViewsTextView));
		assertEquals("carl", ((ProfileView) list.getAdapter().getItem(0)).who.nickname);

		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 25);
		assertEquals("carl", ((ProfileView) list.getAdapter().getItem(24)).who.nickname);
		list.setSelection(24);
		waitFor(() -> list.getAdapter().getCount() == 25 && !views.isFinishing());
	}
}
