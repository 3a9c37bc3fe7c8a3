/*
 * Runs one HTTP request on a background thread and hands the response body to a BaseStore on the
 * main thread. doInBackground calls ConnectionHelper with the URL in args[0], the params, the
 * request type and the wsse flag. onPostExecute passes the result and request id to
 * store.parseResponse, and if parsing throws a JSONException, it reports a failure with the
 * message "error parsing json" to the store's listener instead.
 */
package com.taldemex.usims.connexion;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taldemex.usims.R;
import com.taldemex.usims.user.NotLoggedInException;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;

public class BaseTask extends AsyncTask<String, Void, String> {
    private HashMap<String, String> params;
    private Integer requestId;
    private WeakReference<Context> context;

    private final boolean wsse;
    private RequestType requestType;
    private BaseStore store;

    public BaseTask(HashMap<String, String> params,Integer requestId, WeakReference<Context> context,
                    boolean wsse, RequestType requestType,BaseStore store) {
        this.params = params;
        this.requestId = requestId;
        this.context = context;
        this.wsse = wsse;
        this.requestType = requestType;
        this.store=store;
    }

    @Override
    protected String doInBackground(String... args) {
        // The context may already have been collected, in which case ConnectionHelper receives
        // null.
        ConnectionHelper agent = new ConnectionHelper(context.get());
        try {
            // Only the first execute argument is read, so the caller must pass the URL first.
            return agent.connectToServer(args[0], params, requestType, wsse);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("errortag", e.getMessage());
        } catch (NotLoggedInException e) {
            e.printStackTrace();
            Log.i("errortag", e.getMessage());
        }
        // On JSON or login errors a 500 error JSON is returned instead, so onPostExecute always
        // gets a string; without a live context its message is empty.
        Context c = context.get();
        return agent.errorJSON(HttpURLConnection.HTTP_INTERNAL_ERROR, c == null ? "" : c.getString(R.string.default_error_message));
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {

            Log.d("parsingjson","requestIdis    "+requestId);
            // This runs on the main thread, so the store receives either the server body or the
            // fallback error JSON built above.
            store.parseResponse(requestId, result);
        } catch (JSONException e) {
            e.printStackTrace();
            // getListener is protected, but BaseTask can call it because both classes share a
            // package.
            store.getListener().responseReady(requestId, false, "error parsing json" , null);
        }
    }
}
