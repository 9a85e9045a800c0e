package com.telmevio.greygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class MainMenuTest {

	private String start() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertTrue(menu.isFinishing());
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void createsChannelsAndRoutesOnSavedState() {
		ShadowPlayServices.result = 0;
		assertEquals(Login.class.getName(), start());
		NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notifications.getNotificationChannel("noti_channel_01"));
		assertNotNull(notifications.getNotificationChannel("noti_channel_02"));

		GF.getSavePref(TestSupport.app()).edit().putBoolean("loggedIn", true).commit();
		assertEquals(NameDevice.class.getName(), start());
		GF.getSavePref(TestSupport.app()).edit().putBoolean("deviceLinked", true).commit();
		assertEquals(Logout.class.getName(), start());
	}

	@Test
	public void missingPlayServicesShowGooglesDialogWhoseCancelFinishes() {
		ShadowPlayServices.result = 9; //SERVICE_INVALID, recoverable
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());

		ShadowPlayServices.result = 16; //API_UNAVAILABLE, not recoverable
		assertTrue(Robolectric.buildActivity(MainMenu.class).setup().get().isFinishing());
		assertEquals("This device is not supported.", TestSupport.toast());
	}

	@Test
	public void debugSettingSendsLogLinesToAndroidLog() {
		ShadowPlayServices.result = 0;
		ShadowLog.clear();
		start();
		assertTrue(ShadowLog.getLogsForTag("greygalaxy").isEmpty());

		GF.getSavePref(TestSupport.app()).edit().putBoolean("enable_debug", true).commit();
		start();
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("greygalaxy").get(0);
		assertEquals("MainMenu: --onCreate--", item.msg);
		assertEquals(Log.VERBOSE, item.type);
	}
}
