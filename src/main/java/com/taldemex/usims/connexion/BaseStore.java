/*
 * Base for stores that turn a raw server response into results for a ResponseListener. BaseTask
 * calls parseResponse with the request id and response body, and reports a parse failure through
 * getListener.
 */
package com.taldemex.usims.connexion;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public abstract class BaseStore {

    private ResponseListener listener;
    /**
     * Held weakly so a store does not keep an activity alive; get() can return null once the
     * context is gone.
     */
    public WeakReference<Context> context;

    public abstract void  parseResponse(int requestId,String response) throws JSONException;

    public BaseStore(ResponseListener listener, Context context) {
        this.listener = listener;
        this.context=new WeakReference<>(context);

    }

    protected ResponseListener getListener() {
        return listener;
    }

    protected void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context=new WeakReference<>(context);
    }




}
