/*
 * Keeps finished downloads in memory, keyed by video id in insertion order, and loads them once
 * from the DAO when getInstance first runs. add ignores ids already present, and delete drops the
 * entry from the map, the database and the video directory together. Every method locks the
 * instance, and getAll hands out a copy so callers can iterate while entries change.
 */
package com.tellenix.video.util;

import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.global.EverStarApplication;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.model.DownloadedVideoInfo;
import com.tellenix.video.model.VideoDownloadInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 已下载的视频：启动时取数据库中已完成的记录，之后由下载队列交来新完成的
 */
public class DownloadedVideoStore {

	private static DownloadedVideoStore instance;
	private final Map<String, DownloadedVideoInfo> videos = new LinkedHashMap<String, DownloadedVideoInfo>();

	private DownloadedVideoStore() {
		for (VideoDownloadInfo info : dao().queryAll()) {
			if (info.getDownloadStatus() == DownloadStatus.Finished) {
				// Loaded entries carry no play record, like those added later.
				add(info);
			}
		}
	}

	public static synchronized DownloadedVideoStore getInstance() {
		if (instance == null) {
			instance = new DownloadedVideoStore();
		}
		return instance;
	}

	private static VideoDownloadDao dao() {
		return VideoDownloadDao.getInstance(EverStarApplication.getContext());
	}

	public synchronized void add(VideoDownloadInfo info) {
		if (!videos.containsKey(info.getVideoId())) {
			videos.put(info.getVideoId(), new DownloadedVideoInfo(info, null));
		}
	}

	public synchronized List<DownloadedVideoInfo> getAll() {
		return new ArrayList<DownloadedVideoInfo>(videos.values());
	}

	public synchronized DownloadedVideoInfo find(String videoId) {
		return videos.get(videoId);
	}

	/** 删除文件、记录和列表中的条目 */
	public synchronized void delete(DownloadedVideoInfo video) {
		VideoDownloadInfo info = video.getDownloadInfo();
		videos.remove(info.getVideoId());
		dao().delete(info.getVideoId());
		// The file is found by title, as VideoFileUtils names it; the result of its delete is
		// ignored.
		VideoFileUtils.delete(info.getTitle());
	}
}
