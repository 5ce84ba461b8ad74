/*
 * Tests the home screen and the action bar. It covers the counters, status and nickname loaded
 * after login, the push id reaching the server, changing the status through its dialog, and
 * picking and uploading a profile picture while clearing the picture hint. It also covers the
 * action bar's navigation. pickAndCropPhoto answers for the gallery and crop apps and is used by
 * other tests too, and openHome waits until the screen's data has loaded.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {

	/** The host's part of picking and cropping a photo: the picker's answer and the cropped file. */
	static void pickAndCropPhoto(Activity activity) throws Exception {
		// The activity must have started a pick intent first; the answer is a file URI on external
		// storage.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/photo.jpg")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		// The crop intent names its output file in the output extra; a 64 by 64 JPEG is written
		// there, with its folders created, as the crop app would.
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		cropped.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The crop result carries no data, so the activity has to read the picture from the output
		// file it asked for.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
	}

	static LoggedInActivity openHome() {
		LoggedInActivity home = Robolectric.buildActivity(LoggedInActivity.class).setup().get();
		// The status field fills only after the home data arrives, so an empty status means
		// loading has not finished.
		waitFor(() -> !text(home, R.id.statusEditText).isEmpty());
		return home;
	}

	@Test
	public void homeShowsCountersAndStatusAndSendsThePushId() {
		// Seen from ann, bob is about 311 m away and carl about 12.5 km, so the people counter is
		// 1; the two messages and carl's friend request give the other counters.
		newUser("ann", 54.6872, 25.2797);
		newUser("bob", 54.6900, 25.2797);
		String carl = newUser("carl", 54.8000, 25.2797);
		call("sendmessage", "from", "bob", "to", "ann", "content", "hi");
		call("sendmessage", "from", "carl", "to", "ann", "content", "hello");
		call("changefav", "id", carl, "nickname", "carl", "favNickname", "ann", "state", "addRequest");
		logIn("ann");
		waitFor(() -> GCMHelper.getRegid(RuntimeEnvironment.getApplication()) != null);
		String regid = GCMHelper.getRegid(RuntimeEnvironment.getApplication());

		LoggedInActivity home = openHome();
		assertEquals("hi from ann", text(home, R.id.statusEditText));
		assertEquals("ann", text(home, R.id.nicknameTextView));
		assertEquals("1", text(home, R.id.peopleCount));
		assertEquals("2", text(home, R.id.messagesCount));
		assertEquals("1", text(home, R.id.friendsCount));

		// The push id may reach the server after the screen opens, so each try clears the outbox,
		// sends ann a fresh message and checks that the first push goes to this device's id.
		waitFor(() -> {
			server.outbox.clear();
			call("sendmessage", "from", "bob", "to", "ann", "content", "again");
			return server.outbox.get(0).startsWith("push to " + regid + ":");
		});
	}

	@Test
	public void statusIsChangedFromItsDialog() {
		String ann = newUser("ann", 0, 0);
		logIn("ann");
		LoggedInActivity home = openHome();
		home.findViewById(R.id.statusEditText).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("out for coffee");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(string(R.string.statusUpdated) + "!");
		assertEquals("out for coffee", text(home, R.id.statusEditText));
		// The server keeps the new status form-encoded, with + for spaces.
		assertTrue(call("getinfo", "id", ann, "nickname", "ann").contains("\"status\":\"out+for+coffee\""));
	}

	@Test
	public void pictureIsPickedCroppedAndUploadedAndTheHintIsSavedUnderItsOwnKey() throws Exception {
		String ann = newUser("ann", 0, 0);
		logIn("ann");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(CurrentSession.PREFS_NAME, 0);
		// Both keys are set so the test can tell that clearing the hint writes only its own key
		// and leaves infoVisibleToAll alone.
		prefs.edit().putBoolean("needsProfilePicHint", true).putBoolean("infoVisibleToAll", true).commit();
		CurrentSession.needsProfilePicHint = true;

		LoggedInActivity home = openHome();
		// The long click is consumed and clears the hint both in the static flag and in the saved
		// preferences.
		assertTrue(home.findViewById(R.id.pictureImageView).performLongClick());
		assertFalse(CurrentSession.needsProfilePicHint);
		assertFalse(prefs.getBoolean("needsProfilePicHint", true));
		assertTrue(prefs.getBoolean("infoVisibleToAll", false));

		pickAndCropPhoto(home);
		waitForToast(string(R.string.picUpdated));
		// the home screen keeps its picture URL, which now serves the new picture (registered with none)
		try (InputStream picture = new URL(CurrentSession.currentSession.pictureurl).openStream()) {
			// 0xFF is the first byte of a JPEG file, so the URL now returns the uploaded picture.
			assertEquals(0xFF, picture.read());
		}

		// With the server stopped, the same steps end in the failure toast, which carries (null)
		// before the exclamation mark.
		stopServer();
		home.findViewById(R.id.pictureImageView).performLongClick();
		pickAndCropPhoto(home);
		waitForToast(string(R.string.picNotUpdated) + "(null)!");
	}

	@Test
	public void actionBarOpensSettingsAndTabsAndGoesHome() {
		newUser("ann", 0, 0);
		logIn("ann");
		ProfileViewsActivity views = Robolectric.buildActivity(ProfileViewsActivity.class).setup().get();
		View bar = views.getSupportActionBar().getCustomView();
		bar.findViewById(R.id.optionsImageView).performClick();
		// Each action bar button starts its screen; the messages button also finishes the current
		// one.
		assertEquals(SettingsActivity.class.getName(), shadowOf(views).getNextStartedActivity().getComponent().getClassName());
		bar.findViewById(R.id.messagesImageView).performClick();
		assertEquals(MessagesActivity.class.getName(), shadowOf(views).getNextStartedActivity().getComponent().getClassName());
		assertTrue(views.isFinishing());

		ListActivity people = Robolectric.buildActivity(ListActivity.class).setup().get();
		View peopleBar = people.getSupportActionBar().getCustomView();
		// On the people screen, that screen's own coloured line has a background set.
		assertTrue(peopleBar.findViewById(R.id.peopleColoredLine).getBackground() != null);
		peopleBar.findViewById(R.id.favouritesImageView).performClick();
		assertEquals(FavouritesActivity.class.getName(), shadowOf(people).getNextStartedActivity().getComponent().getClassName());

		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		messages.getSupportActionBar().getCustomView().findViewById(R.id.iconImageView).performClick();
		// The home icon sets ActionBarHelper.goingToMain; while it is set, a ChatActivity finishes
		// as soon as it is created.
		assertTrue(ActionBarHelper.goingToMain);
		assertTrue(messages.isFinishing());
		ChatActivity stale = Robolectric.buildActivity(ChatActivity.class).create().get();
		assertTrue(stale.isFinishing());
	}
}
