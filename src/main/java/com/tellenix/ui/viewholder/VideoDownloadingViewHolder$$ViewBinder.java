/*
 * Wires the six views of a downloading-video row (status icon, cover, title, progress bar,
 * progress text and speed text) into a VideoDownloadingViewHolder, and clears them on unbind.
 */
package com.tellenix.ui.viewholder;

import android.view.View;

import butterknife.ButterKnife;

import com.tellenix.baoxiandaili.R;

public class VideoDownloadingViewHolder$$ViewBinder<T extends VideoDownloadingViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.iv_status, "field 'mIvStatus'");
        target.mIvStatus = finder.castView(view, R.id.iv_status, "field 'mIvStatus'");
        view = finder.findRequiredView(source, R.id.iv_image, "field 'mIvImage'");
        target.mIvImage = finder.castView(view, R.id.iv_image, "field 'mIvImage'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
        target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
        // The progress bar is cast to the field's ProgressBar type; a view of another type fails
        // the cast, and this description appears in the error.
        view = finder.findRequiredView(source, R.id.pb_downloading, "field 'mPbDownloading'");
        target.mPbDownloading = finder.castView(view, R.id.pb_downloading, "field 'mPbDownloading'");
        view = finder.findRequiredView(source, R.id.tv_progress_desc, "field 'mTvProgressDesc'");
        target.mTvProgressDesc = finder.castView(view, R.id.tv_progress_desc, "field 'mTvProgressDesc'");
        view = finder.findRequiredView(source, R.id.tv_downloading_speed, "field 'mTvDownloadingSpeed'");
        target.mTvDownloadingSpeed = finder.castView(view, R.id.tv_downloading_speed, "field 'mTvDownloadingSpeed'");
    }

    /**
     * Nulling the fields drops the holder's view references;
     * VideoDownloadingViewHolder.onImageUrlReady checks mIvImage for null because of this.
     */
    @Override public void unbind(T target) {
        target.mIvStatus = null;
        target.mIvImage = null;
        target.mTvTitle = null;
        target.mPbDownloading = null;
        target.mTvProgressDesc = null;
        target.mTvDownloadingSpeed = null;
    }
}
