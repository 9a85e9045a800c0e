/*
 * Confirms a logout. The screen shows the saved device name and a link to the message list. On
 * submit it sends the stored userid, the auth token, the typed password and the device id to the
 * logout endpoint through HTTPRequestService. Requests are tagged with a UID, and a cancelable
 * progress dialog can broadcast a stop for that UID. The receiver registered in onCreate hands
 * only matching replies to handleResponse. On success, and on two of the listed server codes, the
 * local session is cleared with GF.logout and the activity finishes; other outcomes are reported
 * as toasts.
 */
package com.telmevio.greygalaxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.api.HttpResponse;
import com.telmevio.greygalaxy.features.MessageListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends Activity {
	
	private final static String className = "Logout"; //used for debug logging so we know what class had the exception
	
	//UI Elements
	private TextView deviceNameTextView;
	private EditText passwordEditText;
	private ProgressDialog progBar;
	
	//keeps track of whether we've checked the debug setting
	private boolean logChecked = false;
	
	//used so we know if the debug setting is enabled
	private boolean loggingEnabled = false;
	
	/**
	 * Overwritten with the current time on each submit, so only the reply to the latest request
	 * passes the receiver's check.
	 */
	private long UID = 0; //used to keep track of the specific http request
	
	/**
	 * Exceptions while reading a reply, such as a broadcast with no extras, are caught and logged
	 * at level 4.
	 */
	private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() { //receives the reply from the HTTP service
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	try{
	    		Bundle b = intent.getExtras();
	    		if(UID != b.getLong("com.telmevio.UID")) return; //not our request
	    		handleResponse(b);
	    	} catch(Exception e) {
	    		Log(4, "Unable to parse broadcast", e);
	    	}
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log("onCreate");
	    setContentView(R.layout.logout);
	    startReceiver(); //start receiver so we can recive messages from the http service runnable
	    setupUI();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log("--onDestroy--");
    	stopReceiver(); //stop receiver so we don't accidentally process extra data
    }
    
	private void setupUI() {
		deviceNameTextView = findViewById(R.id.logout_device_name_textview);
		passwordEditText = findViewById(R.id.logout_password_edittext);
		
		SharedPreferences settings = GF.getSavePref(this);
		// With no saved name, the text is just the label followed by a space.
		deviceNameTextView.setText(  getString(R.string.logout_device_name) + " " + settings.getString("deviceName", ""));
		
		View viewMessageButton = findViewById(R.id.logout_view_message_button);
		viewMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Logout.this, MessageListActivity.class));
			}
		});
		
		View logoutButton = findViewById(R.id.logout_submit_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordEditText.getText().toString();
				// Only an empty password is rejected, and the value is sent untrimmed.
				if(password == null || password.equals("")) { //verify password is not blank
					Log("blank password");
					Toast.makeText(Logout.this, (getString(R.string.login_password_blank)), Toast.LENGTH_SHORT).show();
					return;	
				}
				// Each press starts a new request with a new UID, so a reply to an earlier press
				// no longer matches.
				showDialog();
				
				Intent mRequestIntent = new Intent(Logout.this, HTTPRequestService.class);
				Bundle b = new Bundle();
				UID = System.currentTimeMillis();
				b.putLong("com.telmevio.UID", UID);
				b.putInt("com.telmevio.RETRY", 1);
				b.putString("com.telmevio.URL", "https://backend.example/mobile_client_logout");
				JSONObject jsonData = new JSONObject();
				try {
					SharedPreferences settings = GF.getSavePref(Logout.this);
					// userid is sent as a string and becomes "0" when none is saved. If no auth is
					// saved, put with a null value leaves the auth key out of the body.
					jsonData.put("userid", String.valueOf(settings.getLong("userid", 0)));
					jsonData.put("auth", settings.getString("auth", null));	
					jsonData.put("password", password);
					jsonData.put("device_id", Util.getDeviceId(Logout.this));
				} catch (JSONException e) { }

				b.putString("com.telmevio.REQUEST_DATA", jsonData.toString());
				mRequestIntent.putExtras(b);
				startService(mRequestIntent);
			}
		});
	}
	
	private void showDialog() {
		Log("showDialog()");
		progBar = new ProgressDialog(this);
		progBar.setMessage(getString(R.string.verifiying));
		progBar.setCancelable(true);
		progBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log("cancel dialog");
				cancelRequest();
			}
		});
		progBar.show();
	}
	
	private void cancelRequest() {
		Log("cancelRequest()");
		Intent cancelIntent = new Intent("com.telmevio.httpRequest.REQUEST_BROADCAST");
		Bundle b = new Bundle();
		b.putLong("com.telmevio.UID", UID); //so it knows which request to cancel
		b.putBoolean("com.telmevio.REQUEST_STOP", true);
		cancelIntent.putExtras(b);
		LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);
	}
	
	/**
	 * Dismisses the dialog first, then checks the cancel flag, then transport errors from the
	 * service, and only then parses the server's own reply.
	 */
	private void handleResponse(Bundle b) {
		Log("handleResponse()");
		progBar.dismiss();
		if(b.getBoolean("com.telmevio.RESPONSE_CANCELED")) { //request was canceled, probably with the cancel button on dialog
			Toast.makeText(this, (getString(R.string.logout_canceled)), Toast.LENGTH_SHORT).show();
			return;
		} else if(b.containsKey("com.telmevio.ERROR_CODE") || b.containsKey("com.telmevio.ERROR_MESSAGE")) {
			// getInt yields 0 when only a message is present, so the default branch shows the
			// service's message.
			int errorCode = b.getInt("com.telmevio.ERROR_CODE");
			switch(errorCode) {
				case 105: //no data
					Toast.makeText(this, (getString(R.string.http_no_data)), Toast.LENGTH_SHORT).show();
					break;
				case 106:
				default:
					Toast.makeText(this, (b.getString("com.telmevio.ERROR_MESSAGE")), Toast.LENGTH_SHORT).show();
					break;
			}
			return;
		}
		
		String serverResponse = b.getString("com.telmevio.SERVER_RESPONSE");
		HttpResponse response = new HttpResponse(serverResponse);
		String message;
		if(response.isSuccess()) { //everything was handled, notify the user that it was successful
			GF.logout(this);
			Toast.makeText(this, (getString(R.string.logout_success)), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		int errorCode = response.getErrorCode();
		switch(errorCode) {
			case 122: //invalid auth
			case 241:
				message = getString(R.string.auth_invalid);
				break;
			case 222: //invalid user/password
				message = getString(R.string.invalid_password);
				break;
			case 211:
			// For these two codes the activity logs out locally and finishes just as on success.
			// The server's message, when not empty, is still shown after the success toast.
			case 322: //logged out locally anyway
				message = response.getErrorMessage();
				GF.logout(this);
				Toast.makeText(this, (getString(R.string.logout_success)), Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				message = response.getErrorMessage();
				break;
		}
		// An empty message shows no toast.
		if(!message.isEmpty()) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		return;
	}

	private void startReceiver() {
        try{
			LocalBroadcastManager.getInstance(this).registerReceiver(mResponseReceiver, new IntentFilter("com.telmevio.httpRequest.RESPONSE_BROADCAST"));
        } catch(Exception e) {
        	Log(4, "Unable to reg broadcast", e);
        }
    }
    
    /**
     * A failure to unregister is logged at level 3 and otherwise ignored.
     */
    private void stopReceiver() {
        try{
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
        } catch(Exception e) {
        	Log(3, "Unable to un-reg broadcast", e);
        }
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
	
	/**
	 * The debug preference is read only on the first log call and then cached, so later changes to
	 * it are not seen by this instance.
	 */
	private void Log(int msgLevel, String message, Exception e) {
		if(logChecked == false) {
			SharedPreferences settings = GF.getSavePref(this);
			loggingEnabled = settings.getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, msgLevel, className, message, e, loggingEnabled);
	}
}
