package com.telmevio.greygalaxy;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Has no layout of its own. It routes to Login, NameDevice or Logout based on saved state and then
 * finishes.
 */
public class MainMenu extends Activity implements DialogInterface.OnCancelListener {
	
	private final static String className = "MainMenu"; //used for debug logging so we know what class had the exception
	
	/**
	 * Request code passed to the Play Services error dialog to tag the result of its resolution
	 * activity.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	//keeps track of whether we've checked the debug setting
	private boolean logChecked = false;
	
	//used so we know if the debug setting is enabled
	private boolean loggingEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log(0, "--onCreate--");
	    // Runs before the Play Services check, so the channels exist even when that check fails.
	    setupNotificationChannel();
	    // Not finished here on failure. Either the error dialog is showing and onCancel will
	    // finish, or checkPlayServices has already called finish.
	    if(!checkPlayServices())
	    	return;
	    
	    SharedPreferences settings = GF.getSavePref(this);
		// Order matters: deviceLinked is only consulted once loggedIn is true. Login resets
		// deviceLinked to false on every successful login.
		if(!settings.getBoolean("loggedIn", false)) {	
			startActivity(new Intent(this, Login.class));
		} else if(!settings.getBoolean("deviceLinked", false)) {
			startActivity(new Intent(this, NameDevice.class));
		} else {	//logged in and linked, show the logout screen
			startActivity(new Intent(this, Logout.class));
		}
		finish();
	}

	/**
	 * Ensures the user has the correct Play Services installed
	 * @return true if valid, false if not
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        Log("Google Play Service error code: " + resultCode);
	    	if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST, this).show();
	        } else {
	            Log(4, "This device is not supported.");
	            Toast.makeText(this, "This device is not supported.", Toast.LENGTH_SHORT).show();
	            finish();
	     	}

	        return false;
	    }
	    return true;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Also the cancel listener of the Play Services error dialog, so dismissing it closes the
		// app instead of leaving a blank activity.
		finish(); //just finish if the dialog is cancelled somehow (happens when user is missing google play)
	}
	
	/**
	 * This creates the notification channels shown in the notification settings page
	 */
	private void setupNotificationChannel() {
		// NotificationChannel only exists from API 26. On older devices, notifications need no
		// channel.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { //notification channels introduced in api 26
			return;
		}
		
		NotificationManager notificationManager;
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		//General channel
	    NotificationChannel channel = new NotificationChannel("noti_channel_01", getString(R.string.notification_channel_all_title), NotificationManager.IMPORTANCE_LOW);
	    channel.setDescription(getString(R.string.notification_channel_all_desc));
	    channel.enableLights(false);
	    channel.enableVibration(false);
	    notificationManager.createNotificationChannel(channel);
	    
	    //Location Sharing channel
	    channel = new NotificationChannel("noti_channel_02", getString(R.string.notification_channel_loc_title), NotificationManager.IMPORTANCE_LOW);
	    channel.setDescription(getString(R.string.notification_channel_loc_desc));
	    channel.enableLights(false);
	    channel.enableVibration(false);
	    notificationManager.createNotificationChannel(channel);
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
		if(logChecked == false) {
			SharedPreferences settings = GF.getSavePref(this);
			loggingEnabled = settings.getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, msgLevel, className, message, e, loggingEnabled);
	}
}
