/*
 * True when the string is neither null nor of length zero.
 */
package com.tellenix.util;

import android.text.TextUtils;

public class StringUtil {

	public static boolean isNotEmpty(String str) {
		return !TextUtils.isEmpty(str);
	}
}
