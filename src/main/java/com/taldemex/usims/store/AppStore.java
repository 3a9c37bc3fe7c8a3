/*
 * Fetches the list of apps and caches it in a static list shared by every AppStore. getAllApps
 * answers from the cache unless it is empty or a reload is asked; otherwise it clears the cache
 * and starts a BaseTask against the apps URL. parseResponse then refills the cache from the
 * "Result" array, but only for Constants.getAllAppsID, and passes it to the listener. A reply with
 * Status false goes to the listener as a failure with its Message and a null list.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.App;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStore extends BaseStore {
    /**
     * Static, so all AppStore instances share one cache, and listeners receive this same list
     * object, not a copy.
     */
    private static List<Object> apps = new ArrayList<>();

    public AppStore(ResponseListener listener, Context context) {
        super(listener, context);
    }

    public void getAllApps(int requestID, boolean reload) {
        if (!apps.isEmpty() && !reload) {
            if(reload){
                apps.clear();
                getListener().responseReady(requestID, true, "", apps);
            }
            else getListener().responseReady(requestID, true, "", apps);
        } else {
            apps.clear();
            new BaseTask(null, requestID, context, false, new RequestType(0), this).execute(Constants.getAllAppsURL);
        }
    }

    @Override
    public void parseResponse(int requestID, String response) throws JSONException {
        Log.d("responsejson", response);
        JSONObject object = new JSONObject(response);
        // A reply without a Status key reaches no listener callback at all.
        if(object.has("Status")){
            boolean Status = object.getBoolean("Status");
            if (!Status) {
                String Message = object.getString("Message");
                getListener().responseReady(requestID, false, Message, null);
                return;
            }
            if(requestID == Constants.getAllAppsID) {
                // Cleared again here, because another request's reply may have filled the shared list
                // after this request started.
                apps.clear();
                JSONArray array = object.getJSONArray("Result");
                for (int i = 0; i < array.length(); i++) {
                    App app = new Gson().fromJson(array.get(i).toString(), App.class);
                    apps.add(app);
                }
                getListener().responseReady(requestID, true, "", apps);
            }
        }
    }
}
