/*
 * Collects a device name and posts it, with the saved userid, auth and device id, to the link
 * endpoint through HTTPRequestService, then waits for the broadcast carrying the same UID. While
 * the request runs, the submit button is off and a cancelable progress dialog shows. Cancelling
 * asks the service to stop, and every outcome, canceled included, comes back through
 * handleResponse, which dismisses the dialog and re-enables the button. On success deviceName and
 * deviceLinked are committed before Logout opens and this screen finishes.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telmevio.api.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown after login: the user names this device, which links it to the account. On success it
 * stores the name and hands off to Logout.
 */
public class NameDevice extends Activity {
	
	private final static String className = "NameDevice"; //used for debug logging so we know what class had the exception
	
	//UI Elements
	private EditText nameEditText;
	private Button submitButton;
	private ProgressDialog progBar;
	
	//keeps track of whether we've checked the debug setting
	private boolean logChecked = false;
	
	//used so we know if the debug setting is enabled
	private boolean loggingEnabled = false;
	
	/**
	 * Replaced on every submit, so a reply to an earlier request no longer matches and is ignored.
	 */
	private long UID = 0; //used to keep track of the specific http request
	
	//the name sent with the latest request, saved once the backend accepts it
	private String deviceName;
	
	private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() { //receives the reply from the HTTP service
	    @Override
		public void onReceive(Context context, Intent intent) {
	    	try{
	    		Bundle b = intent.getExtras();
	    		// A broadcast without extras throws here and is only logged, like any error raised
	    		// in handleResponse.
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
	    Log("--onCreate--");
	    setContentView(R.layout.name_device);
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
		nameEditText = findViewById(R.id.name_device_edittext);
		submitButton = findViewById(R.id.name_device_submit_button);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, so a name made only of spaces counts as blank.
				String name = nameEditText.getText().toString().trim();
				if(name.equals("")) { //verify name is not blank
					Log("blank name");
					Toast.makeText(NameDevice.this, (getString(R.string.name_device_blank)), Toast.LENGTH_SHORT).show();
					return;
				}
				// The button stays off until handleResponse runs, so one submit gives one request.
				submitButton.setEnabled(false);
				showDialog();
				nameRequest(name);
			}
		});
	}
	
	private void showDialog() {
		progBar = new ProgressDialog(this);
		progBar.setMessage(getString(R.string.login_working));
		// Back or a tap outside closes the dialog and only sends the stop; the button comes back
		// with the service's canceled reply.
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
	
	private void nameRequest(String name) {
		Intent mRequestIntent = new Intent(this, HTTPRequestService.class);
		Bundle b = new Bundle();
		JSONObject jsonData = new JSONObject();
		try {
			SharedPreferences settings = GF.getSavePref(this);
			// userid is sent as text, "0" when none is saved.
			jsonData.put("userid", String.valueOf(settings.getLong("userid", 0)));
			jsonData.put("auth", settings.getString("auth", null));
			jsonData.put("device_id", Util.getDeviceId(this));
			jsonData.put("name", name);
		} catch(JSONException e) {	}
		
		// Held on the screen, not saved, until the backend accepts it.
		deviceName = name;
		UID = System.currentTimeMillis();
		b.putLong("com.telmevio.UID", UID);
		// RETRY 1 allows the service two attempts.
		b.putInt("com.telmevio.RETRY", 1);
		b.putString("com.telmevio.URL", "https://backend.example/mobile_client_link_device");
		b.putString("com.telmevio.REQUEST_DATA", jsonData.toString());
		mRequestIntent.putExtras(b);
		startService(mRequestIntent);
	}
	
	/**
	 * The service answers RESPONSE_CANCELED only if the request is still running; otherwise the
	 * normal reply arrives instead.
	 */
	private void cancelRequest() {
		Intent cancelIntent = new Intent("com.telmevio.httpRequest.REQUEST_BROADCAST");
		Bundle b = new Bundle();
		b.putLong("com.telmevio.UID", UID); //so it knows which request to cancel
		b.putBoolean("com.telmevio.REQUEST_STOP", true);
		cancelIntent.putExtras(b);
		LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);
	}
	
	private void handleResponse(Bundle b) {
		Log("handleResponse()");
		// The dialog and button are reset before any branch, so every reply, a cancel included,
		// ends the wait.
		progBar.dismiss();
		submitButton.setEnabled(true);
		if(b.getBoolean("com.telmevio.RESPONSE_CANCELED")) { //request was canceled, probably with the cancel button on dialog
			Toast.makeText(this, (getString(R.string.name_device_canceled)), Toast.LENGTH_SHORT).show();
			return;
		} else if(b.containsKey("com.telmevio.ERROR_CODE") || b.containsKey("com.telmevio.ERROR_MESSAGE")) {
			// The service's 105 means an empty body; any other error shows the service's message,
			// such as the exception text of the last failed attempt.
			if(b.getInt("com.telmevio.ERROR_CODE") == 105) { //no data
				Toast.makeText(this, (getString(R.string.http_no_data)), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, (b.getString("com.telmevio.ERROR_MESSAGE")), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		HttpResponse response = new HttpResponse(b.getString("com.telmevio.SERVER_RESPONSE"));
		if(response.isSuccess()) { //linked, save the name and show the linked screen
			// commit writes synchronously, so the next screen reads the saved name and link flag.
			GF.getSavePref(this).edit()
				.putString("deviceName", deviceName)
				.putBoolean("deviceLinked", true)
				.commit();
			startActivity(new Intent(this, Logout.class));
			finish();
			return;
		}
		
		String message;
		switch(response.getErrorCode()) {
			case 122: //invalid auth
				message = getString(R.string.auth_invalid);
				break;
			case 251: //device limit reached
				message = getString(R.string.device_limit);
				break;
			default:
				// Other codes show the backend's text, which is "" when it sent none.
				message = response.getErrorMessage();
				break;
		}
		// An empty message shows no toast, but the button is already enabled for another try.
		if(!message.isEmpty()) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startReceiver() {
        try{
			LocalBroadcastManager.getInstance(this).registerReceiver(mResponseReceiver, new IntentFilter("com.telmevio.httpRequest.RESPONSE_BROADCAST"));
        } catch(Exception e) {
        	Log(4, "Unable to reg broadcast", e);
        }
    }
    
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
	
	private void Log(int msgLevel, String message, Exception e) {
		// enable_debug is read on the first log call and cached for the life of this screen.
		if(logChecked == false) {
			SharedPreferences settings = GF.getSavePref(this);
			loggingEnabled = settings.getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, msgLevel, className, message, e, loggingEnabled);
	}
}
