/*
 * Drives the account screens end to end against the test backend. It covers start-up with and
 * without a saved session, login, registration, the terms dialog, password reminders and the
 * stored session. Each test builds activities through Robolectric, types into fields, clicks
 * buttons and then waits for toasts or started intents, because the app's requests run on
 * background tasks. AppTestBase resets the backend and the static session state before every test,
 * so the tests do not depend on each other's order.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	/**
	 * Sets the text directly on the view with that id; the cast fails if that view is not an
	 * EditText.
	 */
	static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void startShowsLoginSchedulesLocationAlarmRegistersPushAndSkipsToHomeWithSavedSession() {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without a saved session nothing else is started, so the login screen stays and shows its
		// login button.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(string(R.string.login), text(main, R.id.loginButton));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first scheduled alarm must target LocationUpdateReceiver, which shows that start-up
		// scheduled location updates.
		assertEquals(LocationUpdateReceiver.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// Push registration runs in the background, so the test waits until a registration id is
		// stored under GCM_REGID.
		waitFor(() -> app.getSharedPreferences("GCM_REGID", 0).getString("regid", null) != null);

		newUser("ann", 0, 0);
		logIn("ann");
		// Clearing only the in-memory session leaves the stored one. The next start must restore
		// it and go straight to LoggedInActivity.
		CurrentSession.currentSession = null; // the app is started again later
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoggedInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
		assertEquals("ann", CurrentSession.currentSession.nickname);
	}

	@Test
	public void logInOpensHomeAndRefusesWrongPasswordAndMissingNetwork() {
		newUser("ann", 0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		type(main, R.id.nicknameEditText, "ann");
		type(main, R.id.passwordEditText, "nope");
		main.findViewById(R.id.loginButton).performClick();
		waitForToast(string(R.string.wrongLogin));
		// A wrong password must not create a session.
		assertNull(CurrentSession.currentSession);

		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the click must end with the connection-error toast and still no
		// session.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		type(main, R.id.passwordEditText, "pw-ann");
		main.findViewById(R.id.loginButton).performClick();
		waitForToast(string(R.string.connectionError) + "!");
		assertNull(CurrentSession.currentSession);

		// Restoring the saved NetworkInfo lets the same screen, now holding the right password,
		// log in.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.findViewById(R.id.loginButton).performClick();
		waitForToast(string(R.string.loggedIn) + "!");
		assertEquals(LoggedInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("ann", CurrentSession.currentSession.nickname);
		assertTrue(main.isFinishing());
	}

	@Test
	public void registerChecksFieldsAndTakenNamesThenOpensHomeAndChangeInfo() {
		newUser("ann", 0, 0);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Fields are filled one at a time, so each validation toast appears in turn: nickname
		// first, then email. A taken nickname and a taken email are each refused before the valid
		// pair succeeds.
		register.findViewById(R.id.registerButton).performClick();
		waitForToast(string(R.string.inputNickname) + "!");
		type(register, R.id.nicknameEditText, "ann");
		register.findViewById(R.id.registerButton).performClick();
		waitForToast(string(R.string.inputEmail) + "!");
		type(register, R.id.emailEditText, "bob@mail.test");
		type(register, R.id.passwordEditText, "secret");
		register.findViewById(R.id.registerButton).performClick();
		waitForToast(string(R.string.nicknameTaken));
		type(register, R.id.nicknameEditText, "bob");
		type(register, R.id.emailEditText, "ann@mail.test");
		register.findViewById(R.id.registerButton).performClick();
		waitForToast(string(R.string.emailTaken));

		type(register, R.id.emailEditText, "bob@mail.test");
		register.findViewById(R.id.registerButton).performClick();
		waitForToast(string(R.string.registered) + "!");
		Intent home = shadowOf(register).getNextStartedActivity();
		// The home intent carries justRegistered. LoggedInActivity, built with that intent, must
		// open ChangeInfoActivity at the end of the test.
		assertTrue(home.getBooleanExtra("justRegistered", false));
		assertTrue(register.isFinishing());
		// Queries the backend directly to confirm that the new account accepts its password and
		// was stored with the form-encoded status Just+registered.
		assertTrue(call("login", "nickname", "bob", "password", "secret").startsWith("OK"));
		assertTrue(call("getinfo", "id", String.valueOf(CurrentSession.currentSession.id), "nickname", "bob")
				.contains("\"status\":\"Just+registered\""));

		LoggedInActivity loggedIn = Robolectric.buildActivity(LoggedInActivity.class, home).setup().get();
		assertEquals(ChangeInfoActivity.class.getName(), shadowOf(loggedIn).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void termsAreShownFromTheRegisterScreen() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.policyTextView).performClick();
		// the loading dialog (a view of its own) comes first, then the one with the terms
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.textview) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog text must equal the backend's terms exactly.
		assertEquals(server.terms, ((android.widget.TextView) shadowOf(dialog).getView().findViewById(R.id.textview)).getText().toString());
	}

	@Test
	public void remindPasswordMailsAKnownAddressOnly() {
		newUser("ann", 0, 0);
		RemindPasswordActivity remind = Robolectric.buildActivity(RemindPasswordActivity.class).setup().get();
		type(remind, R.id.emailEditText, "nobody@mail.test");
		remind.findViewById(R.id.remindButton).performClick();
		waitForToast(string(R.string.noSuchEmail) + "!");
		// An unknown address must not produce any mail.
		assertTrue(server.outbox.isEmpty());

		type(remind, R.id.emailEditText, "ann@mail.test");
		remind.findViewById(R.id.remindButton).performClick();
		waitForToast(string(R.string.remindSent) + "!");
		assertNotNull(server.outbox.get(0));
		assertTrue(server.outbox.get(0).startsWith("mail to ann@mail.test"));

		// Once the backend is stopped, the same request must end with the connection-error toast,
		// which here has no exclamation mark.
		stopServer();
		remind.findViewById(R.id.remindButton).performClick();
		waitForToast(string(R.string.connectionError));
	}

	@Test
	public void savedSessionIsLoadedWithItsSettingsAndLogOutForgetsIt() {
		Context app = RuntimeEnvironment.getApplication();
		// A real position is given so the stored session has a latitude and an update time to
		// check after reloading.
		newUser("ann", 54.6872, 25.2797);
		logIn("ann");
		CurrentSession.currentSession.playSoundMessages = true;
		CurrentSession.currentSession.enabledPos = false;
		// Two settings are changed before saving, so the reloaded values prove they came from
		// storage.
		CurrentSession.saveSession(app);

		CurrentSession.currentSession = null;
		// With the in-memory session cleared, isLoggedIn must reload it from storage into
		// currentSession.
		assertTrue(CurrentSession.isLoggedIn(app));
		User saved = CurrentSession.currentSession;
		assertEquals("ann", saved.nickname);
		// Latitude is held as a float, so the expected value is the float 54.6872f, compared with
		// zero tolerance.
		assertEquals(54.6872f, saved.lastLatitude, 0);
		assertNotNull(saved.lastLocUpdateTime);
		assertTrue(saved.playSoundMessages);
		assertFalse(saved.enabledPos);

		CurrentSession.logout(app);
		assertNull(CurrentSession.currentSession);
		assertFalse(CurrentSession.isLoggedIn(app));
	}
}
