/*
 * Logs every broadcast it receives and shows it in a long toast, as the action followed by the
 * whole intent written as a URI.
 */
package com.taldemex.usims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class UsimsBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG ="UsimsBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        StringBuilder builder = new StringBuilder();
        builder.append("Action: " + intent.getAction() + "\n");

        // URI_INTENT_SCHEME gives the "intent:" form, which encodes the action, data and extras
        // into one string.
        String url = intent.toUri(Intent.URI_INTENT_SCHEME);

        builder.append("URI: " + url + "\n");
        String log = builder.toString();
        Log.d(TAG, log);
        Toast.makeText(context, log, Toast.LENGTH_LONG).show();
    }
}
