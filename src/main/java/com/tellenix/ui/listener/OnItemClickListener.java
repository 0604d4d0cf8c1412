/*
 * Callback for a plain click on a list item, with the item's data, adapter position and view type.
 */
package com.tellenix.ui.listener;

public interface OnItemClickListener {

    void onItemClick(Object data, int position, int viewType);
}
