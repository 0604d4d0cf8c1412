/*
 * Long-click counterpart of OnItemClickListener that returns a boolean result.
 */
package com.tellenix.ui.listener;

public interface OnItemLongClickListener {

    boolean onItemLongClick(Object data, int position, int viewType);
}
