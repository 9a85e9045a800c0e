/*
 * Shows one stored message that arrives in intent extras, can send an automatic confirmation when
 * it is shown, and lets the user dismiss, delete or reply to it. A reply goes out as a JSON
 * request to HTTPRequestService. The result comes back as a local broadcast, which
 * mResponseReceiver matches against the UID stamped on the request before passing it to
 * handleResponse. The receiver is registered in onCreate and removed in onDestroy, so a response
 * that arrives while the activity is stopped but not destroyed is still handled. A successful
 * reply deletes the message through MessageListActivity and closes the screen, and onStop cancels
 * the message notification once the stored list is empty.
 */
package com.telmevio.greygalaxy.features;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmevio.api.HttpResponse;
import com.telmevio.api.Utility;
import com.telmevio.greygalaxy.Consts;
import com.telmevio.greygalaxy.Debug;
import com.telmevio.greygalaxy.GF;
import com.telmevio.greygalaxy.HTTPRequestService;
import com.telmevio.greygalaxy.R;
import com.telmevio.greygalaxy.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity {
	private final static String className = "MessageActivity";
	private boolean logChecked = false;
	private boolean loggingEnabled = false;
	
	/**
	 * These are the extra keys that MessageListActivity fills when it launches this screen.
	 * BUNDLE_ID carries the entry's stored time value, which deleteMessage also uses as the
	 * entry's id.
	 */
	public final static String BUNDLE_ID = "com.telmevio.ID";
	public final static String BUNDLE_MESSAGE = "com.telmevio.MESSAGE";
	public final static String BUNDLE_CONFIRM = "com.telmevio.CONFIRM";
	public final static String BUNDLE_REPLY = "com.telmevio.REPLY";
	
	// UI
	private TextView timeTextView, messageTextView;
	private Button deleteButton, submitButton;
	private EditText replyEditText;
	
	// Data
	private Bundle bundle;
	private long msgId;
	private String message;
	private boolean confirm = false, reply = false, confirmSent = false;
	
	/**
	 * Holds the id of the request that sendUserResponse sent last, and is 0 until a reply is sent.
	 * The receiver ignores any response whose UID differs from it.
	 */
	private long UID = 0;
	   
    // Handle response broadcasts from HTTPRequestService
    private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	try{
            		Bundle bn = intent.getExtras();
            		
            		// make sure the response is the one I'm expecting
            		long uid = bn.getLong("com.telmevio.UID");
            		// Several screens can receive the same response action, so only the broadcast
            		// stamped with this activity's latest request is handled.
            		if(UID != uid) return;
            		
            		handleResponse(bn);
            	}
            	catch(Exception e){
            		// A broadcast without extras makes bn.getLong throw, and the exception ends up
            		// here and is logged at level 4.
            		Log(4, "Unable to parse broadcast", e);
            		
            	}
            }
        };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");
		this.setContentView(R.layout.feature_message);
		
		// Without an intent the fields keep their defaults, msgId 0 and message null, and setupUI
		// skips both.
		if(getIntent() != null){
			bundle = getIntent().getExtras();
			// no bundle = nothing to show
			if(bundle == null){
				finish();
				return;
			}
			
			// Missing keys read as 0, null and false. A bundle with none of them therefore shows
			// an empty message with the plain OK button.
			msgId = bundle.getLong(BUNDLE_ID);
			message = bundle.getString(BUNDLE_MESSAGE);
			confirm = bundle.getBoolean(BUNDLE_CONFIRM);
			reply = bundle.getBoolean(BUNDLE_REPLY);
		}
		
		// The receiver is registered before any reply can be sent, so no response can arrive
		// unheard.
		startReceiver();
		
		setupUI();
	}
	
    @Override
    public void onStart(){
        super.onStart();
        Log("onStart");
        
        // onStart runs each time the activity becomes visible, so confirmSent keeps the
        // confirmation to one send per opened message.
        if(confirm && !confirmSent){
        	// The format string takes the message text, and the result goes out through
        	// GF.sendMessage with the tag "app".
        	String m = String.format(getString(R.string.message_confirm_message), message);
        	GF.sendMessage(this, m, "app");
        	confirmSent = true;
        }
        
    }
    @Override
    public void onStop(){
        super.onStop();
        Log("onStop");
        
        // The stored list is read again here. If it is empty, for example after the last entry was
        // replied to or deleted, the shared notification is cancelled.
        JSONArray messages = MessageListActivity.loadMessages(this);
        if(messages == null || messages.length() == 0)
        	MessageListActivity.removeMessageNotification(this);
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	Log("onDestroy");
    	stopReceiver();
    }

	private void setupUI(){
		timeTextView = findViewById(R.id.message_time);
		messageTextView = findViewById(R.id.message_content);
		deleteButton = findViewById(R.id.message_delete_button);
		submitButton = findViewById(R.id.message_submit_button);
		replyEditText = findViewById(R.id.message_reply_edittext);
		
		// msgId is the entry's stored time. A value of 0 means the key was missing, and the time
		// view is then left as laid out.
		if(msgId > 0) timeTextView.setText(Utility.getTimeStamp(msgId, 0));
		if(message != null) messageTextView.setText(message);
		if(reply){
			findViewById(R.id.message_reply_title).setVisibility(View.VISIBLE);
			replyEditText.setVisibility(View.VISIBLE);
			
			submitButton.setText(getString(R.string.message_reply_button));
		}
		else{
			submitButton.setText(getString(R.string.ok));
		}
		
		deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// In reply mode, deleting still answers the sender by sending a fixed text as the
				// reply. The entry is removed from storage only when handleResponse sees success.
				// Outside reply mode the entry is deleted locally at once.
				if(reply){
					sendUserResponse("{Message was deleted.}");
				}
				else{
					MessageListActivity.deleteMessage(MessageActivity.this, msgId);
					finish();
				}
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(reply){
					String s = replyEditText.getText().toString();
					// An empty field gives "" here, so the equals check is what blocks blank
					// replies.
					if(s == null || s.equals("")){
						Toast.makeText(MessageActivity.this, getString(R.string.message_reply_error_blank), Toast.LENGTH_SHORT).show();
						return;
					}
					
					sendUserResponse(s);
				}
				else if(confirm){
					finish();
					
				}
				else{
					finish();
				}
			}
		});
    	
	}
	
	/**
	 * Starts the request and returns at once. The outcome arrives later through mResponseReceiver
	 * and handleResponse.
	 */
	private void sendUserResponse(String resp){
		Intent mRequestIntent = new Intent(this, HTTPRequestService.class);
		Bundle bn = new Bundle();
		
		// Build the JSON request
		JSONObject dataJson = new JSONObject();
		try{
			SharedPreferences prefs = GF.getSavePref(this);
			
			// Credentials come from the saved preferences. A missing user id is sent as "0", and a
			// null auth value makes JSONObject.put leave the key out.
			dataJson.put("userid", String.valueOf(prefs.getLong("userid", 0)));
			dataJson.put("auth", prefs.getString("auth", null));
			dataJson.put("device_id", Util.getDeviceId(this));
		}
		catch(JSONException e){}
		
		try{
			// The status text joins the original message and the user's reply through a format
			// string, and GF.formatStatus then processes it.
			dataJson.put("status", GF.formatStatus(String.format(getString(R.string.message_reply_message), message, resp)).toString());
		}
		catch(JSONException e){ Log(4, "Unable to create json reply", e); }
		
		// Required data
		UID = System.currentTimeMillis();
		bn.putLong("com.telmevio.UID", UID);
		bn.putInt("com.telmevio.RETRY", 1);
		bn.putString("com.telmevio.URL", "https://app-server.example/mobile_client_update");
		bn.putString("com.telmevio.REQUEST_DATA", dataJson.toString());
		
		mRequestIntent.putExtras(bn);
		
		startService(mRequestIntent);
	}

	private void handleResponse(Bundle bn){
		Log("handleResponse()");
		
		// check for canceled
		if(bn.getBoolean("com.telmevio.RESPONSE_CANCELED")){
			Toast.makeText(this, getString(R.string.message_reply_send_cancel), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// check for error response
		if(bn.containsKey("com.telmevio.ERROR_CODE") || bn.containsKey("com.telmevio.ERROR_MESSAGE")){
			int errorCode = bn.getInt("com.telmevio.ERROR_CODE");
			String errorMessage;
			
			switch(errorCode){
				case 105:
					errorMessage = getString(R.string.http_no_data);
					break;
				case 106:
					errorMessage = bn.getString("com.telmevio.ERROR_MESSAGE");
					break;
				default:
					errorMessage = bn.getString("com.telmevio.ERROR_MESSAGE");
			}
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		
		String resp = bn.getString("com.telmevio.SERVER_RESPONSE");
		
		// HttpResponse parses the raw server reply and decides between success and an error code.
		HttpResponse response = new HttpResponse(resp);
		
		if(response.isSuccess()){
			
			Toast.makeText(this, getString(R.string.message_reply_send_success), Toast.LENGTH_SHORT).show();
			// The entry is deleted only after the server accepts the reply, so a failed send
			// leaves it in the list for another attempt.
			MessageListActivity.deleteMessage(this, msgId);
			
			finish();
		}
		else{
			String message;
			// Codes 122 and 241 show the invalid-auth text, and codes 211 and 320 show the
			// send-failure text. Any other code shows the server's own error message. An empty
			// text shows no toast.
			switch(response.getErrorCode()){
				case 122:
					message = getString(R.string.auth_invalid);
					break;
				case 211:
					message = getString(R.string.message_send_fail);
					break;
				case 241:
					message = getString(R.string.auth_invalid);
					break;
				case 320:
					message = getString(R.string.message_send_fail);
					break;
				default:
					message = response.getErrorMessage();
			}
			if(!message.isEmpty())
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	private void startReceiver(){
    	try{
	        LocalBroadcastManager.getInstance(this).registerReceiver((mResponseReceiver),
	                new IntentFilter("com.telmevio.httpRequest.RESPONSE_BROADCAST")
	        );
    	}
    	catch(Exception e){
    		// If registration fails, the error is only logged, and responses to replies will then
    		// never reach handleResponse.
    		Log(4, "Unable to reg broadcast", e);
    	}
		
	}
	private void stopReceiver(){
		try{
	    	// This pairs with startReceiver in onCreate. An exception here, such as from a
	    	// receiver that was never registered, is logged at level 3.
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
    	}
    	catch(Exception e){
    		Log(3, "Unable to un-reg broadcast", e);
    	}
	}

	
	
    private void Log(String s){
    	Log(1, s);
    }
	private void Log(int level, String s){
		Log(level, s, null);
	}
	/**
	 * Reads the enable_debug preference on the first call and caches it for the life of the
	 * instance. Every message still goes to Debug.Log along with that flag.
	 */
	private void Log(int level, String s, Exception e){
		if(!logChecked){
			loggingEnabled = GF.getSavePref(this).getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, level, className, s, e, loggingEnabled);
	}
}
