/*
 * Shows one video of a chapter list with its title, a highlight state and a round progress control
 * that starts, pauses, resumes, retries or deletes its download. The caller stores the row's state
 * with setItemData and then calls refreshView, which redraws the title and hands off to
 * updateState. There, the video's role and its matching download record choose between a fixed
 * icon and the state-driven arc drawn by updateProgressArc. A tap on the arc goes to
 * onDownloadAction when a record exists and to startDownload when none does.
 */
package com.tellenix.ui.viewholder;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tellenix.baoxiandaili.R;
import com.tellenix.bean.VideoDetail;
import com.tellenix.bean.VideoDetailBean;
import com.tellenix.business.download.DownloadActions;
import com.tellenix.business.download.VideoDownloadManager;
import com.tellenix.service.DownloadService;
import com.tellenix.ui.view.ProgressArc;
import com.tellenix.util.LogUtils;
import com.tellenix.util.ToastUtils;
import com.tellenix.video.model.VideoDownloadInfo;

/**
 * 视频列表的子条目，显示视频标题和下载状态
 */
public class VideoListFgtChildrenViewHolder extends LayoutViewHolder implements View.OnClickListener {
    @Bind(R.id.ll_video_list_item)
    View mLlVideoItem;
    @Bind(R.id.tb_left_top)
    ImageView mTbLeftTop;
    @Bind(R.id.tb_left_center)
    ImageView mTbLeftCenter;
    @Bind(R.id.tb_left_bottom)
    ImageView mTbLeftBottom;
    @Bind(R.id.tv_centre)
    TextView mTvCentre;
    @Bind(R.id.item_action)
    RelativeLayout mRlaction;
    @Bind(R.id.progress_arc)
    ProgressArc mProgressArc;

    /**
     * Set by setItemData; refreshView and the click paths read it without a null check, so
     * setItemData must run first.
     */
    private VideoDetail.VideoCategory.ChaptersBean.VideoItemBean videoItem;
    /**
     * Null when the video has no download record; onClick then starts a new download instead.
     */
    @Nullable
    private VideoDownloadInfo downloadInfo;//当前条目对应的下载信息
    private boolean selected;
    private boolean highlighted;


    public VideoListFgtChildrenViewHolder(Context context) {
        super(context);
        ButterKnife.bind(this, getRootView());
        // Only the arc receives taps for download actions; the row container's click is triggered
        // from code through performClick.
        mProgressArc.setOnClickListener(this);
        initArc();
    }

    /**
     * 更新条目的状态
     *
     * @param downloadInfo 该条目对应的下载信息
     */
    private void updateState(VideoDownloadInfo downloadInfo) {
        // Roles 0 and 2 always show the ic_audition_blue icon, whatever the download record says;
        // any other role goes on to the download checks.
        if (videoItem.getRole() == 0 || videoItem.getRole() == 2) {
            mProgressArc.setForegroundResource(R.drawable.ic_audition_blue);
            mProgressArc.setStyle(-1);
        } else {
            // A record counts only when its video id equals this item's getPolyvId value, ignoring
            // case; otherwise the plain download icon shows.
            if (downloadInfo == null || !downloadInfo.getVideoId().equalsIgnoreCase(videoItem.getPolyvId()))
            {
                mProgressArc.setForegroundResource(R.drawable.ic_download);
                mProgressArc.setStyle(-1);
            } else
            {
                // The action area is made clickable before the arc is drawn, because the finished
                // state in updateProgressArc turns it back off.
                mRlaction.setClickable(true);
                updateProgressArc(downloadInfo);
            }

        }

    }

    /**
     * 1. 更新圆圈的样式
     * 2. 更新中间前景的样式
     */
    private void updateProgressArc(VideoDownloadInfo downloadInfo) {
        mProgressArc.setTag(this.downloadInfo.getState());
        // 按下载状态码设置前景图标和圆圈样式
        switch (downloadInfo.getState()) {
            case VideoDownloadManager.STATE_NONE:
                mProgressArc.setForegroundResource(R.drawable.ic_download);
                mProgressArc.setStyle(-1);
                break;
            case 300:
                mProgressArc.setForegroundResource(R.drawable.ic_resume);
                mProgressArc.setStyle(-1);
                break;
            case VideoDownloadManager.STATE_ERROR:
                mProgressArc.setForegroundResource(R.drawable.ic_redownload);
                mProgressArc.setStyle(-1);
                break;
            case VideoDownloadManager.STATE_WAITING:
                mProgressArc.setForegroundResource(R.drawable.ic_pause);
                mProgressArc.setStyle(1);
                mProgressArc.setProgress(downloadInfo.getProgress(), false);
                break;
            case VideoDownloadManager.STATE_DOWNLOADING:
                mProgressArc.setForegroundResource(R.drawable.ic_pause);
                mProgressArc.setStyle(0);
                // Downloading passes the progress divided by 100, so 45 becomes 0.45f.
                mProgressArc.setProgress(downloadInfo.getProgress() / 100f, false);
                break;
            case VideoDownloadManager.STATE_FINISHED:
                mProgressArc.setForegroundResource(R.drawable.ic_download_finish);
                mProgressArc.setStyle(-1);
                mRlaction.setClickable(false);
                break;

        }

    }

    /**
     * 按下载状态执行对应的下载操作，已完成时点击条目
     */
    private void onDownloadAction(VideoDownloadInfo downloadInfo) {
        // Commands are keyed by a VideoBean built from the list item, not from the download
        // record.
        VideoDetailBean.VideoBean videoBean = VideoDetailBean.VideoBean.create(videoItem);
        // Dispatch uses the DownloadStatus enum, while updateProgressArc draws from the numeric
        // state code.
        switch (downloadInfo.getDownloadStatus()) {
            case Waiting:
                DownloadService.startAction(context, videoBean, DownloadActions.DownloadAction.Delete);
                break;
            case Downloading:
                DownloadService.startAction(context, videoBean, DownloadActions.DownloadAction.Pause);
                break;
            case Paused:
                DownloadService.startAction(context, videoBean, DownloadActions.DownloadAction.Download);
                break;
            case Finished:
                // A finished download acts like a tap on the row itself and runs whatever click
                // handler the row container has.
                mLlVideoItem.performClick();
                break;
            case Error:
                DownloadService.startAction(context, videoBean, DownloadActions.DownloadAction.ErrorRetry);
                break;
            case Canceled:
                // A canceled download is started again with Download, the same as a paused one.
                DownloadService.startAction(context, videoBean, DownloadActions.DownloadAction.Download);
                break;

        }
    }

    /**
     * 初始化圆圈控件
     */
    private void initArc() {
        // getDimension returns pixels as a float; the cast truncates it to whole pixels for the
        // diameter.
        int arcWidth = (int) context.getResources().getDimension(R.dimen.progress_arc_width);
        mProgressArc.setArcDiameter(arcWidth);
        mProgressArc.setProgressColor(context.getResources().getColor(R.color.downloadProgress));
        mProgressArc.setForegroundResource(R.drawable.ic_download);
        mProgressArc.setStyle(-1);
    }

    /**
     * 没有下载记录,开始下载
     */
    private void startDownload() {
        // Only role 1 may download; every other role performs the row's click and shows a toast
        // saying there is no download permission.
        if (videoItem.getRole() == 1)
        {
            VideoDetailBean.VideoBean videoBean = VideoDetailBean.VideoBean.create(videoItem);
            DownloadService.startAction(context, videoBean, DownloadActions.DownloadAction.Download);
        }else
        {
            mLlVideoItem.performClick();

            ToastUtils.show("没有下载权限",true);

        }
    }


    @Override
    public void refreshView() {
        if (downloadInfo != null) {
            LogUtils.d(getClass(), "DownloadInfo:" + downloadInfo.toString());
        }
        if (selected) {
            // INVISIBLE rather than GONE keeps the bottom icon's space, so the row does not shift
            // when selection changes.
            mTbLeftBottom.setVisibility(View.INVISIBLE);
        } else {
            mTbLeftBottom.setVisibility(View.VISIBLE);
        }
        if (highlighted) {
            // Highlighting switches the left dot to the solid blue drawable and the title to the
            // primary color; otherwise the small dot and black text are used.
            mTbLeftCenter.setImageResource(R.drawable.circle_solid_blue);
            mTvCentre.setTextColor(context.getResources().getColor(com.pokercc.ccvideo.R.color.colorPrimary));
        } else {
            mTbLeftCenter.setImageResource(R.drawable.cirle_blue_small);
            mTvCentre.setTextColor(context.getResources().getColor(R.color.textColorBlack));
        }
        mTvCentre.setText(videoItem.getTitle());
        updateState(downloadInfo);
    }

    /**
     * @param selected     为true时隐藏底部的图标
     * @param highlighted  是否被高亮
     * @param videoItem    条目数据的来源
     * @param downloadInfo 该条目的下载信息
     */
    public void setItemData(boolean selected, boolean highlighted, VideoDetail.VideoCategory.ChaptersBean.VideoItemBean videoItem, @Nullable VideoDownloadInfo downloadInfo) {
        // Only stores state; nothing is drawn until refreshView runs.
        this.selected = selected;
        this.highlighted = highlighted;
        this.videoItem = videoItem;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_videolist_fgt_children;
    }

    @Override
    public void onClick(View v) {
        // A tap with a download record follows the record's current status; without one,
        // startDownload checks the role first.
        if (downloadInfo != null) {
            onDownloadAction(downloadInfo);
        } else {
            startDownload();
        }
    }
}
