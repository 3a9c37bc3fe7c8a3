/*
 * Reports an outcome: onAccept carries an int id, while onReject carries nothing.
 */
package com.taldemex.usims.listener;

public interface OnFragmentResult {
    void onAccept(int id);
    void onReject();
}
