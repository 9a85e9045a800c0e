/*
 * Static helpers that every screen and service builds on: one private preferences file holds login
 * state, settings and the device id, logout clears the login part of it, and sendMessage packs a
 * status with the saved credentials into a request for HTTPRequestService.
 */
package com.telmevio.greygalaxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global functions shared by the screens and services.
 */
public final class GF {
	
	private final static String className = "GF"; //used for debug logging so we know what class had the exception
	
	/**
	 * The one store of settings and saved state that every screen reads and writes
	 */
	public static SharedPreferences getSavePref(Context context) {
		return context.getSharedPreferences("greygalaxy", Context.MODE_PRIVATE);
	}
	
	/**
	 * Forgets what login and naming the device saved, so the start screen opens Login again
	 */
	public static void logout(Context context) {
		// device_id, server_url and enable_debug are kept, so the same device id is sent after the
		// next login.
		getSavePref(context).edit()
			.remove("loggedIn")
			.remove("deviceLinked")
			.remove("userid")
			.remove("auth")
			.remove("deviceName")
			.commit();
	}
	
	/**
	 * @return the status the backend records: the text and when it was made
	 */
	public static JSONObject formatStatus(String text) throws JSONException {
		JSONObject status = new JSONObject();
		status.put("text", text);
		status.put("time", System.currentTimeMillis());
		return status;
	}
	
	/**
	 * Sends a status to the backend. Nothing waits for the reply.
	 * @param source what sent the status, e.g. "app"
	 */
	public static void sendMessage(Context context, String text, String source) {
		SharedPreferences settings = getSavePref(context);
		JSONObject jsonData = new JSONObject();
		try {
			// userid is stored as a long but sent as text, "0" when it was never saved.
			jsonData.put("userid", String.valueOf(settings.getLong("userid", 0)));
			jsonData.put("auth", settings.getString("auth", null));
			jsonData.put("device_id", Util.getDeviceId(context));
			jsonData.put("source", source);
			jsonData.put("status", formatStatus(text).toString());
		} catch(JSONException e) {
			Debug.Log(context, 4, className, "Unable to create json status", e, settings.getBoolean("enable_debug", Consts.debugLoggingEnabledDef));
		}
		
		Intent mRequestIntent = new Intent(context, HTTPRequestService.class);
		Bundle b = new Bundle();
		// The send time doubles as the request's UID; RETRY 1 lets the service try twice before it
		// gives up.
		b.putLong("com.telmevio.UID", System.currentTimeMillis());
		b.putInt("com.telmevio.RETRY", 1);
		b.putString("com.telmevio.URL", "https://app-server.example/mobile_client_update");
		b.putString("com.telmevio.REQUEST_DATA", jsonData.toString());
		mRequestIntent.putExtras(b);
		context.startService(mRequestIntent);
	}
}
