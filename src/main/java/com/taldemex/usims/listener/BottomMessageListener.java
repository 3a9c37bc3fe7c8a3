/*
 * Callback that reports the index of a clicked message to its implementer.
 */
package com.taldemex.usims.listener;

public interface BottomMessageListener {
    public void onMessageClick(int index);
}
