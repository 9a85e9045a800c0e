package com.telmevio.greygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.telmevio.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameDeviceTest {
	private StubBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void namedDeviceIsLinkedAndLogoutShowsItsName() throws Exception {
		NameDevice nameDevice = TestSupport.linkDevice("ALPHA7", " Kitchen phone ");
		SharedPreferences settings = GF.getSavePref(nameDevice);
		assertTrue(settings.getBoolean("deviceLinked", false));
		assertEquals("Kitchen phone", settings.getString("deviceName", null));
		assertTrue(nameDevice.isFinishing());
		assertEquals(Logout.class.getName(), shadowOf(nameDevice).getNextStartedActivity().getComponent().getClassName());

		Logout logout = Robolectric.buildActivity(Logout.class).setup().get();
		assertEquals("Device name: Kitchen phone", ((TextView) logout.findViewById(R.id.logout_device_name_textview)).getText().toString());
	}

	@Test
	public void blankNameDeviceLimitAndBadAuthGiveTheirToasts() throws Exception {
		NameDevice blank = Robolectric.buildActivity(NameDevice.class).setup().get();
		blank.findViewById(R.id.name_device_submit_button).performClick();
		assertEquals(TestSupport.app().getString(R.string.name_device_blank), TestSupport.toast());

		TestSupport.linkDevice("BRAVO3", "Phone A");
		GF.getSavePref(TestSupport.app()).edit().putString("device_id", "second-device").commit();
		NameDevice second = TestSupport.linkDevice("BRAVO3", "Phone B");
		assertEquals(TestSupport.app().getString(R.string.device_limit), TestSupport.toast());
		assertFalse(second.isFinishing());
		assertEquals("Phone A", GF.getSavePref(second).getString("deviceName", null));

		GF.getSavePref(TestSupport.app()).edit().putString("auth", "stale").commit();
		second.findViewById(R.id.name_device_submit_button).performClick();
		TestSupport.serve();
		assertEquals(TestSupport.app().getString(R.string.auth_invalid), TestSupport.toast());
	}
}
