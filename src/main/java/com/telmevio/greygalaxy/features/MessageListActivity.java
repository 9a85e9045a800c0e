/*
 * Lists the messages kept as JSON in the saved preferences, and provides the static helpers other
 * code uses to add, load and delete them and to post or cancel the single message notification.
 * Storage is one preference string, "messages", holding an object whose "messages" array contains
 * entries with time, message, confirm and reply. The time value also serves as each entry's id.
 * The list is rebuilt in onResume and whenever a local BROADCAST_INCOMING_MESSAGE with
 * BROADCAST_NEW set arrives, and the receiver is live only between onResume and onPause. Tapping
 * an entry opens MessageActivity with that entry's fields as extras.
 */
package com.telmevio.greygalaxy.features;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevio.api.Utility;
import com.telmevio.greygalaxy.Consts;
import com.telmevio.greygalaxy.Debug;
import com.telmevio.greygalaxy.GF;
import com.telmevio.greygalaxy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends Activity {
	private final static String className = "MessageListActivity";
	private boolean logChecked = false;
	private boolean loggingEnabled = false;
	
	/**
	 * One fixed id means each new message notification replaces the previous one, and
	 * removeMessageNotification cancels whichever is showing.
	 */
	public final static int messageNotifyId = 104;
	/**
	 * BROADCAST_NEW is an extra key read inside BROADCAST_INCOMING_MESSAGE broadcasts, not an
	 * action of its own.
	 */
	public final static String BROADCAST_NEW = "com.telmevio.message.BROADCAST_NEW";
	public final static String BROADCAST_INCOMING_MESSAGE = "com.telmevio.message.BROADCAST_INCOMING_MESSAGE";
	
	private ListView messagesListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("onCreate");
		this.setContentView(R.layout.feature_message_list);
		
		setupUI();
	}
	
    @Override
    public void onStart(){
        super.onStart();
        Log("onStart");
        
    }
    @Override
    public void onResume(){
    	super.onResume();
    	Log("onResume");
    	
    	// Because the receiver is registered here and removed in onPause, live refreshes happen
    	// only while the screen is in front. The loadList call here picks up anything saved in the
    	// meantime.
    	startReceiver();
    	
    	loadList();
    }
    @Override
    public void onPause(){
    	super.onPause();
    	Log("onPause");
    	stopReceiver();
    }
    @Override
    public void onStop(){
        super.onStop();
        Log("onStop");

        // Same check as in MessageActivity: once storage holds no entries, the message
        // notification is cancelled when this screen stops.
        JSONArray messages = loadMessages(this);
        if(messages == null || messages.length() == 0)
        	removeMessageNotification(this);
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	Log("onDestroy");
    }

	private void setupUI(){
		messagesListView = findViewById(R.id.message_list_listview);

	}
	
	private void loadList(){
		Log("loadList()");
		JSONObject[] messages = null;
		try{
			JSONArray messagesArray = loadMessages(this);
			// loadMessages does not return null. An empty store therefore becomes a single
			// placeholder row with time -1, which the click handler refuses to open.
			if(messagesArray.length() == 0){
				JSONObject message = new JSONObject();
				message.put("time", -1);
				message.put("message", "No Messages");
				
				messagesArray.put(message);
			}
			
			messages = new JSONObject[messagesArray.length()];
			
			for(int i=0; i<messages.length; i++){
				messages[i] = messagesArray.getJSONObject(i);
			}
		}
		catch(JSONException e){
			Log(3, "Failed to parse messages", e);
			
		}
		// messages is null only when the exception came before the array was allocated. The
		// current adapter then stays in place.
		if(messages == null) return;
		
		// A new adapter is set on every call, so the list shows storage as it was at this moment.
		final mJSONArrayAdapter adapter = new mJSONArrayAdapter(this, messages);
		messagesListView.setAdapter(adapter);

		messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject data = (JSONObject) parent.getItemAtPosition(position);				
				
				// The placeholder row has time -1 and is ignored. A missing time key throws here,
				// the exception is swallowed, and the tap goes ahead.
				try{ if(data.getLong("time") < 0) return; }
				catch(JSONException e){}
				
				Intent intent = new Intent(MessageListActivity.this, MessageActivity.class);
				Bundle bn = new Bundle();
				
				// Each getter throws on a missing key, and the catch stops at the first failure.
				// For example, an entry without "confirm" also loses "reply", and MessageActivity
				// reads both as false.
				try{
					bn.putLong(MessageActivity.BUNDLE_ID, data.getLong("time"));
					bn.putString(MessageActivity.BUNDLE_MESSAGE, data.getString("message"));
					bn.putBoolean(MessageActivity.BUNDLE_CONFIRM, data.getBoolean("confirm"));
					bn.putBoolean(MessageActivity.BUNDLE_REPLY, data.getBoolean("reply"));
				}
				catch(JSONException e){}
				
				intent.putExtras(bn);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Posts or replaces the notification under messageNotifyId, showing qMessage and the badge
	 * count qCount at time qTime. Tapping it launches activityIntent through a TaskStackBuilder.
	 * Auto-cancel is off, so the notification stays until removeMessageNotification cancels it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void createMessageNotification(Context context, String qMessage, int qCount, long qTime, boolean isImportant, Intent activityIntent){
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setDefaults(Notification.DEFAULT_ALL)
		        .setSmallIcon(R.drawable.logo72)
		        .setContentTitle(context.getString(R.string.message_notify_title))
		        .setContentText(qMessage)
		        .setNumber(qCount)
		        .setWhen(qTime)
		        .setAutoCancel(false);
				
		if(isImportant){
			// An important message replaces the default alerts with sound and lights, adds its own
			// vibration pattern and uses a different title. Android reads the pattern as
			// alternating off and on durations in milliseconds. High priority is set only on API
			// 16 and later.
			mBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS)
					.setContentTitle(context.getString(R.string.message_notify_important_title))
					.setVibrate(new long[]{250, 500, 250, 500, 100, 750, 100, 100, 100, 100});
					
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mBuilder.setPriority(Notification.PRIORITY_HIGH);
		}
				
		// The stack builder object will contain an artificial back stack for the
		// started Activity.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(activityIntent);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// updates its extras to the newest activityIntent.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager notificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.notify(messageNotifyId, mBuilder.build());
		
	}
	public static void removeMessageNotification(Context context){
		NotificationManager notificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.cancel(messageNotifyId);
	}
	
	/**
	 * Returns the stored array, or a new empty array when the preference is missing or does not
	 * parse, so callers can call length() without a null check.
	 */
	static public JSONArray loadMessages(Context c){
		String messagesStr = GF.getSavePref(c).getString("messages", "");
		JSONArray messages;
		try{ 
			JSONObject messagesJson = new JSONObject(messagesStr);
			
			messages = messagesJson.getJSONArray("messages"); 
		}
		catch(JSONException e){
			messages = new JSONArray();
		}
		
		return messages;
	}
	/**
	 * Appends one entry and writes the whole object back synchronously with commit. It returns the
	 * new count, for example 3 after adding to two stored entries. With m null nothing is written
	 * and the current count is returned. A store that does not parse is replaced by a fresh object
	 * holding only the new entry. Equal uid values are stored side by side.
	 */
	static public int saveMessage(Context c, long uid, String m, boolean confirm, boolean reply){

		JSONObject messagesJson = new JSONObject();
		JSONArray messages = new JSONArray();
		String messagesStr = GF.getSavePref(c).getString("messages", null);
		if(messagesStr != null){
			try{ 
				messagesJson = new JSONObject(messagesStr); 
				messages = messagesJson.getJSONArray("messages"); 
			}
			catch(JSONException e){
				messagesJson = new JSONObject();
				messages = new JSONArray();
			}
		}
			
		try{
			if(m != null){
				JSONObject message = new JSONObject();
				message.put("time", uid);
				message.put("message", m);
				message.put("confirm", confirm);
				message.put("reply", reply);
				
				messages.put(message);
				
				messagesJson.put("messages", messages);
	
				GF.getSavePref(c).edit().putString("messages", messagesJson.toString()).commit();
			}
			return messages.length();
		}
		catch(JSONException e){}
		
		return 0;
	}
	/**
	 * Rewrites the array without every entry whose time equals uid, so entries sharing a time are
	 * all removed together. An unknown uid writes the store back unchanged. With nothing stored
	 * the method returns without writing.
	 */
	static public void deleteMessage(Context c, long uid){
		Debug.Log(c, 1, className, "deleteMessage("+uid+")", null, false);
		
		String messagesStr = GF.getSavePref(c).getString("messages", null);
		if(messagesStr == null) return;
		

		try{ 
			JSONObject messagesJson = new JSONObject(messagesStr); 
			JSONArray oldMessages = messagesJson.getJSONArray("messages");
			JSONArray newMessages = new JSONArray();
			Debug.Log(c, 1, className, messagesJson.toString(), null, false);
			Debug.Log(c, 1, className, "size"+oldMessages.length(), null, false);
			
			for(int i=0; i<oldMessages.length(); i++){
				// getLong throws for an entry without a time, which aborts the whole delete before
				// anything is written.
				if(oldMessages.getJSONObject(i).getLong("time") != uid){
					newMessages.put(oldMessages.getJSONObject(i));
				}
			}
			
			messagesJson.put("messages", newMessages);
	
			GF.getSavePref(c).edit().putString("messages", messagesJson.toString()).commit();
		}
		catch(JSONException e){
		}
		
	}
	
    // Reload the list when a new message arrives
    private BroadcastReceiver mIncomingMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	if(intent == null) return;
            	Bundle bn = intent.getExtras();
            	if(bn == null) return;
            	
            	// Only a broadcast with BROADCAST_NEW set to true triggers a reload, and a missing
            	// key reads as false.
            	if(bn.getBoolean(MessageListActivity.BROADCAST_NEW))
            		loadList();
            }
        };

	private void startReceiver(){
    	try{
	        LocalBroadcastManager.getInstance(this).registerReceiver((mIncomingMessageReceiver),
	                new IntentFilter(BROADCAST_INCOMING_MESSAGE)
	        );
    	}
    	catch(Exception e){
    		Log(4, "Unable to reg broadcast", e);
    	}
		
	}
	private void stopReceiver(){
		try{
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncomingMessageReceiver);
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
	private void Log(int level, String s, Exception e){
		if(!logChecked){
			loggingEnabled = GF.getSavePref(this).getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, level, className, s, e, loggingEnabled);
	}
	
	/**
	 * Renders each entry as one line in the form "relative time: message". A new row is inflated
	 * on every call rather than reusing convertView. optLong and optString fall back to 0 and
	 * empty text for missing keys instead of throwing.
	 */
	public class mJSONArrayAdapter extends ArrayAdapter<JSONObject> {
		private final Context context;
		private final JSONObject[] values;
	  
		public mJSONArrayAdapter(Context context, JSONObject[] values) {
			super(context, android.R.layout.simple_list_item_1, values);
			this.context = context;
			this.values = values;
		}
	  
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView textView = rowView.findViewById(android.R.id.text1);
			textView.setSingleLine(true);
			
			StringBuilder stringBuilder = new StringBuilder();
			String rel_time = Utility.getRelativeTime(values[position].optLong("time"), 0L);
			if(rel_time != null) stringBuilder.append(rel_time+": ");
			String message = values[position].optString("message");
			if(message != null) stringBuilder.append(message);
			else stringBuilder.append("No message");
			
			textView.setText(stringBuilder.toString());
	
			return rowView;
		}
	}

}
