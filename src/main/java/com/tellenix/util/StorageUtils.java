/*
 * Reads the size of external storage through StatFs as block count times block size; for example,
 * 1000 available blocks of 4096 bytes give 4,096,000 bytes. The long getters keep large volumes
 * from overflowing.
 */
package com.tellenix.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * 外部存储的字节数
 */
public class StorageUtils {

	public static long getTotalExternalMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getAvailableExternalMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
