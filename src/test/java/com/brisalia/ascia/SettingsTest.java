package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsChangePasswordSoundsAndVisibilityAndLogOut() {
		String ann = newUser("ann", 0, 0);
		logIn("ann");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitFor(() -> text(settings, R.id.infoVisibilityButton).equals(string(R.string.myInfoShownToFriends)));
		settings.findViewById(R.id.infoVisibilityButton).performClick();
		waitFor(() -> text(settings, R.id.infoVisibilityButton).equals(string(R.string.myInfoShownToAll)));
		assertEquals("1", call("getinfovisibility", "id", ann, "nickname", "ann"));

		settings.findViewById(R.id.changePasswordButton).performClick();
		MessagesTest.answer("");
		waitForToast(string(R.string.passwordNotChanged) + "(EMPTY)!");
		settings.findViewById(R.id.changePasswordButton).performClick();
		MessagesTest.answer("new-pass");
		waitForToast(string(R.string.passwordChanged) + "!");
		assertTrue(call("login", "nickname", "ann", "password", "new-pass").startsWith("OK"));

		settings.findViewById(R.id.changeSoundButton).performClick();
		AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) ((LinearLayout) shadowOf(sounds).getView()).getChildAt(2)).setChecked(true);
		sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> CurrentSession.currentSession.playSoundMessages);
		assertTrue(call("getcounts", "id", ann, "nickname", "ann").endsWith("\"people\":false,\"favourites\":false,\"messages\":true}}"));

		settings.findViewById(R.id.changeInfoButton).performClick();
		assertEquals(ChangeInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.logoutButton).performClick();
		assertNull(CurrentSession.currentSession);
		assertTrue(settings.isFinishing());
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(CurrentSession.PREFS_NAME, 0).getString("nickname", null));
	}

	@Test
	public void visibilityIsNeitherGuessedNorFlippedWhenTheServerIsDown() {
		newUser("ann", 0, 0);
		logIn("ann");
		stopServer();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitForToast(string(R.string.connectionError));
		assertEquals(string(R.string.loading), text(settings, R.id.infoVisibilityButton));
		ShadowToast.reset();
		settings.findViewById(R.id.infoVisibilityButton).performClick();
		waitForToast(string(R.string.connectionError));
		assertEquals(string(R.string.loading), text(settings, R.id.infoVisibilityButton));
	}
}
