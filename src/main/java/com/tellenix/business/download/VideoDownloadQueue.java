/*
 * Runs the downloads that VideoDownloadManager registers, using a java.util.Timer that ticks every
 * 1500 ms after a 100 ms delay. Each tick drops stopped downloaders from its own running set.
 * While fewer than three run, it then starts or resumes at most one more from the manager's
 * downloader map, oldest record first. It then saves changed records, posts every record on the
 * EventBus and removes finished or canceled ones from both manager maps. When nothing is running
 * after a tick, the timer stops itself and DownloadService is told.
 */
package com.tellenix.business.download;

import android.content.Context;
import android.util.Pair;

import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.service.DownloadService;
import com.tellenix.util.LogUtils;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.downloader.VideoDownloader;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.util.DownloadedVideoStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListMap;

import org.greenrobot.eventbus.EventBus;

public class VideoDownloadQueue {

	private final VideoDownloadManager downloadManager;
	private final VideoDownloadDao dbHelper;
	private final Context context;
	public static final String TAG = "VideoDownloadQueue";

	private static final boolean LOG_ENABLED = true;

	/**
	 * Set only through setPaused; startPending reads it when a downloader reports Paused.
	 */
	private boolean queuePaused;

	/**正在下载的任务*/
	private Map<String, VideoDownloader> runningDownloaders = new ConcurrentSkipListMap<String, VideoDownloader>();

	private static VideoDownloadQueue instance;


	/**
	 * The manager's constructor does not call back into this class, so building the two singletons
	 * in either order completes.
	 */
	private VideoDownloadQueue(Context context) {
		this.context = context;
		downloadManager = VideoDownloadManager.getInstance(context);
		dbHelper = VideoDownloadDao.getInstance(context);


	}

	public static VideoDownloadQueue getInstance(Context context) {
		if (instance == null) {
			synchronized (VideoDownloadQueue.class) {
				if (instance == null) {
					instance = new VideoDownloadQueue(context);
				}
			}
		}
		return instance;
	}


	/**
	 * An item is saved only when it reports a change. The flag is cleared before the save, so
	 * unchanged rows are not rewritten every tick and a change made during the save is saved on
	 * the next one.
	 */
	private void syncInfo(VideoDownloadInfo item) {
		if(item!=null) {
			if (item.isHasModify()) {
				item.setHasNotModify();
				dbHelper.save(item);
			}
			// A finished record is added to the completed store on every tick it stays in the map,
			// so addDownload can still find it after refreshInfos removes it.
			if(item.getDownloadStatus()== DownloadStatus.Finished){
				DownloadedVideoStore.getInstance().add(item);
			}
		}
	}


	/**
	 * A Downloading downloader is paused so it can resume later; in any other state it is
	 * cancelled. Either way it leaves the running set, which frees a slot for startPending.
	 */
	public void stopDownloader(VideoDownloader fetcher) {
		if (fetcher != null) {
			if(fetcher.getStatus() == DownloadStatus.Downloading.getStateCode()){
				fetcher.pause();
			}else{
				fetcher.cancel();
			}
			runningDownloaders.remove(fetcher.getVideoId());
		}
	}

	//任务队列
	public void setPaused(boolean value) {
		queuePaused = value;
	}

	//任务队列
	public boolean isPaused() {
		return queuePaused;
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Always cancels, unlike stopDownloader, and frees the running slot; null is ignored.
	 */
	public void cancelDownloader(VideoDownloader fetcher) {
		if (fetcher != null) {
			fetcher.cancel();
			runningDownloaders.remove(fetcher.getVideoId());
		}
	}

	/**
	 * Null whenever no tick is scheduled; startTimer checks this field so it never creates a
	 * second timer.
	 */
	private Timer timer;
	private static final int MAX_CONCURRENT = 3;
	private static final int TIMER_INTERVAL = 1500;
	private static final int TIMER_DELAY_TIME = 100;

	/**
	 * Double-checked under the class lock so concurrent adds create a single timer; its thread is
	 * non-daemon.
	 */
	public void startTimer() {
		if (timer == null) {
			synchronized (VideoDownloadQueue.class) {
				if (timer == null) {
					timer = new Timer("DownloadStateObserver", false);
					LogUtils.info(TAG, "MAX_POOL_SIZE:" + MAX_CONCURRENT);
					timer.schedule(new RefreshTask(), TIMER_DELAY_TIME, TIMER_INTERVAL);
				}
			}
		}
	}

	/**
	 * Orders pairs by the record's creation time, oldest first, so startPending starts the
	 * earliest added task first.
	 */
	class CreateTimeComparator implements Comparator<Pair<VideoDownloadInfo, VideoDownloader>> {
		public int compareCreateTime(Pair<VideoDownloadInfo, VideoDownloader> o1, Pair<VideoDownloadInfo, VideoDownloader> o2) {
			return Long.compare(o1.first.getCreateTimeStamp(), o2.first.getCreateTimeStamp());
		}

		@Override
		public int compare(Pair<VideoDownloadInfo, VideoDownloader> lhs, Pair<VideoDownloadInfo, VideoDownloader> rhs) {
			return compareCreateTime(lhs, rhs);
		}
	}



	private class RefreshTask extends TimerTask {
		//移除掉已经停止的下载线程
		private void removeStopped() {
			// Keys are collected first and removed after the scan. Any status other than
			// Downloading, including Paused, Error and Waiting, frees the slot.
			List<String> lst = new ArrayList<String>();
			for (VideoDownloader fetcher : runningDownloaders.values()) {
				if (fetcher.getStatus() != DownloadStatus.Downloading.getStateCode()) {
					lst.add(fetcher.getVideoId());
				}
			}
			for (String key : lst) {
				runningDownloaders.remove(key);
			}
		}

		/**
		 * Nothing starts while three or more downloaders are in the running set. Each tick starts
		 * at most one task, so filling three empty slots takes three ticks, about 3 s.
		 */
		private void startPending() {
			if (runningDownloaders.size() < MAX_CONCURRENT) {
				List<String> lst = new ArrayList<String>();
				Map<String, VideoDownloader> fetchers = downloadManager.getDownloaderMap();
				Map<String, VideoDownloadInfo> infos = downloadManager.getDownloadInfoMap();
				ArrayList<Pair<VideoDownloadInfo, VideoDownloader>> list = new ArrayList<Pair<VideoDownloadInfo, VideoDownloader>>(fetchers.size());
				for (VideoDownloader fetcher : fetchers.values()) {
					list.add(new Pair<VideoDownloadInfo, VideoDownloader>(infos.get(fetcher.getVideoId()), fetcher));
				}

				Collections.sort(list, new CreateTimeComparator());
				for (Pair<VideoDownloadInfo, VideoDownloader> pair : list) {
					VideoDownloadInfo item = pair.first;
					VideoDownloader fetcher = pair.second;


					// The switch reads the downloader's own status, not the record's, so a Waiting
					// downloader whose record pauseDownload marked Paused is passed over. A
					// downloader in Error is reset and started again in the free slot.
					switch (DownloadStatus.convertFromStatusCode(fetcher.getStatus())) {
						case Waiting:
							if (item.getDownloadStatus() == DownloadStatus.Paused) {
								continue;
							}
							runningDownloaders.put(fetcher.getVideoId(), fetcher);
							fetcher.start();
							break;
						case Paused:
							if (!queuePaused) {
								continue;
							}
							runningDownloaders.put(fetcher.getVideoId(), fetcher);
							fetcher.resume();
							break;
						// Finished and Canceled downloaders take no slot. They are removed from
						// the manager's downloader map only after the loop over the sorted copy
						// ends.
						case Finished:
							lst.add(fetcher.getVideoId());
							continue;
						case Error:
							runningDownloaders.put(fetcher.getVideoId(), fetcher);
							fetcher.reset();
							fetcher.start();
							break;
						case Canceled:
							lst.add(fetcher.getVideoId());
							continue;
						default:
							continue;
					}
					break; //每次最多启动一个下载任务
				}

				for (String key : lst) {
					fetchers.remove(key);
				}
			}
		}

		//刷新下载信息
		private void refreshInfos() {
			// Every record is saved if it changed, then posted, logged and stamped with the
			// current time on each tick, even when idle.
			final List<String> lst = new ArrayList<String>();
			Map<String, VideoDownloadInfo> infos = downloadManager.getDownloadInfoMap();
			for (VideoDownloadInfo info : infos.values()) {
				DownloadStatus status = info.getDownloadStatus(); // 同步前的状态：之后才完成的任务下一次刷新再同步、移除
				syncInfo(info);
				notifyInfo(info);
				logInfo(info);

				//已完成或已取消的任务
				if (status == DownloadStatus.Finished | status == DownloadStatus.Canceled) {
					lst.add(info.getVideoId());
				}
				info.setUpdateTime(System.currentTimeMillis());
			}

			//将已完成或已取消的对象从下载Map中移除
			for (String key : lst) {
				// Removing the id from both manager maps ends the task's life in the queue;
				// finished ones remain in the completed store.
				infos.remove(key);
				downloadManager.getDownloaderMap().remove(key);
			}
		}


		private void notifyInfo(VideoDownloadInfo info) {
			EventBus.getDefault().post(info);
		}


		@Override
		public void run() {
			// Slots are freed before new tasks are started, and records are synced after the
			// starts so this tick's changes get posted. Any exception takes the same stop path as
			// an empty queue, because an exception escaping a TimerTask ends the Timer thread.
			try {

				removeStopped();
				startPending();
				refreshInfos();
				logStatus();

				// An empty running set means nothing is downloading, even if tasks with paused
				// records remain; the next add or resume restarts the timer.
				if (runningDownloaders.isEmpty()) {
					stopAndRestart(); // 任务完成停止计时器
				}
			} catch (Exception e) {
				LogUtils.error(TAG, e);
				stopAndRestart();
			}

		}

		/**
		 * Cancels this task and the timer, then clears the field so startTimer can build a new
		 * timer. DownloadService is then told that the queue stopped.
		 */
		private void stopAndRestart() {
			cancel();
			stopTimer();
			timer = null;
			DownloadService.onQueueStopped(context);
		}

		private void logInfo(VideoDownloadInfo info) {
			LogUtils.debug(TAG, info.toString());
		}

		private void logStatus() {
			LogUtils.debug(TAG,
					"==================下载线程队列刷新===================="
							+ System.currentTimeMillis());

			LogUtils.debug(TAG, "mRunningVideoDownloaderMap.size:"
					+ runningDownloaders.size()
					+ "-------------------");
			LogUtils.info(TAG, "mDownloadTaskMap.size:"
					+ downloadManager.getDownloaderMap().size()
					+ "----------------");
		}

	}

}
