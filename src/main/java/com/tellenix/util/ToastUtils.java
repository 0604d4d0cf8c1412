/*
 * Shows toasts through the application context, so no Activity is needed, but
 * EverStarApplication.onCreate must already have run. Toasts are short unless longDuration is set.
 */
package com.tellenix.util;

import android.widget.Toast;

import com.tellenix.global.EverStarApplication;

/**
 * 应用唯一的提示工具（ToastUtil的调用者也用它）
 */
public class ToastUtils {

	public static void show(String text) {
		show(text, false);
	}

	public static void show(String text, boolean longDuration) {
		Toast.makeText(EverStarApplication.getContext(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
