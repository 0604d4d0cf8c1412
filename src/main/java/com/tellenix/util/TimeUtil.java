/*
 * Formats a millisecond duration for display.
 */
package com.tellenix.util;

import java.util.Locale;

public class TimeUtil {

	/** 毫秒 -> mm:ss，一小时以上为h:mm:ss */
	public static String formatDuration(long millis) {
		// Truncates to whole seconds. For example, 3,725,000 ms gives "1:02:05" and 65,000 ms
		// gives "01:05".
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
