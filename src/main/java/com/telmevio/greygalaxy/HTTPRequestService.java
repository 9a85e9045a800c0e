/*
 * Runs each started request on its own thread, posting the JSON body and retrying failed attempts,
 * and reports the outcome as a local broadcast tagged with the caller's UID. The requests map,
 * guarded by its own lock, is shared by the worker threads and the cancel receiver: whichever side
 * removes a UID first is the only one to answer it. A cancel also disconnects the open connection,
 * so the blocked attempt fails quickly. serverUrl lets the saved server_url setting redirect every
 * request.
 */
package com.telmevio.greygalaxy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs a request's JSON to its URL off the main thread and answers with a local broadcast on
 * RESPONSE_BROADCAST carrying the request's UID and SERVER_RESPONSE, ERROR_CODE (105 no data, 106
 * failed, with ERROR_MESSAGE) or RESPONSE_CANCELED. A REQUEST_BROADCAST with REQUEST_STOP cancels
 * the request with the same UID.
 */
public class HTTPRequestService extends Service {
	
	private final static String className = "HTTPRequestService"; //used for debug logging so we know what class had the exception
	
	public final static String RESPONSE_BROADCAST = "com.telmevio.httpRequest.RESPONSE_BROADCAST";
	public final static String REQUEST_BROADCAST = "com.telmevio.httpRequest.REQUEST_BROADCAST";
	
	//keeps track of whether we've checked the debug setting
	private boolean logChecked = false;
	
	//used so we know if the debug setting is enabled
	private boolean loggingEnabled = false;
	
	/**
	 * UIDs of the requests still running, with their open connection once there is one. A request
	 * removed from here is answered no more.
	 */
	private final Map<Long, HttpURLConnection> requests = new HashMap<Long, HttpURLConnection>();
	
	private BroadcastReceiver mRequestReceiver = new BroadcastReceiver() { //receives the cancel requests
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	Bundle b = intent.getExtras();
	    	// Only broadcasts with REQUEST_STOP act; a UID that is unknown or already finished
	    	// gets no reply, so a late cancel never follows the real response.
	    	if(b == null || !b.getBoolean("com.telmevio.REQUEST_STOP")) return;
	    	long uid = b.getLong("com.telmevio.UID");
	    	HttpURLConnection connection;
	    	synchronized(requests) {
	    		if(!requests.containsKey(uid)) return; //not running (any more)
	    		connection = requests.remove(uid);
	    	}
	    	Log("cancel request " + uid);
	    	// The connection is null when no attempt has opened one yet; the worker then sees the
	    	// UID gone at its next check.
	    	if(connection != null) connection.disconnect();
	    	Bundle reply = new Bundle();
	    	reply.putBoolean("com.telmevio.RESPONSE_CANCELED", true);
	    	sendResponse(uid, reply);
	    }
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log("--onCreate--");
		LocalBroadcastManager.getInstance(this).registerReceiver(mRequestReceiver, new IntentFilter(REQUEST_BROADCAST));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log("--onDestroy--");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestReceiver);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Bundle b = intent == null ? null : intent.getExtras();
		// With no extras there is no request to run, so this start is stopped at once.
		if(b == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final long uid = b.getLong("com.telmevio.UID");
		final int retry = b.getInt("com.telmevio.RETRY");
		final String url = serverUrl(b.getString("com.telmevio.URL"));
		final String requestData = b.getString("com.telmevio.REQUEST_DATA");
		synchronized(requests) {
			// Registered before the thread starts so a cancel during the first attempt is
			// honoured; null marks a request that is running with no connection yet.
			requests.put(uid, null);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle reply = new Bundle();
				String errorMessage = null;
				String body = null;
				// the first try and then up to RETRY more, as long as the request is not canceled
				for(int attempt = 0; attempt <= retry && body == null; attempt++) {
					try {
						// post returns null only when a cancel came before the connection was
						// stored; the check below then ends the thread.
						body = post(uid, url, requestData);
					} catch(Exception e) {
						Log(3, "Request to " + url + " failed", e);
						errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
					}
					synchronized(requests) {
						if(!requests.containsKey(uid)) return; //canceled, already answered
						// The failed attempt's connection was already disconnected in post, so the
						// entry goes back to null before the next try.
						if(body == null) requests.put(uid, null);
					}
				}
				synchronized(requests) {
					if(!requests.containsKey(uid)) return;
					// Removing the UID here claims the reply, so a cancel arriving after this
					// point finds nothing and sends nothing.
					requests.remove(uid);
				}
				if(body == null) {
					// Only the last attempt's error message is reported.
					reply.putInt("com.telmevio.ERROR_CODE", 106);
					reply.putString("com.telmevio.ERROR_MESSAGE", errorMessage);
				} else if(body.isEmpty()) {
					reply.putInt("com.telmevio.ERROR_CODE", 105);
				} else {
					reply.putString("com.telmevio.SERVER_RESPONSE", body);
				}
				sendResponse(uid, reply);
				// stopSelf(startId) stops the service only if no later start has arrived, so
				// requests still running on other threads keep it alive.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
	
	/**
	 * The saved server_url setting (e.g. http://127.0.0.1:8080) replaces the scheme and host of
	 * the URL, unset it stands as given
	 */
	private String serverUrl(String url) {
		String server = GF.getSavePref(this).getString("server_url", null);
		if(server == null || server.isEmpty() || url == null) return url;
		try {
			// getFile keeps the path and query but drops scheme, host and port, so only the server
			// part changes.
			return server + new URL(url).getFile();
		} catch(Exception e) {
			Log(4, "Bad URL " + url, e);
			return url;
		}
	}
	
	/**
	 * @return the reply's body, "" when there is none
	 */
	private String post(long uid, String url, String requestData) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		synchronized(requests) {
			// Storing the connection under the lock lets a cancel disconnect it; if the UID is
			// already gone the connection is never used.
			if(!requests.containsKey(uid)) return null;
			requests.put(uid, connection);
		}
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write((requestData == null ? "" : requestData).getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Statuses of 300 and above, redirects included, count as a failed attempt and are
			// retried.
			if(status >= 300) throw new Exception("Server error " + status);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The body is collected as bytes and decoded once, so multi-byte UTF-8 characters
			// split across reads stay intact.
			for(int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
	
	private void sendResponse(long uid, Bundle reply) {
		Intent responseIntent = new Intent(RESPONSE_BROADCAST);
		reply.putLong("com.telmevio.UID", uid);
		responseIntent.putExtras(reply);
		LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
	}
	
/**
 * Logging Helper section
 */
	private void Log(String message) {
		Log(1, message);
	}
	
	private void Log(int msgLevel, String message) {
		Log(msgLevel, message, null);
	}
	
	private void Log(int msgLevel, String message, Exception e) {
		// enable_debug is read once per service instance, so a change takes effect only when the
		// service is created again.
		if(logChecked == false) {
			SharedPreferences settings = GF.getSavePref(this);
			loggingEnabled = settings.getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, msgLevel, className, message, e, loggingEnabled);
	}
}
