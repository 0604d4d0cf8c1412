/*
 * getExternalFilesDir("videos") returns the app-specific folder; initDirs creates it when missing
 * and ignores whether mkdirs succeeded.
 */
package com.tellenix.video.util;

import com.tellenix.global.EverStarApplication;

import java.io.File;

/**
 * 视频目录：外部存储上本应用的videos目录
 */
public class VideoDirUtils {

	public static File getVideoDir() {
		return EverStarApplication.getContext().getExternalFilesDir("videos");
	}

	public static void initDirs() {
		getVideoDir().mkdirs();
	}
}
