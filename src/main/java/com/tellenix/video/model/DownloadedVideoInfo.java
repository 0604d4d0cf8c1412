/*
 * Pairs one download record with the player's record for the same video so the downloaded list can
 * show both; neither reference changes after construction.
 */
package com.tellenix.video.model;

/**
 * 已下载的视频：下载记录和播放记录（没有播放过时为null）
 */
public class DownloadedVideoInfo {

	private final VideoDownloadInfo downloadInfo;
	private final VideoPlayInfoBean videoPlayInfoBean;

	public DownloadedVideoInfo(VideoDownloadInfo downloadInfo, VideoPlayInfoBean videoPlayInfoBean) {
		this.downloadInfo = downloadInfo;
		this.videoPlayInfoBean = videoPlayInfoBean;
	}

	public VideoDownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	public VideoPlayInfoBean getVideoPlayInfoBean() {
		return videoPlayInfoBean;
	}
}
