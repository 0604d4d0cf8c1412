/*
 * Base for checkable rows. The constructor registers the holder as both click and long-click
 * listener on itemView, and subclasses decide what each click means and how the checkbox is shown.
 */
package com.tellenix.ui.viewholder.base;

import android.view.View;

/**
 * 可勾选的条目；条目自身的点击和长按交给onItemClick和onItemLongClick
 */
public abstract class SelectableViewHolder<T> extends DataViewHolder<T> implements View.OnClickListener, View.OnLongClickListener {

    public SelectableViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        onItemClick();
    }

    @Override
    public boolean onLongClick(View v) {
        // Android treats a true result as a consumed long click.
        return onItemLongClick();
    }

    public abstract void onItemClick();

    public abstract boolean onItemLongClick();

    public abstract void setCheckBoxVisible(boolean visible);

    public abstract void setChecked(boolean isChecked);
}
