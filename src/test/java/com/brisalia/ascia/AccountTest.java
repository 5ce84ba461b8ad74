package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	@Test
	public void logInOpensHomeAndWrongPasswordIsRefused() {
		newUser("ann", 0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.nicknameEditText)).setText("ann");
		((EditText) main.findViewById(R.id.passwordEditText)).setText("nope");
		main.findViewById(R.id.loginButton).performClick();
		waitForToast(string(R.string.wrongLogin));
		assertNull(CurrentSession.currentSession);

		((EditText) main.findViewById(R.id.passwordEditText)).setText("pw-ann");
		main.findViewById(R.id.loginButton).performClick();
		waitForToast(string(R.string.loggedIn) + "!");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoggedInActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ann", CurrentSession.currentSession.nickname);
		assertTrue(main.isFinishing());
	}
}
