/*
 * Base list holder that remembers its bound item in data, so subclass click handlers can reach the
 * item after binding.
 */
package com.tellenix.ui.viewholder.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 持有一条数据的列表条目
 */
public abstract class DataViewHolder<T> extends RecyclerView.ViewHolder {

    protected T data;

    public DataViewHolder(View itemView) {
        super(itemView);
    }

    /** 先设置data，再调用bindData */
    public void bind(T item) {
        data = item;
        bindData(item);
    }

    protected abstract void bindData(T item);
}
