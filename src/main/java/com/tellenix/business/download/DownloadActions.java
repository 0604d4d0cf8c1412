/*
 * Holds two sets of download commands, one for a single task and one for the whole list. Each
 * command pairs a numeric code with a text label, and the getters return both unchanged.
 */
package com.tellenix.business.download;

import java.io.Serializable;

public class DownloadActions implements Serializable {

	/**
	 * 普通下载操作
	 */
	public static enum DownloadAction implements Serializable {

		/**
		 * Codes are fixed numbers, not positions: Delete has ordinal 3 but code 5, so compare
		 * getCode() values and never ordinal().
		 */
		Download(0, "Add2Queue"),
		Pause(1, "Pause"),
		Resume(2, "Resume"),

		Delete(5, "Delete"),
		ErrorRetry(6, "ErrorRetry");

		private int code;
		private String label;

		private DownloadAction(int code, String label) {
			this.code = code;
			this.label = label;
		}

		public int getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * 批量下载操作
	 */
	public static enum BatchAction implements Serializable{

		StartAll(0, "StartAll"),
		PauseAll(1, "PauseAll"),
		CancelAll(3, "CancleAll");

		private int code;
		private String label;

		private BatchAction(int code, String label) {
			this.code = code;
			this.label = label;
		}

		public int getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}

	}

}
