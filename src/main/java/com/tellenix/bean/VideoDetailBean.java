/*
 * Holds VideoBean, the Serializable value that DownloadService receives as an Intent extra. Its
 * two factories build it from a stored download record or from a course video. Either way it
 * carries the same id, title and duration that VideoDownloader and the manager read.
 */
package com.tellenix.bean;

import com.tellenix.video.model.VideoDownloadInfo;

import java.io.Serializable;

public class VideoDetailBean {

	/**
	 * 要下载的视频，随DownloadService的Intent传递
	 */
	public static class VideoBean implements Serializable {

		/**
		 * Final fields, so a bean never changes after it is built.
		 */
		private final String polyvId;
		private final String title;
		private final long duration;

		public VideoBean(String polyvId, String title, long duration) {
			this.polyvId = polyvId;
			this.title = title;
			this.duration = duration;
		}

		public static VideoBean create(VideoDownloadInfo info) {
			return new VideoBean(info.getVideoId(), info.getTitle(), info.getDuration());
		}

		public static VideoBean create(VideoDetail.VideoCategory.ChaptersBean.VideoItemBean item) {
			return new VideoBean(item.getPolyvId(), item.getTitle(), item.getDuration());
		}

		public String getPolyvId() {
			return polyvId;
		}

		public String getTitle() {
			return title;
		}

		public long getDuration() {
			return duration;
		}
	}
}
