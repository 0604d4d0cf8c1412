/*
 * Wires the seven views of a video-list child row into a VideoListFgtChildrenViewHolder and clears
 * them on unbind. Each view is looked up by id in source and, except for the row container, cast
 * to its field's type.
 */
package com.tellenix.ui.viewholder;

import android.view.View;

import butterknife.ButterKnife;

import com.tellenix.baoxiandaili.R;

public class VideoListFgtChildrenViewHolder$$ViewBinder<T extends VideoListFgtChildrenViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ll_video_list_item, "field 'mLlVideoItem'");
        // mLlVideoItem is a plain View field, so the found view is assigned without a cast.
        target.mLlVideoItem = view;
        view = finder.findRequiredView(source, R.id.tb_left_top, "field 'mTbLeftTop'");
        target.mTbLeftTop = finder.castView(view, R.id.tb_left_top, "field 'mTbLeftTop'");
        view = finder.findRequiredView(source, R.id.tb_left_center, "field 'mTbLeftCenter'");
        target.mTbLeftCenter = finder.castView(view, R.id.tb_left_center, "field 'mTbLeftCenter'");
        view = finder.findRequiredView(source, R.id.tb_left_bottom, "field 'mTbLeftBottom'");
        target.mTbLeftBottom = finder.castView(view, R.id.tb_left_bottom, "field 'mTbLeftBottom'");
        view = finder.findRequiredView(source, R.id.tv_centre, "field 'mTvCentre'");
        target.mTvCentre = finder.castView(view, R.id.tv_centre, "field 'mTvCentre'");
        view = finder.findRequiredView(source, R.id.item_action, "field 'mRlaction'");
        target.mRlaction = finder.castView(view, R.id.item_action, "field 'mRlaction'");
        // The progress arc is cast to the field's ProgressArc type; a layout view of another type
        // fails the cast, and the error names this field.
        view = finder.findRequiredView(source, R.id.progress_arc, "field 'mProgressArc'");
        target.mProgressArc = finder.castView(view, R.id.progress_arc, "field 'mProgressArc'");
    }

    @Override public void unbind(T target) {
        // Clearing all seven fields drops the holder's references to the row's views.
        target.mLlVideoItem = null;
        target.mTbLeftTop = null;
        target.mTbLeftCenter = null;
        target.mTbLeftBottom = null;
        target.mTvCentre = null;
        target.mRlaction = null;
        target.mProgressArc = null;
    }
}
