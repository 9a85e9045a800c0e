/*
 * Turns epoch milliseconds into display text, either as a locale date and time or as a coarse
 * "ago" phrase.
 */
package com.telmevio.api;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats times for display.
 */
public final class Utility {
	
	/**
	 * @param time milliseconds since the epoch
	 * @param style a java.text.DateFormat style, 0 = FULL
	 * @return the readable date and time
	 */
	public static String getTimeStamp(long time, int style) {
		return DateFormat.getDateTimeInstance(style, style).format(new Date(time));
	}
	
	/**
	 * @param time milliseconds since the epoch, negative for none
	 * @param now the time to compare with, 0 for the current time
	 * @return e.g. "5 minutes ago", null when time is negative
	 */
	public static String getRelativeTime(long time, long now) {
		if(time < 0) return null;
		if(now == 0) now = System.currentTimeMillis();
		// Integer division truncates: a gap of 150000 ms gives 2 minutes, and a time after now
		// gives a negative count that reads as just now.
		long minutes = (now - time) / 60000;
		if(minutes < 1) return "just now";
		if(minutes < 60) return ago(minutes, "minute");
		if(minutes < 60 * 24) return ago(minutes / 60, "hour");
		// 1500 minutes gives 1500 / 1440 = 1, so "1 day ago".
		return ago(minutes / (60 * 24), "day");
	}
	
	private static String ago(long count, String unit) {
		return count + " " + unit + (count == 1 ? "" : "s") + " ago";
	}
}
