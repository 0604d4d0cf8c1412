/*
 * Keeps the app's download tasks in two maps keyed by video id: one of progress records, filled
 * from the database at creation, and one of downloader objects, filled by enqueue. Callers add,
 * pause, resume, retry and cancel tasks here. Each call updates the records, posts them on the
 * EventBus for the UI and writes them through the DAO. Starting the downloaders is left to
 * VideoDownloadQueue, whose timer reads both maps through the getters and removes finished or
 * canceled entries. A successful add or a resume therefore ends by starting that timer.
 */
package com.tellenix.business.download;

import android.content.Context;
import android.text.TextUtils;

import com.tellenix.bean.VideoDetailBean;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.enumerate.JoinDownloadHubStatus;
import com.tellenix.util.ListUtils;
import com.tellenix.util.LogUtils;
import com.tellenix.util.StorageUtils;
import com.tellenix.util.ToastUtils;
import com.tellenix.video.db.VideoDownloadDao;
import com.tellenix.video.downloader.VideoDownloader;
import com.tellenix.video.model.DownloadedVideoInfo;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.util.DownloadedVideoStore;
import com.tellenix.video.util.VideoDirUtils;
import com.tellenix.video.util.VideoFileUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.greenrobot.eventbus.EventBus;

/**
 * 配合VideoDownloadQueue轮训任务统一管理下载逻辑
 */
public class VideoDownloadManager {

	public static final String TAG = "VideoDownloadManager";
	/**
	 * Created once under the class lock; the context from the first call is kept and later
	 * arguments are ignored.
	 */
	private static VideoDownloadManager instance;

	private int pendingCount;
	private VideoDownloadDao dbHelper;
	private Context context;

	public static final int STATE_NONE = 0;

	public static final int STATE_WAITING = 100;
	public static final int STATE_DOWNLOADING = 200;
	public static final int STATE_FINISHED = 400;
	public static final int STATE_ERROR = 4;



	/**
	 * Java runs field initializers, including both maps declared below, before this body, so
	 * restoreFromDb can fill downloadInfoMap. Restored records get no downloader here.
	 */
	private VideoDownloadManager(Context context) {
		this.context = context;
		dbHelper = VideoDownloadDao.getInstance(context);
		restoreFromDb();
		VideoDirUtils.initDirs(); // 初始化指定的目录
	}

	public static final int MIN_MEMORY_BYTES = 300; //至少需要下载的内存

	public static VideoDownloadManager getInstance(Context context) {
		if (instance == null) {
			synchronized (VideoDownloadManager.class) {
				if (instance == null) {
					instance = new VideoDownloadManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 主键为videoId
	 */
	private Map<String, VideoDownloadInfo> downloadInfoMap =
			new ConcurrentSkipListMap<String, VideoDownloadInfo>();


	/**等待下载的对象*/
	private Map<String, VideoDownloader> downloaderMap = new ConcurrentSkipListMap<String, VideoDownloader>();


	/**
	 * The downloader and its listener are registered before the record is marked Waiting, so the
	 * queue's next tick finds both. The record is then posted and saved, and the timer is started
	 * last. startTimer does nothing while a timer exists, so repeated adds share one timer.
	 */
	private void enqueue(VideoDetailBean.VideoBean bean, VideoDownloadInfo item) {
		VideoDownloader downloader = VideoDownloader.create(bean);
		downloader.setDownloadListener(new DownloadListener(item));
		downloaderMap.put(item.getVideoId(), downloader);

		item.setDownloadStatus(DownloadStatus.Waiting);
		EventBus.getDefault().post(item);
		if(TextUtils.isEmpty(item.getImgUrl())){//在有网络的情况下添加下载任务才会去尝试获取ImageUrl
			item.downloadImageUrlAgaing();
		}
		dbHelper.save(item);

		VideoDownloadQueue.getInstance(context).startTimer();

	}


	/**
	 * Puts every saved row into the record map under its video id; a later row with the same id
	 * replaces an earlier one.
	 */
	private void restoreFromDb() {
		List<VideoDownloadInfo> list = VideoDownloadDao.getInstance(context).queryAll();
		if(!ListUtils.isEmpty(list)){
			for(VideoDownloadInfo info : list){
				downloadInfoMap.put(info.getVideoId(), info);
			}
		}

	}

	/**
	 * Allows one task per 200 units of total external storage, minus one, never below zero. A
	 * total of 1000 gives 1000/200 - 1 = 4, and any total under 400 gives 0.
	 */
	public int getMaxDownloadCount(){
		 int i = (int) (StorageUtils.getTotalExternalMemorySize() / 200L) - 1;
		 return i <= 0 ? 0 : i;
	}


	/**
	 * 向下载队列中加入新的对象，并根据情况启动下载任务
	 * @return
	 */
	public JoinDownloadHubStatus addDownload(VideoDetailBean.VideoBean bean) {
		if (bean == null) {
			ToastUtils.show(JoinDownloadHubStatus.Failed.getStr());
			return JoinDownloadHubStatus.Failed;
		}

		// Lookups use the bean's polyvId as the key. A record missing from the map may still exist
		// among completed downloads, because the queue takes those out of the map.
		VideoDownloadInfo info = downloadInfoMap.get(bean.getPolyvId());
		DownloadedVideoInfo downloaded = DownloadedVideoStore.getInstance().find(bean.getPolyvId());
		if(info==null && downloaded!=null){//已完成的记录已由队列从Map中移除
			info = downloaded.getDownloadInfo();
		}

		// Only a bean with no record anywhere gets a new one, and it enters the map before the
		// storage check below.
		if(info==null){
			info = VideoDownloadInfo.create(bean);
			downloadInfoMap.put(bean.getPolyvId(),info);
		}

		// An already finished task is only reposted so the UI refreshes; no downloader is created
		// for it.
		if (info.getDownloadStatus() == DownloadStatus.Finished) {
			EventBus.getDefault().post(info);
			ToastUtils.show(JoinDownloadHubStatus.HasDownloaded.getStr());
			return JoinDownloadHubStatus.HasDownloaded;
		}
		// The new info is already in the map, so its own remaining size counts against free space.
		// On failure the entry and its downloader are removed even if it came from the database.
		if (getAvailableStorage() < MIN_MEMORY_BYTES) {
			downloadInfoMap.remove(info.getVideoId());
			downloaderMap.remove(info.getVideoId());
			ToastUtils.show(JoinDownloadHubStatus.NotEnoughMemory.getStr());
			return JoinDownloadHubStatus.NotEnoughMemory;
		}


		enqueue(bean, info);

		return JoinDownloadHubStatus.Success;
	}

	/**
	 * Matches the downloader by identity, not equality, and scans the whole map; a
	 * ConcurrentSkipListMap iterator allows removal during the scan. When nothing matches, videoId
	 * stays null and the record and row are left alone.
	 */
	public void removeDownloader(VideoDownloader fetcher) {
		String videoId = null;
		Iterator<Map.Entry<String, VideoDownloader>> it = downloaderMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, VideoDownloader> entry = it.next();
			if (fetcher == entry.getValue()) {
				it.remove();
				videoId = entry.getKey();
			}
		}
		final String finalVideoId = videoId;
		synchronized (getClass()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(finalVideoId)) {
						downloadInfoMap.remove(finalVideoId);
						dbHelper.delete(finalVideoId);
					}
				}
			}).run();
		}


	}


	/**
	 * The record is marked Paused even when it has no downloader. The queue skips Waiting
	 * downloaders whose record is Paused, so this also keeps a queued task from starting.
	 */
	public void pauseDownload(String videoId){
		VideoDownloadInfo info = downloadInfoMap.get(videoId);
		if(info!=null) {
			VideoDownloader downloader = downloaderMap.get(info.getVideoId());
			VideoDownloadQueue.getInstance(context).stopDownloader(downloader);
			info.setDownloadStatus(DownloadStatus.Paused);
			EventBus.getDefault().post(info);
		}
	}

	/**
	 * The timer is stopped first so a tick cannot start these tasks again. Only downloaders that
	 * report Downloading are paused, and their infos marked Paused.
	 */
	public void pauseAllDownloads(boolean shouldNotifyUI){
		VideoDownloadQueue.getInstance(context).stopTimer();

		for(VideoDownloadInfo info: downloadInfoMap.values()){
			VideoDownloader downloader = downloaderMap.get(info.getVideoId());
			if(downloader!=null) {

				if (downloader.getStatus() == DownloadStatus.Downloading.getStateCode()) {
					VideoDownloadQueue.getInstance(context).stopDownloader(downloader);
					info.setDownloadStatus(DownloadStatus.Paused);
					if(shouldNotifyUI){
						EventBus.getDefault().post(info);
					}
				}
			}
		}


	}

	/**
	 * Only record states change here: Paused records become Waiting and the timer restarts. The
	 * downloaders are not touched, and the queue decides on its later ticks what to start.
	 */
	public void resumeAllDownloads(){
		for(VideoDownloadInfo info : downloadInfoMap.values()){
			if(info!=null && info.getDownloadStatus() == DownloadStatus.Paused){
				info.setDownloadStatus(DownloadStatus.Waiting);
			}
		}
		VideoDownloadQueue.getInstance(context).startTimer();
	}

	/**
	 * The retry counter grows on every call. Once it is above 3 and a file with the bean's title
	 * exists, the user is told to delete and download again, but the retry still goes ahead; for
	 * example, a record at 4 shows the message and moves to 5. The old downloader is reset, and
	 * addDownload then replaces it with a new one in enqueue.
	 */
	public void retryDownload(VideoDetailBean.VideoBean bean){
		VideoDownloadInfo info = downloadInfoMap.get(bean.getPolyvId());
		if(info==null){//如果出现此状况，可能是由于内存不足被删除了，要提示用户容量不足而无法下载。
			LogUtils.debug(TAG, "downloadinfo==null:must case of memorey not enough");
		}else {
			if (info.getErrorRetryTimes() > 3 &&
					VideoFileUtils.exists(bean.getTitle())) {
				ToastUtils.show("下载错误，请长按删除后，重新下载");
			}
			info.addErrorRetryTimes();
			LogUtils.debug(TAG, "errorRetryTimes:" + info.getErrorRetryTimes());
		}

		VideoDownloader downloader = downloaderMap.get(bean.getPolyvId());
		if(downloader!=null){
			downloader.reset();
		}

		addDownload(bean);
	}


	/**
	 * The steps run in this order: the queue cancels the downloader and drops it from its running
	 * set, then both maps lose the id so later ticks cannot restart it. After that the Canceled
	 * record is posted, and the file and the row are deleted. An unknown id does nothing.
	 */
	public void cancelDownload(String videoId) {
		VideoDownloadInfo info = downloadInfoMap.get(videoId);
		if (info != null) {
			VideoDownloader downloader = downloaderMap.get(info.getVideoId());
			VideoDownloadQueue.getInstance(context).cancelDownloader(downloader);
			//删除时需要删除和下载相关的 Map
			downloadInfoMap.remove(videoId);
			downloaderMap.remove(videoId);
			info.setDownloadStatus(DownloadStatus.Canceled);
			EventBus.getDefault().post(info);
			VideoFileUtils.delete(info.getTitle());
			dbHelper.delete(videoId);
		}
	}
	public VideoDownloadInfo getDownloadInfo(String videoId) {
		return downloadInfoMap.get(videoId);
	}

	/**
	 * The timer is stopped first so no new tick starts while the maps are being emptied. A
	 * ConcurrentSkipListMap allows its entries to be removed while its values are being iterated.
	 */
	public void cancelAll() {
		VideoDownloadQueue.getInstance(context).stopTimer();

		for(VideoDownloadInfo info : downloadInfoMap.values()){
			cancelDownload(info.getVideoId());
		}
	}

	@Deprecated
	public void pauseAndPersist() {
		for (Map.Entry<String, VideoDownloadInfo> entry : downloadInfoMap.entrySet()) {
			VideoDownloadInfo value = entry.getValue();
			if (value != null) {
				VideoDownloader fetcher = downloaderMap.get(value.getVideoId());
				if (fetcher != null && fetcher.getStatus() == STATE_DOWNLOADING) {
					VideoDownloadQueue.getInstance(context).cancelDownloader(fetcher);
					value.setDownloadStatus(DownloadStatus.Paused);
					VideoDownloadDao.getInstance(context).update(value);
				}
			}
		}

	}


	public Map<String, VideoDownloadInfo> getDownloadInfoMap() {
		return downloadInfoMap;
	}

	public Map<String, VideoDownloader> getDownloaderMap() {
		return downloaderMap;
	}

	/**
	 * Counts the downloaders whose status code equals Downloading's, whether or not the queue
	 * started them.
	 */
	public int getDownloadingCount() {
		int count = 0;
		for (Map.Entry<String, VideoDownloader> entry : downloaderMap.entrySet()) {
			count += entry.getValue().getStatus() == DownloadStatus.Downloading.getStateCode() ? 1 : 0;
		}
		return count;
	}


	/**
	 * Takes free external storage and subtracts the amount still to fetch for every record in the
	 * map, clamping the result at zero. Example: with 1000 free and records needing 300 and 200,
	 * the result is 500; if they needed 1200, it would be 0.
	 */
	public long getAvailableStorage(){
		long availableExternalMemorySize = StorageUtils.getAvailableExternalMemorySize();
		long unfinishedTotalSize = 0;
		for(VideoDownloadInfo info : downloadInfoMap.values()){
			unfinishedTotalSize += info.getFileSize() - info.getCurrentFileSize();
		}
		return Math.max(0, availableExternalMemorySize - unfinishedTotalSize);
	}

}
