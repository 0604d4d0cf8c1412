/*
 * Wires the five views of a downloaded-video row into the fields of a VideoDownloadedViewHolder
 * and clears them again. bind looks up each view by id in source, casts it to the field's type and
 * assigns it; unbind sets every field back to null.
 */
package com.tellenix.ui.viewholder;

import android.view.View;

import butterknife.ButterKnife;

import com.tellenix.baoxiandaili.R;

public class VideoDownloadedViewHolder$$ViewBinder<T extends VideoDownloadedViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field description when the id is missing, so
        // every id here must exist in the row layout.
        view = finder.findRequiredView(source, R.id.cb_select, "field 'mCheckBox'");
        target.mCheckBox = finder.castView(view, R.id.cb_select, "field 'mCheckBox'");
        view = finder.findRequiredView(source, R.id.iv_image, "field 'mIvImage'");
        target.mIvImage = finder.castView(view, R.id.iv_image, "field 'mIvImage'");
        view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
        target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
        view = finder.findRequiredView(source, R.id.tv_video_desc, "field 'mTvVideoDesc'");
        target.mTvVideoDesc = finder.castView(view, R.id.tv_video_desc, "field 'mTvVideoDesc'");
        view = finder.findRequiredView(source, R.id.tv_play_progress, "field 'mTvPlayProgress'");
        target.mTvPlayProgress = finder.castView(view, R.id.tv_play_progress, "field 'mTvPlayProgress'");
    }

    @Override public void unbind(T target) {
        target.mCheckBox = null;
        target.mIvImage = null;
        target.mTvTitle = null;
        target.mTvVideoDesc = null;
        target.mTvPlayProgress = null;
    }
}
