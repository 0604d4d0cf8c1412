/*
 * Shows one downloaded video as a selectable list row with its cover, title, a duration-and-size
 * line and the saved play position. bindData fills the views and registers the holder as the
 * record's image-URL observer. When no cover URL is known, loadImage asks the record to fetch it,
 * and onImageUrlReady reloads the cover once it arrives. Clicks and long clicks are forwarded to
 * the listener given to setItemListener.
 */
package com.tellenix.ui.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.tellenix.baoxiandaili.R;
import com.tellenix.ui.listener.OnItemClickListener;
import com.tellenix.ui.listener.OnItemLongClickListener;
import com.tellenix.ui.viewholder.base.SelectableViewHolder;
import com.tellenix.util.StringUtil;
import com.tellenix.util.TimeUtil;
import com.tellenix.video.model.DownloadedVideoInfo;
import com.tellenix.video.model.VideoDownloadInfo;
import com.tellenix.video.model.VideoPlayInfoBean;

/**
 * 已下载视频的条目
 */
public class VideoDownloadedViewHolder extends SelectableViewHolder<DownloadedVideoInfo>
        implements VideoDownloadInfo.OnImageUrlAlreadyObserver {

    @Bind(R.id.cb_select)
    ImageView mCheckBox;
    @Bind(R.id.iv_image)
    ImageView mIvImage;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.tv_video_desc)
    TextView mTvVideoDesc;
    @Bind(R.id.tv_play_progress)
    TextView mTvPlayProgress;
    /**
     * Receives row clicks; it gets long clicks only when the same object also implements
     * OnItemLongClickListener.
     */
    private OnItemClickListener itemListener;

    public VideoDownloadedViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * With a cover URL, Picasso loads it and shows the placeholder both while loading and on
     * failure. Without one, the placeholder is shown, the record is asked to fetch the URL again,
     * and onImageUrlReady calls back here. Does nothing when there is no download info.
     */
    private void loadImage() {
        VideoDownloadInfo info = data.getDownloadInfo();
        if (info != null) {
            if (StringUtil.isNotEmpty(info.getImgUrl())) {
                Picasso.with(mIvImage.getContext()).load(info.getImgUrl())
                        .placeholder(R.drawable.place_download_video_image)
                        .error(R.drawable.place_download_video_image)
                        .into(mIvImage);
            } else {
                // Cancelling any pending Picasso request first stops an earlier load into this
                // ImageView from later replacing the placeholder.
                Picasso.with(mIvImage.getContext()).cancelRequest(mIvImage);
                mIvImage.setImageResource(R.drawable.place_download_video_image);
                info.downloadImageUrlAgaing();
            }
        }
    }

    @Override
    public void onItemClick() {
        if (data != null) {
            itemListener.onItemClick(data, getAdapterPosition(), 0);
        }
    }

    public void setItemListener(OnItemClickListener listener) {
        itemListener = listener;
    }

    @Override
    protected void bindData(DownloadedVideoInfo item) {
        VideoDownloadInfo downloadInfo = item.getDownloadInfo();
        loadImage();
        mTvTitle.setText(downloadInfo.getTitle());
        long duration = downloadInfo.getDuration();

        downloadInfo.setOnImageUrlAlreadyObserver(this);
        // A play record replaces the download's duration with its own and shows the saved position
        // after 播放至. The label is unselected here and selected in the not-watched case, so the two
        // cases differ in selected state.
        VideoPlayInfoBean videoPlayInfoBean = data.getVideoPlayInfoBean();
        if (videoPlayInfoBean != null) {
            duration = videoPlayInfoBean.getDuration();
            mTvPlayProgress.setText("播放至" + TimeUtil.formatDuration(videoPlayInfoBean.getPosition()));
            mTvPlayProgress.setSelected(false);

        } else {
            mTvPlayProgress.setText(R.string.HasNotWatch);
            mTvPlayProgress.setSelected(true);
        }
        // Produces "<duration> | <size>", using the duration chosen above and the size text from
        // the download record.
        mTvVideoDesc.setText(String.format("%s | %s", TimeUtil.formatDuration(duration), downloadInfo.getFielSizeDesc(mTvVideoDesc.getContext())));
    }


    @Override
    public void onImageUrlReady(VideoDownloadInfo downloadInfo) {
        // mIvImage is null after unbind, so a late callback is dropped; posting runs loadImage on
        // the view's UI thread.
        if (mIvImage != null) mIvImage.post(new Runnable() {
            @Override
            public void run() {
                loadImage();
            }
        });
    }

    @Override
    public void setCheckBoxVisible(boolean visible) {
        if (visible) {
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            // Clearing the selected state on hide means the box shows unchecked when next made
            // visible, unless setChecked is called.
            mCheckBox.setSelected(false);
            mCheckBox.setVisibility(View.GONE);
        }

    }

    @Override
    public void setChecked(boolean isChecked) {
        // The check mark is the ImageView's selected state, not a CheckBox check.
        mCheckBox.setSelected(isChecked);
    }

    @Override
    public boolean onItemLongClick() {
        if (data == null) return false;//如果当前条目为空，就不搞了
        // Returns false, leaving the long click unconsumed, when the listener cannot take long
        // clicks; the extra argument passed is always 0.
        if (itemListener instanceof OnItemLongClickListener) {
            return ((OnItemLongClickListener) itemListener).onItemLongClick(data, getAdapterPosition(), 0);
        } else {
            return false;
        }
    }
}
