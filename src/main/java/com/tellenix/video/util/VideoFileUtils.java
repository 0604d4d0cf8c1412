/*
 * Turns a title into <title>.mp4 inside the video directory, e.g. "title v1" becomes "title
 * v1.mp4", then checks or deletes that path.
 */
package com.tellenix.video.util;

import java.io.File;

/**
 * 视频文件以标题命名，VideoDownloader写的就是这个文件
 */
public class VideoFileUtils {

	public static File getFile(String title) {
		return new File(VideoDirUtils.getVideoDir(), title + ".mp4");
	}

	public static boolean exists(String title) {
		return getFile(title).exists();
	}

	public static boolean delete(String title) {
		return getFile(title).delete();
	}
}
