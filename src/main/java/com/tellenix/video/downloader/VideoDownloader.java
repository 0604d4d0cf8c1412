/*
 * One download task per video. start spawns a worker thread that runs run(), which streams the
 * server's mp4 into the file from VideoFileUtils and resumes from the file's current length with
 * an HTTP Range request. pause and cancel only clear worker; the running thread sees that it is no
 * longer current and returns before its next write. Every status change and every progress tick
 * goes to the DownloadListener.
 */
package com.tellenix.video.downloader;

import com.tellenix.bean.VideoDetailBean;
import com.tellenix.business.download.DownloadListener;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.global.EverStarApplication;
import com.tellenix.util.LogUtils;
import com.tellenix.video.util.VideoFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程把视频从视频服务器下载到它的文件中。文件里已有的字节不再下载，用Range请求其余部分
 */
public class VideoDownloader implements Runnable {

	public static final String TAG = "VideoDownloader";
	/**
	 * Length in milliseconds of the window used for the speed estimate.
	 */
	private static final int SPEED_INTERVAL = 500;

	private final String videoId;
	private final File file;
	/**
	 * Volatile because getStatus reads it without the lock while a worker thread may be setting
	 * it.
	 */
	private volatile int status = DownloadStatus.Waiting.getStateCode();
	/** 当前的下载线程；暂停或取消后为null，旧线程据此停止写文件 */
	private volatile Thread worker;
	private DownloadListener listener;

	private VideoDownloader(String videoId, File file) {
		this.videoId = videoId;
		this.file = file;
	}

	public static VideoDownloader create(VideoDetailBean.VideoBean bean) {
		return new VideoDownloader(bean.getPolyvId(), VideoFileUtils.getFile(bean.getTitle()));
	}

	public static String getVideoUrl(String videoId) {
		return EverStarApplication.serverUrl("/" + videoId + ".mp4");
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public String getVideoId() {
		return videoId;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Each call makes a new Thread and makes it current. An older thread still reading finds
	 * worker changed and stops, so only the current thread appends to the file.
	 */
	public synchronized void start() {
		setStatus(DownloadStatus.Downloading);
		worker = new Thread(this, TAG + "-" + videoId);
		worker.start();
	}

	/**
	 * Restarting is enough, because the Range request continues from the bytes already on disk.
	 */
	public void resume() {
		start();
	}

	public synchronized void pause() {
		worker = null;
		setStatus(DownloadStatus.Paused);
	}

	public synchronized void cancel() {
		worker = null;
		setStatus(DownloadStatus.Canceled);
	}

	/** 出错的任务回到等待状态 */
	public synchronized void reset() {
		if (status == DownloadStatus.Error.getStateCode()) {
			setStatus(DownloadStatus.Waiting);
		}
	}

	private void setStatus(DownloadStatus newStatus) {
		status = newStatus.getStateCode();
		if (listener != null) {
			listener.onStatusChanged(newStatus);
		}
	}

	/**
	 * Only the thread that is still current may set the final status. A thread replaced by pause,
	 * cancel or a new start ends silently, so its IOException cannot overwrite Paused with Error.
	 */
	private synchronized void finish(Thread self, DownloadStatus result) {
		if (worker == self) {
			worker = null;
			setStatus(result);
		}
	}

	@Override
	public void run() {
		Thread self = Thread.currentThread();
		try {
			long done;
			// Taken under the same lock as the writes below.
			synchronized (this) {
				done = file.length();
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(getVideoUrl(videoId)).openConnection();
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + videoId);
			}
			// A 200 means the whole file is coming, so counting restarts at 0 and the file is
			// overwritten rather than appended.
			if (code == HttpURLConnection.HTTP_OK) {
				done = 0;
			}
			// For example, 4 MB already on disk plus a 206 response with a 6 MB Content-Length
			// gives a total of 10 MB.
			long total = done + connection.getContentLengthLong();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				long markTime = System.currentTimeMillis();
				long markBytes = done;
				long speed = 0;
				listener.onProgress(total, done, speed);
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The check and the write share the lock with pause and cancel, so once either
					// returns, the old thread writes no more bytes.
					synchronized (this) {
						if (worker != self) {
							return;
						}
						out.write(buffer, 0, n);
					}
					done += n;
					long now = System.currentTimeMillis();
					if (now - markTime >= SPEED_INTERVAL) {
						// Bytes per second over the last window; for example, 300,000 bytes in 600
						// ms gives 500,000. Between windows the previous speed is reported again.
						speed = (done - markBytes) * 1000 / (now - markTime);
						markTime = now;
						markBytes = done;
					}
					listener.onProgress(total, done, speed);
				}
			} finally {
				out.close();
				in.close();
			}
			// A stream that ends short of total is recorded as Error. Leaving the loop early by
			// return skips this call, because that thread was replaced.
			finish(self, done >= total ? DownloadStatus.Finished : DownloadStatus.Error);
		} catch (IOException e) {
			LogUtils.error(TAG, e);
			finish(self, DownloadStatus.Error);
		}
	}
}
