/*
 * Signs the user in, either with a single login code or with a username and password, by sending a
 * JSON body to the login endpoint through HTTPRequestService and waiting for the service's local
 * broadcast reply. Each submit checks the input, disables both buttons, opens a cancelable
 * progress dialog and stamps the request with a fresh UID. Cancelling the dialog broadcasts a stop
 * for that UID. The receiver, registered in onCreate and removed in onDestroy, passes only replies
 * with a matching UID to handleResponse. handleResponse restores the form and either shows the
 * error as a toast or, on success, saves the login state and opens NameDevice.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telmevio.api.HttpResponse;
import com.telmevio.greygalaxy.exception.EncryptionException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	
	private final static String className = "Login"; //used for debug logging so we know what class had the exception
	
	//UI Elements
	private EditText loginCodeEditText;
	private Button loginCodeSubmitButton;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button loginSubmitButton;
	private ProgressDialog progBar;
	
	//keeps track of whether we've checked the debug setting
	private boolean logChecked = false;
	
	//used so we know if the debug setting is enabled
	private boolean loggingEnabled = false;
	
	/**
	 * Holds the timestamp of the most recent request. It is 0 until a request is sent and is
	 * overwritten on every submit, so the receiver acts only on the latest request.
	 */
	private long UID = 0; //used to keep track of the specific http request
	
	/**
	 * Any exception while reading the broadcast is caught and logged at level 4 instead of being
	 * thrown, including the case where the extras are absent and the Bundle is null.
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
	    Log("--onCreate--");
	    setContentView(R.layout.login);
	    startReceiver(); //start receiver so we can recive messages from the http service runnable
	    setupUI();
	}
	
    @Override
    public void onResume() {
    	super.onResume();
        Log("--onResume--");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //hide keyboard when opened
	}

	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log("--onDestroy--");
    	stopReceiver(); //stop receiver so we don't accidentally process extra data
    }
    
	private void setupUI() {
		Log("setupUI");
		loginCodeEditText = findViewById(R.id.login_code_edittext);
		usernameEditText = findViewById(R.id.login_username_edittext);
		passwordEditText = findViewById(R.id.login_password_edittext);
		loginCodeSubmitButton = findViewById(R.id.login_code_submit_button);
		loginSubmitButton = findViewById(R.id.login_submit_button);

		loginCodeSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String loginCode = loginCodeEditText.getText().toString();
				// Only an empty field is rejected. A code made only of spaces passes this check
				// and is trimmed to an empty string below.
				if(loginCode == null || loginCode.equals("")) { //verify login code is not blank
					Log("blank loginCode");
					Toast.makeText(Login.this, (getString(R.string.login_code_blank)), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The buttons stay disabled until handleResponse re-enables them, so a second
				// submit can't replace UID while a request is in flight.
				enableForm(false);
				// Trimming and upper-casing with the US locale make the result independent of the
				// device language; for example " ab12 " becomes "AB12". The field is then updated
				// to show what is actually sent.
				loginCode = loginCode.trim().toUpperCase(Locale.US);
				loginCodeEditText.setText(loginCode);
				showDialog();
				loginRequest(loginCode);
			}
		});
		
		loginSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String username = usernameEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				// The username is checked first, so when both fields are blank only the username
				// toast is shown.
				if(username == null || username.equals("")) { //verify username is not blank
					Log("blank username");
					Toast.makeText(Login.this, (getString(R.string.login_username_blank)), Toast.LENGTH_SHORT).show();
					return;	
				} else if(password == null || password.equals("")) {
					Log("blank password");
					Toast.makeText(Login.this, (getString(R.string.login_password_blank)), Toast.LENGTH_SHORT).show();
					return;	
				}
				enableForm(false);
				// Only the username is trimmed; the password is sent exactly as typed.
				username = username.trim();
				showDialog();
				loginRequest(username, password);
			}
		});
	}
	
	/**
	 * Creates a new dialog for each request and keeps it in progBar so handleResponse can dismiss
	 * it. Cancelling with back only asks the service to stop; the form is restored only when a
	 * reply, including a canceled one, reaches handleResponse.
	 */
	private void showDialog() {
		progBar = new ProgressDialog(this);
		progBar.setMessage(getString(R.string.login_working));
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
	
	/**
	 * Sends a body of the form {"loginCode": code} to HTTPRequestService as intent extras,
	 * together with a new UID, a retry count of 1 and the login URL. The answer is expected on the
	 * response broadcast that mResponseReceiver listens for.
	 */
	private void loginRequest(String loginCode) {
		Intent mRequestIntent = new Intent(this, HTTPRequestService.class);
		Bundle b = new Bundle();
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("loginCode", loginCode);
		} catch(JSONException e) {	}

		UID = System.currentTimeMillis();
		b.putLong("com.telmevio.UID", UID);
		b.putInt("com.telmevio.RETRY", 1);
		b.putString("com.telmevio.URL", "https://backend.example/mobile_client_login");
		b.putString("com.telmevio.REQUEST_DATA", jsonData.toString());
		mRequestIntent.putExtras(b);
		startService(mRequestIntent);
	}

	/**
	 * Works like the login-code variant and uses the same URL, but the JSON body carries username
	 * and password fields.
	 */
	private void loginRequest(String username, String password) {
		Intent mRequestIntent = new Intent(this, HTTPRequestService.class);
		Bundle b = new Bundle();
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("username", username);
			jsonData.put("password", password);
		} catch(JSONException e) {	}

		UID = System.currentTimeMillis();
		b.putLong("com.telmevio.UID", UID);
		b.putInt("com.telmevio.RETRY", 1);
		b.putString("com.telmevio.URL", "https://backend.example/mobile_client_login");
		b.putString("com.telmevio.REQUEST_DATA", jsonData.toString());
		mRequestIntent.putExtras(b);
		startService(mRequestIntent);
	}

	/**
	 * Broadcasts on the request channel, not the response channel, carrying the current UID and a
	 * stop flag. A reply flagged RESPONSE_CANCELED is then reported by handleResponse.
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
		// The dialog is dismissed and the buttons re-enabled before any branch runs, so every
		// outcome, failure included, leaves the form usable again.
		progBar.dismiss();
		enableForm(true);
		if(b.getBoolean("com.telmevio.RESPONSE_CANCELED")) { //request was canceled, probably with the cancel button on dialog
			Toast.makeText(this, (getString(R.string.login_canceled)), Toast.LENGTH_SHORT).show();
			return;
		} else if(b.containsKey("com.telmevio.ERROR_CODE") || b.containsKey("com.telmevio.ERROR_MESSAGE")) {
			// getInt yields 0 when only a message is present, so that case falls to the default
			// branch and shows the service's message.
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
		if(response.isSuccess()) { //logged in, save the credentials and move on to naming the device
			JSONObject jsonData;
			try {
				String data;
				try {
					// A decryption failure is logged and treated as no data. The empty object
					// built below then makes the required userid lookup throw JSONException, which
					// ends in the parse-failure toast.
					data = Util.decrypt(response.getData(),null);
				} catch(EncryptionException e) {
					Log(4, "Unable to decrypt data", e);
					data = null;
				}
				if(data == null) {
					jsonData = new JSONObject();
				} else {
					jsonData = new JSONObject(data);
				}
				SharedPreferences settings = GF.getSavePref(this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("loggedIn", true);
				editor.putBoolean("deviceLinked", false);
				// getLong and getString throw when a field is missing, and that exception skips
				// commit, so no partial login state is stored.
				editor.putLong("userid", jsonData.getLong("userid"));
				editor.putString("auth", jsonData.getString("auth"));
				// commit writes synchronously, so the saved flags and credentials are in place
				// before NameDevice is started below.
				editor.commit();
			} catch (JSONException e) {
				Log(4, "Can't parse JSON", e);
				Toast.makeText(this, "Failed to parse data from server.", Toast.LENGTH_SHORT).show();
				return;
			}
			startActivity(new Intent(this, NameDevice.class));
			finish();
			return;	
		} else {
			int errorCode = response.getErrorCode();
			switch(errorCode) {
			case 122: //invalid auth
				message = getString(R.string.auth_invalid);
				break;
			case 211:
			case 222: //invalid login
				message = getString(R.string.login_invalid);
				break;
			case 200: //login code not found
				message = getString(R.string.login_code_not_found);
				break;
			case 500: //login code matched too many results
				message = getString(R.string.login_code_too_many_results);
				break;
			case 251: //device limit reached
				message = getString(R.string.device_limit);
				break;
			default:
				// Any code not listed above shows the message carried in the server response; if
				// that message is empty, the check below suppresses the toast.
				message = response.getErrorMessage();
				break;
			}
			if(!message.isEmpty()) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			return;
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
	 * Disables or enable the button on the form to prevent the user from clicking it while 
	 * a background operation is taking place
	 * @param enabled state to set buttons, true = enabled, false = disabled
	 */
	private void enableForm(boolean enabled) {
		loginCodeSubmitButton.setEnabled(enabled);
		loginSubmitButton.setEnabled(enabled);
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
	 * The debug preference is read once, on the first log call, and cached in loggingEnabled, so
	 * later changes to the setting are not seen by this instance.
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
