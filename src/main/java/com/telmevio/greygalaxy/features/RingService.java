/*
 * Started with an OPTIONS extra, it either plays the default ringtone and shows RingActivity, or
 * stops the sound and tells that screen by local broadcast to close. The one Ringtone field is
 * shared by the start, stop and destroy paths, and onDestroy stops it too, so the sound ends
 * however the service goes away.
 */
package com.telmevio.greygalaxy.features;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.telmevio.greygalaxy.Consts;
import com.telmevio.greygalaxy.Debug;
import com.telmevio.greygalaxy.GF;

/**
 * Rings the device. OPTIONS 1 starts the default ringtone, looping, and opens RingActivity.
 * OPTIONS 2 stops the ringing, closes a ring screen still open and stops the service.
 */
public class RingService extends Service {
	private final static String className = "RingService";
	private boolean logChecked = false;
	private boolean loggingEnabled = false;
	
	private Ringtone ringtone;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bn = intent == null ? null : intent.getExtras();
		// No intent or extras reads as option 0, which matches neither branch and does nothing.
		int option = bn == null ? 0 : bn.getInt("OPTIONS");
		Log("onStartCommand OPTIONS " + option);
		
		if(option == 1){
			// A repeated OPTIONS 1 while the tone plays keeps that tone but opens the ring screen
			// again.
			startRinging();
			Intent ringActivity = new Intent(this, RingActivity.class);
			// Starting an activity from a service needs a new task.
			ringActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(ringActivity);
		}
		else if(option == 2){
			stopRinging();
			
			// close the ring screen if it is still open
			Intent killIntent = new Intent(RingActivity.BROADCAST_EVENT_NAME);
			killIntent.putExtra(RingActivity.BROADCAST_KILL_ACTIVITY, true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(killIntent);
			// stopSelf leads to onDestroy, whose second stopRinging finds the field null and does
			// nothing.
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log("onDestroy");
		stopRinging();
	}
	
	private void startRinging(){
		if(ringtone != null && ringtone.isPlaying()) return;
		ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		// With no ringtone nothing plays, and the field stays null.
		if(ringtone == null){
			Log(4, "No ringtone to play");
			return;
		}
		// Looping is only settable from API 28
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
		ringtone.play();
	}
	
	private void stopRinging(){
		if(ringtone != null) ringtone.stop();
		ringtone = null;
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
}
