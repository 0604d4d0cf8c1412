/*
 * Download states, each with a numeric code, a status icon and a label string. VideoDownloader
 * keeps only the code, and VideoDownloadDao stores it in the state column. convertFromStatusCode
 * turns a stored code back into a constant when rows are read.
 */
package com.tellenix.enumerate;

import com.tellenix.baoxiandaili.R;

/**
 * 下载状态。状态码与VideoListFgtChildrenViewHolder.updateProgressArc和
 * VideoDownloadManager.STATE_DOWNLOADING读到的一致
 */
public enum DownloadStatus {

	Waiting(100, R.drawable.ic_download, R.string.status_waiting),
	Downloading(200, R.drawable.ic_pause, R.string.status_downloading),
	Paused(300, R.drawable.ic_resume, R.string.status_paused),
	Finished(400, R.drawable.ic_download_finish, R.string.status_finished),
	Error(4, R.drawable.ic_redownload, R.string.status_error),
	Canceled(500, R.drawable.ic_download, R.string.status_canceled);

	/**
	 * Codes must stay distinct, because convertFromStatusCode returns the first constant that
	 * matches.
	 */
	private final int stateCode;
	private final int drawbleRes;
	private final int strRes;

	DownloadStatus(int stateCode, int drawbleRes, int strRes) {
		this.stateCode = stateCode;
		this.drawbleRes = drawbleRes;
		this.strRes = strRes;
	}

	public int getStateCode() {
		return stateCode;
	}

	/** 正在下载条目上的状态图标 */
	public int getDrawbleRes() {
		return drawbleRes;
	}

	public int getStrRes() {
		return strRes;
	}

	/** 未知的状态码返回null */
	public static DownloadStatus convertFromStatusCode(int code) {
		// Linear scan over the constants. For example, 300 returns Paused, and a code stored in a
		// row that matches nothing gives that record a null status.
		for (DownloadStatus status : values()) {
			if (status.stateCode == code) {
				return status;
			}
		}
		return null;
	}
}
