/*
 * Broadcast receiver whose onReceive does nothing with the Context or Intent it is given.
 */
package com.taldemex.usims.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
