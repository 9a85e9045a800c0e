/*
 * Sends a log line, prefixed with the caller's class name, to the Android log level that msgLevel
 * picks, all under one tag; callers pass in the enable_debug setting they read themselves.
 */
package com.telmevio.greygalaxy;

import android.content.Context;

/**
 * Writes a screen's log lines to android.util.Log, only when the debug setting is enabled.
 */
public final class Debug {
	
	private final static String tag = "greygalaxy";
	
	/**
	 * @param msgLevel 0 verbose, 1 debug, 2 info, 3 warning, 4 error
	 */
	public static void Log(Context context, int msgLevel, String className, String message, Exception e, boolean loggingEnabled) {
		if(!loggingEnabled) return;
		String line = className + ": " + message;
		switch(msgLevel) {
			case 0:
				android.util.Log.v(tag, line, e);
				break;
			case 1:
				android.util.Log.d(tag, line, e);
				break;
			case 2:
				android.util.Log.i(tag, line, e);
				break;
			case 3:
				android.util.Log.w(tag, line, e);
				break;
			// Any level above 3, or an unknown one, logs as an error.
			default:
				android.util.Log.e(tag, line, e);
				break;
		}
	}
}
