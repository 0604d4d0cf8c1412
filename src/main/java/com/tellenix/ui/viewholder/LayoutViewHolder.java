/*
 * Holder outside RecyclerView that inflates its own layout. getLayoutId is called from this
 * constructor, so subclasses must return the id without using their own fields, which are not yet
 * assigned at that point.
 */
package com.tellenix.ui.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 构造时填充getLayoutId()的布局，由子类在refreshView中显示数据
 */
public abstract class LayoutViewHolder {

    protected final Context context;
    private final View rootView;

    public LayoutViewHolder(Context context) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(getLayoutId(), null);
    }

    public View getRootView() {
        return rootView;
    }

    public abstract void refreshView();

    public abstract int getLayoutId();
}
