/*
 * Drives the Login screen against a throwaway local HTTP server, to which the service is pointed
 * by the server_url setting, and checks the toasts for a refused connection, an empty body, and a
 * reply with a foreign UID followed by a cancel.
 */
package com.telmevio.greygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The request service's replies other than the backend's answer, seen through the Login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPRequestServiceTest {
	private HttpServer server;
	private Login login;

	/** A server on this machine that answers every POST with an empty body after waitMillis */
	private void startServer(final long waitMillis) throws Exception {
		// Port 0 lets the system pick a free port, read back below for server_url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try { Thread.sleep(waitMillis); } catch(InterruptedException e) { }
			// Length -1 sends headers with no body, which the service turns into error 105.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		GF.getSavePref(TestSupport.app()).edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
	}

	@Before
	public void setUp() {
		login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_code_edittext)).setText("ALPHA7");
	}

	@After
	public void tearDown() {
		if(server != null) server.stop(0);
	}

	@Test
	public void stoppedBackendGives106WithItsMessage() throws Exception {
		startServer(0);
		// Stopping the server before the click makes every attempt fail with a refused connection,
		// so the toast carries the exception text of error 106.
		server.stop(0);
		server = null;
		login.findViewById(R.id.login_code_submit_button).performClick();
		TestSupport.serve();
		assertTrue(TestSupport.toast(), TestSupport.toast().contains("Connection refused"));
		assertTrue(login.findViewById(R.id.login_code_submit_button).isEnabled());
	}

	@Test
	public void emptyBodyGives105() throws Exception {
		startServer(0);
		login.findViewById(R.id.login_code_submit_button).performClick();
		TestSupport.serve();
		assertEquals(login.getString(R.string.http_no_data), TestSupport.toast());
	}

	@Test
	public void replyToAnotherRequestIsIgnoredAndCancelAnswersCanceled() throws Exception {
		// The two second wait keeps the request running while the test sends its own broadcasts.
		startServer(2000);
		login.findViewById(R.id.login_code_submit_button).performClick();
		Intent request = shadowOf(login).getNextStartedService();
		// The test runs the service itself with the intent Login started, so the cancel has a
		// running request to stop.
		Robolectric.buildService(HTTPRequestService.class, request).create().startCommand(0, 1);

		Intent other = new Intent(HTTPRequestService.RESPONSE_BROADCAST)
			.putExtra("com.telmevio.UID", request.getLongExtra("com.telmevio.UID", 0) + 1)
			.putExtra("com.telmevio.RESPONSE_CANCELED", true);
		LocalBroadcastManager.getInstance(login).sendBroadcast(other);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(null, TestSupport.toast());

		// Cancelling the dialog should send the stop, and the service's canceled reply then gives
		// the canceled toast.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.login_canceled), TestSupport.toast());
		assertFalse(progress.isShowing());
	}
}
