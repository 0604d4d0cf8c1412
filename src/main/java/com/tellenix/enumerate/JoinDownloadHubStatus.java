/*
 * Result of adding a video to the download queue; each constant carries the prompt text shown to
 * the user.
 */
package com.tellenix.enumerate;

/**
 * 加入下载队列的结果，getStr()为提示文字
 */
public enum JoinDownloadHubStatus {

	Success("已加入下载队列"),
	Failed("加入下载失败"),
	HasDownloaded("该视频已下载"),
	NotEnoughMemory("存储空间不足");

	private final String str;

	JoinDownloadHubStatus(String str) {
		this.str = str;
	}

	public String getStr() {
		return str;
	}
}
