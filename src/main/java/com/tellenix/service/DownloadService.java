/*
 * Started service that turns Intents into calls on the VideoDownloadManager and VideoDownloadQueue
 * singletons. The static helpers put either a bean plus an action code, or a batch code alone,
 * into the Intent. onStartCommand checks for the batch extra first, so an Intent that carries both
 * runs only the batch action. Action enums travel as their getCode() ints, never as ordinals.
 */
package com.tellenix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tellenix.bean.VideoDetailBean;
import com.tellenix.business.download.DownloadActions.BatchAction;
import com.tellenix.business.download.DownloadActions.DownloadAction;
import com.tellenix.business.download.VideoDownloadManager;
import com.tellenix.business.download.VideoDownloadQueue;

/**
 * 把条目上的下载操作和批量操作交给VideoDownloadManager。操作按code查找，不按序号
 */
public class DownloadService extends Service {

	public static final String EXTRA_BEAN = "bean";
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_BATCH_ACTION = "batchAction";

	/**
	 * The bean travels as a Serializable extra, and the action travels as its int code, which
	 * onAction compares against each DownloadAction.
	 */
	public static void startAction(Context context, VideoDetailBean.VideoBean bean, DownloadAction action) {
		context.startService(new Intent(context, DownloadService.class)
				.putExtra(EXTRA_BEAN, bean).putExtra(EXTRA_ACTION, action.getCode()));
	}

	public static void startBatchAction(Context context, BatchAction action) {
		context.startService(new Intent(context, DownloadService.class).putExtra(EXTRA_BATCH_ACTION, action.getCode()));
	}

	/** 下载队列空闲时停止服务 */
	public static void onQueueStopped(Context context) {
		// Stops the service with an explicit Intent.
		context.stopService(new Intent(context, DownloadService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null Intent is ignored. START_NOT_STICKY asks the system not to recreate the service
		// just to deliver a null Intent after it is killed.
		if (intent != null) {
			VideoDownloadManager manager = VideoDownloadManager.getInstance(getApplicationContext());
			VideoDownloadQueue queue = VideoDownloadQueue.getInstance(getApplicationContext());
			if (intent.hasExtra(EXTRA_BATCH_ACTION)) {
				onBatchAction(manager, queue, intent.getIntExtra(EXTRA_BATCH_ACTION, -1));
			} else {
				onAction(manager, queue, (VideoDetailBean.VideoBean) intent.getSerializableExtra(EXTRA_BEAN),
						intent.getIntExtra(EXTRA_ACTION, -1));
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A code that matches no action is ignored. Download and ErrorRetry hand the manager the whole
	 * bean, while Pause and Delete need only its polyvId.
	 */
	private void onAction(VideoDownloadManager manager, VideoDownloadQueue queue, VideoDetailBean.VideoBean bean, int code) {
		if (code == DownloadAction.Download.getCode()) {
			manager.addDownload(bean);
		} else if (code == DownloadAction.Pause.getCode()) {
			// 单个暂停的任务不应被队列自动恢复
			queue.setPaused(false);
			manager.pauseDownload(bean.getPolyvId());
		} else if (code == DownloadAction.Delete.getCode()) {
			manager.cancelDownload(bean.getPolyvId());
		} else if (code == DownloadAction.ErrorRetry.getCode()) {
			manager.retryDownload(bean);
		}
	}

	/**
	 * 全部暂停：停止正在传输的下载；全部开始：队列恢复已暂停的下载，从已保存的字节继续
	 */
	private void onBatchAction(VideoDownloadManager manager, VideoDownloadQueue queue, int code) {
		if (code == BatchAction.StartAll.getCode()) {
			queue.setPaused(true);
			manager.resumeAllDownloads();
		} else if (code == BatchAction.PauseAll.getCode()) {
			manager.pauseAllDownloads(true);
		} else if (code == BatchAction.CancelAll.getCode()) {
			manager.cancelAll();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
