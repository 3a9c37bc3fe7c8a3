package com.taldemex.usims.listener;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.taldemex.usims.Constants;

/**
 * Keeps Constants.isNetworkConnected in step with default-network callbacks.
 */
public class CheckNetwork {
    Context context;
    
    public CheckNetwork(Context context){
        this.context = context;
    }

    public void registerNetworkCallback(){
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) ;
            // The callbacks run later, and onAvailable may come before the line after this call.
            connMgr.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Constants.isNetworkConnected = true; // Global Static Variable
                }
                
                @Override
                public void onLost(Network network) {
                    Constants.isNetworkConnected = false; // Global Static Variable
                }
            });
            // The flag is set from the current default network straight after registering, so an
            // onAvailable that ran before this line leaves it true.
            Constants.isNetworkConnected = connMgr.getActiveNetwork() != null; // Global Static Variable
        }
        catch (Exception e){
            // If registration fails, the app is treated as offline.
            Constants.isNetworkConnected = false;
        }
    }
}
