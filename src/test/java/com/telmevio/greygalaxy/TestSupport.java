package com.telmevio.greygalaxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.telmevio.stub.StubBackend;

import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the screens' requests against the stub backend on this machine, as the device would.
 */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stub backend on a free port and points the server_url setting at it */
	public static StubBackend startBackend() throws Exception {
		StubBackend backend = new StubBackend(Paths.get("stubs/accounts.txt"));
		GF.getSavePref(app()).edit().putString("server_url", "http://127.0.0.1:" + backend.start(0)).commit();
		return backend;
	}

	/** Runs the request service with the next request a screen started, and delivers its reply */
	public static void serve() throws Exception {
		Intent request = shadowOf(app()).getNextStartedService();
		if(!request.getComponent().getClassName().equals(HTTPRequestService.class.getName())) throw new AssertionError("no request: " + request);
		final int[] replies = {0};
		BroadcastReceiver counter = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies[0]++;
			}
		};
		LocalBroadcastManager.getInstance(app()).registerReceiver(counter, new IntentFilter(HTTPRequestService.RESPONSE_BROADCAST));
		Robolectric.buildService(HTTPRequestService.class, request).create().startCommand(0, 1);
		for(long end = System.currentTimeMillis() + 20000; replies[0] == 0 && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		LocalBroadcastManager.getInstance(app()).unregisterReceiver(counter);
	}

	/** Logs in with the login code and names the device through the screens */
	public static NameDevice linkDevice(String loginCode, String name) throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_code_edittext)).setText(loginCode);
		login.findViewById(R.id.login_code_submit_button).performClick();
		serve();
		shadowOf(app()).clearNextStartedActivities();
		NameDevice nameDevice = Robolectric.buildActivity(NameDevice.class).setup().get();
		((EditText) nameDevice.findViewById(R.id.name_device_edittext)).setText(name);
		nameDevice.findViewById(R.id.name_device_submit_button).performClick();
		serve();
		return nameDevice;
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
