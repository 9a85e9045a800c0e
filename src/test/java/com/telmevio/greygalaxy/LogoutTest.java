package com.telmevio.greygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.telmevio.greygalaxy.features.MessageListActivity;
import com.telmevio.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class LogoutTest {
	private StubBackend backend;
	private Logout logout;

	@Before
	public void setUp() throws Exception {
		ShadowPlayServices.result = 0;
		backend = TestSupport.startBackend();
		TestSupport.linkDevice("ALPHA7", "Kitchen phone");
		shadowOf(TestSupport.app()).clearNextStartedActivities();
		logout = Robolectric.buildActivity(Logout.class).setup().get();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private String logout(String password) throws Exception {
		((EditText) logout.findViewById(R.id.logout_password_edittext)).setText(password);
		logout.findViewById(R.id.logout_submit_button).performClick();
		if(!password.isEmpty()) TestSupport.serve();
		return TestSupport.toast();
	}

	private void assertLoggedOut() {
		assertTrue(ShadowToast.showedToast(logout.getString(R.string.logout_success)));
		assertTrue(logout.isFinishing());
		assertFalse(GF.getSavePref(logout).contains("auth"));
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertEquals(Login.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rightPasswordLogsOutAfterBlankAndWrongOnes() throws Exception {
		logout.findViewById(R.id.logout_view_message_button).performClick();
		assertEquals(MessageListActivity.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());

		assertEquals(logout.getString(R.string.login_password_blank), logout(""));
		assertEquals(logout.getString(R.string.invalid_password), logout("wrong"));
		assertTrue(GF.getSavePref(logout).getBoolean("loggedIn", false));
		assertFalse(logout.isFinishing());

		logout("alicepass");
		assertLoggedOut();
	}

	@Test
	public void deviceTheBackendNoLongerLinksIsLoggedOutLocally() throws Exception {
		GF.getSavePref(logout).edit().putString("device_id", "unknown-device").commit();
		logout("alicepass");
		assertLoggedOut();
	}
}
