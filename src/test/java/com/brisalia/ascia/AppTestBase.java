/*
 * Shared base for the app tests. It keeps one backend server for the whole run and gives tests
 * helpers that act as the user or as another device. resetState runs before each test: it starts
 * the server on the port of Config.host if needed, clears its data and resets the app's static
 * fields, which would otherwise carry over between tests in the same JVM. Tests then arrange state
 * with newUser, logIn and setDeviceLocation, and use waitFor to let background tasks finish.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend replacement where Config.host points, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server serves all tests. stopServer sets it to null, so the next resetState
	 * starts a fresh one.
	 */
	static BackendServer server;

	@Before
	public void resetState() throws Exception {
		// Only the port is taken from Config.host, so the app's own URLs reach this server
		// unchanged.
		if (server == null)
			server = BackendServer.start(URI.create(Config.host).getPort());
		server.reset();
		CurrentSession.currentSession = null;
		CurrentSession.saving = false;
		CurrentSession.showedChangeInfoActivity = false;
		CurrentSession.needsProfilePicHint = false;
		CurrentSession.lastInputedDistanceValue = Config.maxDistance;
		ActionBarHelper.goingToMain = false;
	}

	/** Takes the backend off the network, as a lost connection does; the next test starts it again. */
	static void stopServer() {
		server.stop();
		server = null;
	}

	/** Calls an endpoint of the backend directly, as another device would. */
	static String call(String endpoint, String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		// keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return server.handle(endpoint, params, Config.host);
	}

	/** Registers a user in the backend at a position (0/0: none) and returns its id. */
	static String newUser(String nickname, double latitude, double longitude) {
		// The password is always pw- followed by the nickname, which logIn and the tests rely on.
		String reply = call("register", "nickname", nickname, "password", "pw-" + nickname, "email", nickname + "@mail.test",
				"picture", "", "status", "hi+from+" + nickname);
		// Cuts the id from a reply shaped like OK{"id":42,...}, which gives 42. A reply of any
		// other shape is returned whole.
		String id = reply.replaceAll("^OK\\{\"id\":(\\d+),.*", "$1");
		// Because 0/0 means no position, a user at exactly latitude 0 and longitude 0 never gets a
		// location update.
		if (latitude != 0 || longitude != 0)
			assertEquals("OK", call("updatelocation", "id", id, "nickname", nickname, "latitude", String.valueOf(latitude),
					"longitude", String.valueOf(longitude), "accuracy", "10"));
		return id;
	}

	/** Logs in through the login screen, as the user does. */
	static void logIn(String nickname) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.nicknameEditText)).setText(nickname);
		((EditText) main.findViewById(R.id.passwordEditText)).setText("pw-" + nickname);
		main.findViewById(R.id.loginButton).performClick();
		// Returns once the login task has set the session; a failed login ends in the waitFor
		// timeout.
		waitFor(() -> CurrentSession.currentSession != null);
	}

	/** The device's own location fix, as the platform location service reports it. */
	static void setDeviceLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		// Enabling the network provider and giving it this last known fix lets the app read the
		// position without waiting for a live update.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/** Lets the app's own tasks run until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// The wall-clock limit is 15 seconds; after that the test fails.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			// Idling the main looper runs queued work, including onPostExecute of finished tasks.
			// The 10 ms sleep gives background threads time in between.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for the app");
	}

	static void waitForToast(String text) {
		// Only the most recent toast is checked, so if it already shows the text, the wait ends at
		// once.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
