/*
 * Checks the Login screen end to end against a stub backend: code and password logins save the
 * session and open NameDevice, blank fields are caught before any request, backend errors show
 * their messages and save nothing, and a success whose data does not decrypt is rejected.
 */
package com.telmevio.greygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.telmevio.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a fresh Login screen and a stub backend that setUp starts and tearDown stops.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private StubBackend backend;
	private Login login;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.startBackend();
		login = Robolectric.buildActivity(Login.class).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/**
	 * Types a code, submits it, and returns the toast shown after TestSupport.serve, null when
	 * none appeared.
	 */
	private String loginWithCode(String code) throws Exception {
		type(R.id.login_code_edittext, code);
		login.findViewById(R.id.login_code_submit_button).performClick();
		TestSupport.serve();
		return TestSupport.toast();
	}

	private String loginWithPassword(String username, String password) throws Exception {
		type(R.id.login_username_edittext, username);
		type(R.id.login_password_edittext, password);
		login.findViewById(R.id.login_submit_button).performClick();
		TestSupport.serve();
		return TestSupport.toast();
	}

	private void assertLoggedInAs(long userid) {
		SharedPreferences settings = GF.getSavePref(login);
		assertTrue(settings.getBoolean("loggedIn", false));
		// The default true means this passes only when deviceLinked is saved as false, not merely
		// absent.
		assertFalse(settings.getBoolean("deviceLinked", true));
		assertEquals(userid, settings.getLong("userid", 0));
		assertFalse(settings.getString("auth", "").isEmpty());
		// getNextStartedActivity returns the intent Login started, so the screen must have handed
		// off to NameDevice.
		assertEquals(NameDevice.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginCodeIsTrimmedUpperCasedAndLogsIn() throws Exception {
		// Spaces around the code and lower case are normalised before sending, and the field shows
		// the result.
		loginWithCode("  alpha7 ");
		assertEquals("ALPHA7", ((EditText) login.findViewById(R.id.login_code_edittext)).getText().toString());
		assertLoggedInAs(1);
	}

	@Test
	public void usernameAndPasswordLogIn() throws Exception {
		// The username is typed with spaces around it and still logs in as user 2.
		loginWithPassword(" bob ", "bobpass");
		assertLoggedInAs(2);
	}

	@Test
	public void blankFieldsGiveTheirToasts() {
		// Each blank field is caught on the screen, so the code check, then the username and then
		// the password check each show their own toast.
		login.findViewById(R.id.login_code_submit_button).performClick();
		assertEquals(login.getString(R.string.login_code_blank), TestSupport.toast());
		login.findViewById(R.id.login_submit_button).performClick();
		assertEquals(login.getString(R.string.login_username_blank), TestSupport.toast());
		type(R.id.login_username_edittext, "bob");
		login.findViewById(R.id.login_submit_button).performClick();
		assertEquals(login.getString(R.string.login_password_blank), TestSupport.toast());
		// None of the three clicks started a request.
		assertEquals(null, shadowOf(login).getNextStartedService());
	}

	@Test
	public void backendErrorsGiveTheirToastsAndSaveNothing() throws Exception {
		// Three failing logins in a row on one screen; afterwards nothing is saved, the screen
		// stays open and the button is enabled again.
		assertEquals(login.getString(R.string.login_code_not_found), loginWithCode("nope"));
		assertEquals(login.getString(R.string.login_code_too_many_results), loginWithCode("shared9"));
		assertEquals(login.getString(R.string.login_invalid), loginWithPassword("bob", "wrong"));
		assertFalse(GF.getSavePref(login).getBoolean("loggedIn", false));
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login_submit_button).isEnabled());
	}

	@Test
	public void successWhoseDataDoesNotDecryptSavesNothing() {
		type(R.id.login_code_edittext, "ALPHA7");
		login.findViewById(R.id.login_code_submit_button).performClick();
		// The reply is built by hand with the UID of the request Login started, so it is handled
		// as the answer without any server.
		Intent reply = new Intent(HTTPRequestService.RESPONSE_BROADCAST)
			.putExtra("com.telmevio.UID", shadowOf(login).getNextStartedService().getLongExtra("com.telmevio.UID", 0))
			.putExtra("com.telmevio.SERVER_RESPONSE", "{\"success\":true,\"data\":\"bm90IGVuY3J5cHRlZA==\"}");
		LocalBroadcastManager.getInstance(login).sendBroadcast(reply);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Failed to parse data from server.", TestSupport.toast());
		assertFalse(GF.getSavePref(login).getBoolean("loggedIn", false));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
