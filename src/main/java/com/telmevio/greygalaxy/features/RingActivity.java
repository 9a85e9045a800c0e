/*
 * Shows an alert screen that keeps the display on until the user presses the ring button or
 * another component broadcasts a kill signal. Pressing the button sends RingService an intent with
 * OPTIONS set to 2 and then finishes the activity. A local receiver for BROADCAST_EVENT_NAME is
 * registered in onCreate and removed in onDestroy, so the kill signal is honoured even while the
 * activity is stopped.
 */
package com.telmevio.greygalaxy.features;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;

import com.telmevio.greygalaxy.Consts;
import com.telmevio.greygalaxy.Debug;
import com.telmevio.greygalaxy.GF;
import com.telmevio.greygalaxy.R;

public class RingActivity extends Activity {
	private final static String className = "RingActivity";
	private boolean logChecked = false;
	private boolean loggingEnabled = false;

	/**
	 * BROADCAST_KILL_ACTIVITY is read as a boolean extra inside BROADCAST_EVENT_NAME broadcasts,
	 * not used as an action.
	 */
	public final static String BROADCAST_KILL_ACTIVITY = "com.telmevio.KILL_ACTIVITY";
	public final static String BROADCAST_EVENT_NAME = "com.telmevio.RING_BROADCAST";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("--onCreate--");
		this.setContentView(R.layout.feature_ring);
		
		Log("lock orientation in portrait");
		// FLAG_KEEP_SCREEN_ON holds the display on only while this window is visible, and the
		// system drops it when the window goes away.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setupUI();

		
		
		try{
	        LocalBroadcastManager.getInstance(this).registerReceiver((mReceiver),
	                new IntentFilter(BROADCAST_EVENT_NAME)
	        );
    	}
    	catch(Exception e){
    		Log(4, "Unable to reg broadcast", e);
    	}
	}
	
    @Override
    public void onStart(){
        super.onStart();
        Log("--onStart--");
    
        
    }
    @Override
    public void onStop(){
        super.onStop();
        Log("--onStop--");

    }
    
    @Override
    @SuppressLint("Wakelock")
    public void onDestroy(){
        super.onDestroy();
        Log("--onDestroy--");
        
    	try{
        	// This pairs with the registration in onCreate. A failure here is logged at level 4
        	// rather than thrown.
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    	}
    	catch(Exception e){
    		Log(4, "Unable to un-reg broadcast", e);
    	}
    }

	private void setupUI(){
		View ringButton = findViewById(R.id.feature_ring_button);
		
		ringButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopRinging();
				finish();
			}
		});
	}
	
    /**
     * RingService decides what the OPTIONS value means. This activity only delivers it through
     * startService.
     */
    private void stopRinging(){
        Intent ringService = new Intent(this, RingService.class);
        Bundle bn = new Bundle();
        bn.putInt("OPTIONS", 2);
        ringService.putExtras(bn);
        
 		startService(ringService);
    }
	
    // Finish the activity when a kill signal is broadcast
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	// Check for null intent
            	if(intent == null) return;
            	Bundle bn = intent.getExtras();
            	if(bn == null) return;
            	
            	// Check for kill signal
            	if(bn.getBoolean(BROADCAST_KILL_ACTIVITY, false)){
           			finish();
           		}
            }
        };

	
    private void Log(String s){
    	Log(1, s);
    }
	private void Log(int level, String s){
		Log(level, s, null);
	}
	/**
	 * Reads the enable_debug preference once per instance and caches it in loggingEnabled for
	 * later calls.
	 */
	private void Log(int level, String s, Exception e){
		if(!logChecked){
			loggingEnabled = GF.getSavePref(this).getBoolean("enable_debug", Consts.debugLoggingEnabledDef);
			logChecked = true;
		}
		Debug.Log(this, level, className, s, e, loggingEnabled);
	}
}
