/*
 * Holds the changing state of one video's download: sizes, speed, status, retry count, owner and
 * cover URL. The download side updates it through setProgress, setDownloadStatus and
 * addErrorRetryTimes, each of which raises hasModify. The code that stores records checks
 * isHasModify and clears the flag with setHasNotModify. A missing cover URL can be fetched on a
 * background thread, which then calls the observer set with setOnImageUrlAlreadyObserver, and the
 * display helpers turn the byte counts into a percentage and readable sizes.
 */
package com.tellenix.video.model;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.tellenix.bean.VideoDetailBean;
import com.tellenix.business.download.VideoDownloadManager;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.global.EverStarApplication;
import com.tellenix.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 一个视频的下载记录。每次改动都标记为已修改，下载队列的下一次刷新会把它存入数据库
 */
public class VideoDownloadInfo {

	public static final String TAG = "VideoDownloadInfo";

	private final String videoId;
	private final String title;
	/**
	 * Volatile because the cover thread in downloadImageUrlAgaing writes it while other threads
	 * read it.
	 */
	private volatile String imgUrl;
	private final long duration;
	private long fileSize;
	private long currentFileSize;
	private long downloadSpeed;
	private DownloadStatus downloadStatus;
	private int errorRetryTimes;
	private final long createTimeStamp;
	private long updateTime;
	private final String username;
	/**
	 * Volatile for the same reason: the cover thread sets it, while other threads read and clear
	 * it.
	 */
	private volatile boolean hasModify;
	private OnImageUrlAlreadyObserver imageUrlObserver;

	public interface OnImageUrlAlreadyObserver {
		void onImageUrlReady(VideoDownloadInfo downloadInfo);
	}

	public VideoDownloadInfo(String videoId, String title, String imgUrl, long duration, long fileSize, long currentFileSize,
							 DownloadStatus downloadStatus, int errorRetryTimes, long createTimeStamp, String username) {
		this.videoId = videoId;
		this.title = title;
		this.imgUrl = imgUrl;
		this.duration = duration;
		this.fileSize = fileSize;
		this.currentFileSize = currentFileSize;
		this.downloadStatus = downloadStatus;
		this.errorRetryTimes = errorRetryTimes;
		this.createTimeStamp = createTimeStamp;
		this.username = username;
	}

	/** 记录当前登录的用户和创建时间 */
	public static VideoDownloadInfo create(VideoDetailBean.VideoBean bean) {
		// Starts with no cover URL, zero sizes, no status (so getState reports STATE_NONE) and no
		// retries; the owner comes from the application's signed-in user, which must be set before
		// this call.
		return new VideoDownloadInfo(bean.getPolyvId(), bean.getTitle(), null, bean.getDuration(), 0, 0, null, 0,
				System.currentTimeMillis(), EverStarApplication.userInfo.getUsername());
	}

	/**
	 * 在后台线程向视频服务器要封面地址；拿到后保存并通知观察者，服务器没有回答时地址仍为空
	 */
	public void downloadImageUrlAgaing() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any response other than 200 returns at once, leaving imgUrl and hasModify
					// unchanged and calling no observer.
					HttpURLConnection connection = (HttpURLConnection) new URL(EverStarApplication.serverUrl("/cover/" + videoId)).openConnection();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}
					InputStream in = connection.getInputStream();
					// The \A delimiter makes next() return the whole body as one token; trim drops
					// surrounding whitespace such as a trailing newline.
					imgUrl = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
					in.close();
					hasModify = true;
					// Read once into a local so the null check and the call use the same observer
					// even if it is replaced meanwhile.
					OnImageUrlAlreadyObserver observer = imageUrlObserver;
					if (observer != null) {
						observer.onImageUrlReady(VideoDownloadInfo.this);
					}
				} catch (IOException e) {
					// Connection or read failures are only logged, with the same outcome as a
					// non-200 answer.
					LogUtils.error(TAG, e);
				}
			}
		}).start();
	}

	public void setOnImageUrlAlreadyObserver(OnImageUrlAlreadyObserver observer) {
		imageUrlObserver = observer;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getTitle() {
		return title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public long getDuration() {
		return duration;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getCurrentFileSize() {
		return currentFileSize;
	}

	/** 百分比，0到100 */
	public int getProgress() {
		// Zero or unknown size gives 0; multiplying before dividing keeps precision, e.g. 250 of
		// 1000 bytes gives 250 * 100 / 1000 = 25.
		return fileSize <= 0 ? 0 : (int) (currentFileSize * 100 / fileSize);
	}

	/** 每秒字节数 */
	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setProgress(long fileSize, long currentFileSize, long downloadSpeed) {
		this.fileSize = fileSize;
		this.currentFileSize = currentFileSize;
		this.downloadSpeed = downloadSpeed;
		// Raised even when the three values equal the old ones.
		hasModify = true;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		// Setting the same status again leaves hasModify untouched.
		if (this.downloadStatus != downloadStatus) {
			this.downloadStatus = downloadStatus;
			hasModify = true;
		}
	}

	/** 状态码，没有状态时为STATE_NONE */
	public int getState() {
		return downloadStatus == null ? VideoDownloadManager.STATE_NONE : downloadStatus.getStateCode();
	}

	public int getErrorRetryTimes() {
		return errorRetryTimes;
	}

	public void addErrorRetryTimes() {
		errorRetryTimes++;
		hasModify = true;
	}

	public long getCreateTimeStamp() {
		return createTimeStamp;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getUsername() {
		return username;
	}

	public boolean isHasModify() {
		return hasModify;
	}

	public void setHasNotModify() {
		hasModify = false;
	}

	public String getFielSizeDesc(Context context) {
		return Formatter.formatFileSize(context, fileSize);
	}

	public String getProgressText(Context context) {
		return Formatter.formatFileSize(context, currentFileSize) + "/" + getFielSizeDesc(context);
	}

	public boolean isUsernameMatch(String username) {
		// TextUtils.equals treats two nulls as equal, so a record without an owner matches a null
		// username.
		return TextUtils.equals(this.username, username);
	}

	@Override
	public String toString() {
		return "VideoDownloadInfo{videoId=" + videoId + ", title=" + title + ", state=" + getState()
				+ ", " + currentFileSize + "/" + fileSize + ", updateTime=" + updateTime + "}";
	}
}
