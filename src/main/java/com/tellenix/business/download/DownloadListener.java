/*
 * Adapter given to a VideoDownloader. Every status change and progress tick from the download
 * thread is written straight into the one VideoDownloadInfo this listener was built with.
 */
package com.tellenix.business.download;

import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.video.model.VideoDownloadInfo;

/**
 * 把VideoDownloader的状态、文件大小、已下载字节和速度写入它的下载记录
 */
public class DownloadListener {

	private final VideoDownloadInfo item;

	public DownloadListener(VideoDownloadInfo item) {
		this.item = item;
	}

	public void onStatusChanged(DownloadStatus status) {
		item.setDownloadStatus(status);
	}

	public void onProgress(long fileSize, long currentFileSize, long speed) {
		item.setProgress(fileSize, currentFileSize, speed);
	}
}
