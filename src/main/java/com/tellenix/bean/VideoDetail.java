/*
 * Holds the course tree that Gson builds from the server's course.json in
 * DownloadActivity.loadCourse: a category holds chapters, and each chapter holds videos. The
 * fields have only getters because Gson fills them by reflection. A JSON key that is missing
 * leaves its field null or zero.
 */
package com.tellenix.bean;

import java.util.List;

/**
 * 课程，视频服务器的course.json：分类 -> 章节 -> 视频
 */
public class VideoDetail {

	private VideoCategory videoCategory;

	public VideoCategory getVideoCategory() {
		return videoCategory;
	}

	public static class VideoCategory {

		private List<ChaptersBean> chapters;

		public List<ChaptersBean> getChapters() {
			return chapters;
		}

		public static class ChaptersBean {

			private String title;
			private List<VideoItemBean> videos;

			public String getTitle() {
				return title;
			}

			public List<VideoItemBean> getVideos() {
				return videos;
			}

			public static class VideoItemBean {

				/**
				 * Key shared by the download manager, DownloadedVideoStore and the VideoDownloader
				 * URL.
				 */
				private String polyvId;
				private String title;
				/** 1可以下载，0和2为试听 */
				private int role;
				/** 毫秒 */
				private long duration;

				public String getPolyvId() {
					return polyvId;
				}

				public String getTitle() {
					return title;
				}

				public int getRole() {
					return role;
				}

				public long getDuration() {
					return duration;
				}
			}
		}
	}
}
