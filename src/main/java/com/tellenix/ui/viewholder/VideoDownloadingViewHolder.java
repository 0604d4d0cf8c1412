/*
 * Shows one video download in progress as a list row and turns taps into download commands.
 * setInfo either rebinds everything or refreshes only the progress bar, texts and status icon.
 * Both paths read the shared data field, so it is assigned first. A tap notifies the item listener
 * and then checks that the record belongs to the current user before sending a pause, resume or
 * retry action to DownloadService. The cover uses the same fetch-again-and-observe scheme as the
 * downloaded row.
 */
package com.tellenix.ui.viewholder;

import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.tellenix.baoxiandaili.R;
import com.tellenix.bean.VideoDetailBean;
import com.tellenix.business.download.DownloadActions;
import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.global.EverStarApplication;
import com.tellenix.service.DownloadService;
import com.tellenix.ui.listener.OnItemClickListener;
import com.tellenix.ui.listener.OnItemLongClickListener;
import com.tellenix.ui.viewholder.base.DataViewHolder;
import com.tellenix.util.StringUtil;
import com.tellenix.util.ToastUtils;
import com.tellenix.video.model.VideoDownloadInfo;

/**
 * 正在下载中的viewholder
 */
public class VideoDownloadingViewHolder extends DataViewHolder<VideoDownloadInfo> implements View.OnClickListener, View.OnLongClickListener, VideoDownloadInfo.OnImageUrlAlreadyObserver {

    @Bind(R.id.iv_status)
    ImageView mIvStatus;
    @Bind(R.id.iv_image)
    ImageView mIvImage;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.pb_downloading)
    ProgressBar mPbDownloading;
    @Bind(R.id.tv_progress_desc)
    TextView mTvProgressDesc;
    @Bind(R.id.tv_downloading_speed)
    TextView mTvDownloadingSpeed;
    private OnItemClickListener itemListener;

    public VideoDownloadingViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        // The whole row is the click target, routed to onClick and onLongClick below.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    private void updateStatus() {
        DownloadStatus status = data.getDownloadStatus();
        // The last applied status is cached in the icon's tag, so the icon and bar are reset only
        // when the status changes. Because the values are enum constants, the identity compare
        // works, and the null tag of a fresh view makes the first call always apply.
        if (status != mIvStatus.getTag()) {
            mIvStatus.setImageResource(status.getDrawbleRes());
            mPbDownloading.setSelected(status == DownloadStatus.Downloading);
            mIvStatus.setTag(status);
        }
    }

    private void loadImage() {
        if (data != null) {
            if (StringUtil.isNotEmpty(data.getImgUrl())) {
                Picasso.with(mIvImage.getContext()).load(data.getImgUrl())
                        .placeholder(R.drawable.place_download_video_image)
                        .error(R.drawable.place_download_video_image)
                        .into(mIvImage);
            } else {
                Picasso.with(mIvImage.getContext()).cancelRequest(mIvImage);
                mIvImage.setImageResource(R.drawable.place_download_video_image);
                data.downloadImageUrlAgaing();
            }
        }

    }

    private void updateProgress(VideoDownloadInfo info) {
        mPbDownloading.setProgress(info.getProgress());
        mTvProgressDesc.setText(info.getProgressText(mTvProgressDesc.getContext()));
        if (info.getDownloadStatus() == DownloadStatus.Downloading) {
            // While downloading, a speed of zero shows the connecting text; otherwise the
            // bytes-per-second value is formatted by Android's Formatter with /s appended. Any
            // other status shows its own string resource.
            if (info.getDownloadSpeed() == 0) {
                mTvDownloadingSpeed.setText(R.string.conecting);
            } else {
                mTvDownloadingSpeed.setText(Formatter.formatFileSize(mTvDownloadingSpeed.getContext(), info.getDownloadSpeed()) + "/s");
            }
        } else {
            mTvDownloadingSpeed.setText(info.getDownloadStatus().getStrRes());
        }
    }

    public void setItemListener(OnItemClickListener listener) {
        itemListener = listener;
    }


    @Override
    public void onImageUrlReady(VideoDownloadInfo downloadInfo) {
        if (mIvImage != null) mIvImage.post(new Runnable() {
            @Override
            public void run() {
                loadImage();
            }
        });

    }

    /**
     * 将下载信息设置到条目中
     *
     * @param updateOnly 是否仅更细下载进度
     */
    public void setInfo(VideoDownloadInfo data, boolean updateOnly) {
        // Assigned before either path because updateStatus and loadImage read the field rather
        // than the argument.
        this.data = data;
        if (updateOnly) {
            // The update-only path skips the cover, the title and the observer registration.
            updateProgress(data);
            updateStatus();
        } else {
            bind(data);
        }
    }

    @Override
    protected void bindData(VideoDownloadInfo model) {
        bindInfo(model);
    }

    protected void bindInfo(VideoDownloadInfo info) {
        loadImage();
        updateStatus();
        mTvTitle.setText(info.getTitle());
        updateProgress(info);
        // Registering the observer lets a cover URL fetched later reach onImageUrlReady.
        info.setOnImageUrlAlreadyObserver(this);
    }


    @Override
    public void onClick(View v) {
        if (data != null) {
            // The listener is told before the account check, so it sees taps even on records saved
            // under another user.
            itemListener.onItemClick(data, getAdapterPosition(), 0);

            // A record whose username differs from the one in EverStarApplication.userInfo gets a
            // toast and no download action.
            if (!data.isUsernameMatch(EverStarApplication.userInfo.getUsername())) {
                ToastUtils.show(mIvImage.getResources().getString(R.string.downloadinfoVideoAccountNotMatch), false);
                return;
            }

            //处理自身的点击事件
            DownloadActions.DownloadAction action = null;
            // Downloading maps to Pause, Paused to Download and Error to ErrorRetry; any other
            // status leaves action null, and nothing is sent.
            switch (data.getDownloadStatus()) {
                case Downloading:
                    action = DownloadActions.DownloadAction.Pause;
                    break;
                case Paused:
                    action = DownloadActions.DownloadAction.Download;
                    break;
                case Error:
                    action = DownloadActions.DownloadAction.ErrorRetry;
                    break;
            }
            if (action != null) {
                // The command carries a VideoBean built from this record.
                VideoDetailBean.VideoBean videoBean = VideoDetailBean.VideoBean.create(data);
                DownloadService.startAction(itemView.getContext(), videoBean, action);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (data == null) return false;//如果当前条目为空，就不搞了
        // Long clicks are consumed only when a record is bound and the listener also handles long
        // clicks.
        if (itemListener instanceof OnItemLongClickListener) {
            return ((OnItemLongClickListener) itemListener).onItemLongClick(data, getAdapterPosition(), 0);
        } else {
            return false;
        }
    }
}
