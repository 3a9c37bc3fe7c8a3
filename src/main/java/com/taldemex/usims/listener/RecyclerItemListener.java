/*
 * Callback that reports the index of a clicked list item.
 */
package com.taldemex.usims.listener;

public interface RecyclerItemListener {
    void onItemClick(int index);
}
