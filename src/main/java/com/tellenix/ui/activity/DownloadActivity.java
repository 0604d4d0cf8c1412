/*
 * Launcher screen that shows the same download data three ways: course rows fetched from the
 * server, a RecyclerView of unfinished downloads from VideoDownloadManager, and a RecyclerView of
 * finished videos from DownloadedVideoStore. It registers on EventBus and redraws on the main
 * thread whenever the engine posts a VideoDownloadInfo. User actions go out as DownloadService
 * Intents, except deleting downloaded videos, which goes straight to the store.
 */
package com.tellenix.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tellenix.baoxiandaili.R;
import com.tellenix.bean.VideoDetail;
import com.tellenix.bean.VideoDetail.VideoCategory.ChaptersBean;
import com.tellenix.bean.VideoDetail.VideoCategory.ChaptersBean.VideoItemBean;
import com.tellenix.bean.VideoDetailBean;
import com.tellenix.business.download.DownloadActions;
import com.tellenix.business.download.VideoDownloadManager;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.global.EverStarApplication;
import com.tellenix.service.DownloadService;
import com.tellenix.ui.listener.OnItemClickListener;
import com.tellenix.ui.listener.OnItemLongClickListener;
import com.tellenix.ui.viewholder.VideoDownloadedViewHolder;
import com.tellenix.ui.viewholder.VideoDownloadingViewHolder;
import com.tellenix.ui.viewholder.VideoListFgtChildrenViewHolder;
import com.tellenix.util.LogUtils;
import com.tellenix.video.downloader.VideoDownloader;
import com.tellenix.video.model.DownloadedVideoInfo;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.util.DownloadedVideoStore;
import com.tellenix.video.util.VideoFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 启动页：课程的视频列表、正在下载的列表和已下载的列表
 */
public class DownloadActivity extends Activity implements OnItemClickListener, OnItemLongClickListener, View.OnClickListener {

    public static final String TAG = "DownloadActivity";

    private VideoDownloadManager manager;
    private VideoDetail course;
    /**
     * Polyv id of the last opened video; refreshVideoRows highlights its row.
     */
    private String lastOpened;
    /**
     * True while the downloaded list is in multi-select mode, with checkboxes and the delete
     * button shown. A long click on a downloaded item enters this mode and the delete button
     * leaves it.
     */
    private boolean selecting;
    /**
     * Course rows in chapter and video order. refreshVideoRows pairs them with videos by a running
     * index, so this order must match showCourse.
     */
    private final List<VideoListFgtChildrenViewHolder> videoRows = new ArrayList<VideoListFgtChildrenViewHolder>();
    /**
     * The adapters read these lists directly, so refreshLists rebuilds them and then calls
     * notifyDataSetChanged.
     */
    private final List<VideoDownloadInfo> downloading = new ArrayList<VideoDownloadInfo>();
    private final List<DownloadedVideoInfo> downloaded = new ArrayList<DownloadedVideoInfo>();
    /**
     * Ticked downloaded videos, found through DownloadedVideoInfo equality. onBindViewHolder reads
     * this set, so checks survive scrolling.
     */
    private final Set<DownloadedVideoInfo> checked = new HashSet<DownloadedVideoInfo>();
    private RecyclerView rvDownloading;
    private RecyclerView rvDownloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        manager = VideoDownloadManager.getInstance(getApplicationContext());
        rvDownloading = (RecyclerView) findViewById(R.id.rv_downloading);
        rvDownloading.setLayoutManager(new LinearLayoutManager(this));
        rvDownloading.setAdapter(new RecyclerView.Adapter<VideoDownloadingViewHolder>() {
            @Override
            public VideoDownloadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                VideoDownloadingViewHolder holder = new VideoDownloadingViewHolder(inflate(parent, R.layout.item_video_downloading));
                holder.setItemListener(DownloadActivity.this);
                return holder;
            }

            @Override
            public void onBindViewHolder(VideoDownloadingViewHolder holder, int position) {
                // False for a full bind; onDownloadInfo passes true when it updates a visible row
                // in place.
                holder.setInfo(downloading.get(position), false);
            }

            @Override
            public int getItemCount() {
                return downloading.size();
            }
        });
        rvDownloaded = (RecyclerView) findViewById(R.id.rv_downloaded);
        rvDownloaded.setLayoutManager(new LinearLayoutManager(this));
        rvDownloaded.setAdapter(new RecyclerView.Adapter<VideoDownloadedViewHolder>() {
            @Override
            public VideoDownloadedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                VideoDownloadedViewHolder holder = new VideoDownloadedViewHolder(inflate(parent, R.layout.item_video_downloaded));
                holder.setItemListener(DownloadActivity.this);
                return holder;
            }

            @Override
            public void onBindViewHolder(VideoDownloadedViewHolder holder, int position) {
                DownloadedVideoInfo video = downloaded.get(position);
                holder.bind(video);
                // Every bind reapplies the selection state, so a recycled holder never keeps
                // another item's checkbox.
                holder.setCheckBoxVisible(selecting);
                holder.setChecked(checked.contains(video));
            }

            @Override
            public int getItemCount() {
                return downloaded.size();
            }
        });
        for (int id : new int[]{R.id.btn_start_all, R.id.btn_pause_all, R.id.btn_cancel_all, R.id.btn_delete}) {
            findViewById(id).setOnClickListener(this);
        }
        // Registers before the first snapshot in refreshLists, so a change posted in between is
        // delivered rather than lost.
        EventBus.getDefault().register(this);
        refreshLists();
        // The course loads asynchronously. Until showCourse runs, course is null and
        // refreshVideoRows returns at once.
        loadCourse();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private View inflate(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(this).inflate(layoutId, parent, false);
    }

    /** 在后台线程从视频服务器取课程 */
    private void loadCourse() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException from opening, reading or closing is only logged, which leaves
                    // the course area empty.
                    Reader reader = new InputStreamReader(new URL(EverStarApplication.serverUrl("/course.json")).openStream(), "UTF-8");
                    final VideoDetail detail = new Gson().fromJson(reader, VideoDetail.class);
                    reader.close();
                    // Views may be touched only on the UI thread, so the parsed course comes back
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCourse(detail);
                        }
                    });
                } catch (IOException e) {
                    LogUtils.error(TAG, e);
                }
            }
        }).start();
    }

    /**
     * Appends a title TextView per chapter and a row per video to ll_course and videoRows without
     * clearing either, so it expects one call per activity.
     */
    private void showCourse(VideoDetail detail) {
        course = detail;
        LinearLayout llCourse = (LinearLayout) findViewById(R.id.ll_course);
        for (ChaptersBean chapter : course.getVideoCategory().getChapters()) {
            TextView chapterTitle = new TextView(this);
            chapterTitle.setText(chapter.getTitle());
            llCourse.addView(chapterTitle);
            for (final VideoItemBean video : chapter.getVideos()) {
                VideoListFgtChildrenViewHolder row = new VideoListFgtChildrenViewHolder(this);
                row.getRootView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(video.getPolyvId(), video.getTitle());
                    }
                });
                videoRows.add(row);
                llCourse.addView(row.getRootView());
            }
        }
        refreshVideoRows();
    }

    /** 课程的每个视频配上它的下载记录；章节的最后一条为selected，最后打开的一条高亮 */
    private void refreshVideoRows() {
        if (course == null) {
            return;
        }
        int index = 0;
        for (ChaptersBean chapter : course.getVideoCategory().getChapters()) {
            List<VideoItemBean> videos = chapter.getVideos();
            for (int i = 0; i < videos.size(); i++) {
                VideoItemBean video = videos.get(i);
                // A live manager record wins. Only when the manager has none does a finished
                // record from the store supply the info, and with neither the row gets null.
                VideoDownloadInfo info = manager.getDownloadInfo(video.getPolyvId());
                DownloadedVideoInfo finished = DownloadedVideoStore.getInstance().find(video.getPolyvId());
                if (info == null && finished != null) {
                    info = finished.getDownloadInfo();
                }
                // Row k is the k-th video overall. For example, chapters with 3 and 2 videos use
                // rows 0 to 2 and then rows 3 to 4.
                VideoListFgtChildrenViewHolder row = videoRows.get(index++);
                row.setItemData(i == videos.size() - 1, video.getPolyvId().equals(lastOpened), video, info);
                row.refreshView();
            }
        }
    }

    private void refreshLists() {
        downloading.clear();
        // Finished records stay out of this list even while the manager still holds them; they
        // appear in the downloaded list from the store instead.
        for (VideoDownloadInfo info : manager.getDownloadInfoMap().values()) {
            if (info.getDownloadStatus() != DownloadStatus.Finished) {
                downloading.add(info);
            }
        }
        downloaded.clear();
        downloaded.addAll(DownloadedVideoStore.getInstance().getAll());
        rvDownloading.getAdapter().notifyDataSetChanged();
        rvDownloaded.getAdapter().notifyDataSetChanged();
        findViewById(R.id.btn_delete).setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    /** 下载引擎发来的记录：进度只刷新对应的条目，列表有增减时整体刷新 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadInfo(VideoDownloadInfo info) {
        // indexOf uses VideoDownloadInfo equality. A record that is not in the list gives -1 and
        // forces a full refresh.
        int position = downloading.indexOf(info);
        DownloadStatus status = info.getDownloadStatus();
        // Finished and Canceled change which list a record belongs in, so they always take the
        // full-refresh path. Any other status of a listed record only redraws its row; for
        // example, a progress tick at position 2 touches only holder 2.
        if (position >= 0 && status != DownloadStatus.Finished && status != DownloadStatus.Canceled) {
            VideoDownloadingViewHolder holder = (VideoDownloadingViewHolder) rvDownloading.findViewHolderForAdapterPosition(position);
            // Rows that are scrolled off screen have no holder here and pick up the new state when
            // they are next bound.
            if (holder != null) {
                holder.setInfo(info, true);
            }
        } else {
            refreshLists();
        }
        // Course rows also show download state, so they are redrawn after either branch.
        refreshVideoRows();
    }

    /** 打开视频：已下载的用本地文件，否则用服务器上的 */
    private void open(String videoId, String title) {
        lastOpened = videoId;
        Uri uri = DownloadedVideoStore.getInstance().find(videoId) != null
                ? Uri.fromFile(VideoFileUtils.getFile(title)) : Uri.parse(VideoDownloader.getVideoUrl(videoId));
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"));
        // Redraws so the row for the new lastOpened is highlighted.
        refreshVideoRows();
    }

    @Override
    public void onItemClick(Object data, int position, int viewType) {
        // Only downloaded items react to a plain click.
        if (data instanceof DownloadedVideoInfo) {
            DownloadedVideoInfo video = (DownloadedVideoInfo) data;
            if (!selecting) {
                open(video.getDownloadInfo().getVideoId(), video.getDownloadInfo().getTitle());
            } else if (!checked.remove(video)) {
                checked.add(video);
            }
            rvDownloaded.getAdapter().notifyItemChanged(position);
        }
    }

    @Override
    public boolean onItemLongClick(Object data, int position, int viewType) {
        // A long click on a downloading item deletes that download through the service. Any other
        // data is cast to DownloadedVideoInfo and starts selection mode with that item already
        // ticked.
        if (data instanceof VideoDownloadInfo) {
            DownloadService.startAction(this, VideoDetailBean.VideoBean.create((VideoDownloadInfo) data),
                    DownloadActions.DownloadAction.Delete);
        } else {
            selecting = true;
            checked.add((DownloadedVideoInfo) data);
            // Shows the delete button and rebinds every row so the checkboxes appear.
            refreshLists();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start_all) {
            DownloadService.startBatchAction(this, DownloadActions.BatchAction.StartAll);
        } else if (id == R.id.btn_pause_all) {
            DownloadService.startBatchAction(this, DownloadActions.BatchAction.PauseAll);
        } else if (id == R.id.btn_cancel_all) {
            DownloadService.startBatchAction(this, DownloadActions.BatchAction.CancelAll);
        } else {
            for (DownloadedVideoInfo video : checked) {
                DownloadedVideoStore.getInstance().delete(video);
            }
            checked.clear();
            selecting = false;
            refreshLists();
            refreshVideoRows();
        }
    }
}
