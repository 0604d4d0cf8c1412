/*
 * Thin wrappers over android.util.Log.
 */
package com.tellenix.util;

import android.util.Log;

/**
 * 应用唯一的日志工具（LogUtil的调用者也用它）
 */
public class LogUtils {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, Throwable e) {
		// String.valueOf logs the text "null" when the exception has no message.
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}

	/**
	 * Uses the class's simple name as the log tag.
	 */
	public static void d(Class<?> cls, String msg) {
		debug(cls.getSimpleName(), msg);
	}
}
