/*
 * Broadcast receiver that only logs: on each broadcast it logs a fixed message, then logs Online
 * or Offline as NetworkUtil.isNetworkAvailable reports, and it sets no field or flag.
 */
package com.taldemex.usims.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taldemex.usims.helpers.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("networkchange", "anything");
        if (NetworkUtil.isNetworkAvailable(context)) {
            Log.d("network state", "Online");
        }

        else {
            Log.d("network state", "Offline");
        }
    }
}
