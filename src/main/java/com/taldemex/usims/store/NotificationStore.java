/*
 * Fetches, removes and refreshes user notifications, and registers a Firebase token together with
 * this device's installation id. Notification replies are parsed into Notification objects for a
 * ResponseListener. Request methods start a BaseTask with this store as callback, and
 * parseResponse dispatches on the request ID. Notifications live in one static list that every
 * instance shares and the static getter exposes; each notification reply replaces its whole
 * content.
 */
package com.taldemex.usims.store;

import android.content.Context;
import android.util.Log;

import com.taldemex.usims.Constants;
import com.taldemex.usims.Object.Notification;
import com.taldemex.usims.connexion.BaseStore;
import com.taldemex.usims.connexion.BaseTask;
import com.taldemex.usims.connexion.RequestType;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.user.Installation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStore extends BaseStore {
    /**
     * Handed to the listener on failure and for successful replies to any request other than a
     * notification list.
     */
    private static List<Object> empty = new ArrayList<>();
    private static ArrayList<Object> notifications = new ArrayList<Object>();


    public NotificationStore(ResponseListener listener, Context ctx) {
        super(listener, ctx);
    }

    public void getNotifications(int requestID, boolean forceUpdate,int limit,int offset) {
        // The cache ignores limit and offset, so while it is non-empty a non-forced call returns
        // the last parsed page, whatever page is asked for; limit 20 and offset 40 reach the
        // server as ?limit=20&offset=40 only when a request is made.
        if (!notifications.isEmpty() && !forceUpdate) {
            getListener().responseReady(requestID, true, "", notifications);
        } else {
            new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.getNotificationsURL+"?limit="+limit+"&offset="+offset);
        }
    }

    public void removeNotification(int requestID, String notificationID) {
        HashMap<String, String> params = new HashMap<>();
        // "" + notificationID sends the text "null" for a null id.
        params.put("notification_id", "" + notificationID);
        new BaseTask(params, requestID, context, true, new RequestType(0), this).execute(Constants.removeNotificationsURL);
    }

    public void refreshNotification(int requestID) {
        new BaseTask(null, requestID, context, true, new RequestType(0), this).execute(Constants.refreshNotificationsURL);
    }

    public void setFirebaseToken(int requestID,String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("firebase_token", "" + token);
        params.put("device_token", getDeviceId());
        new BaseTask(params, requestID, context, true, new RequestType(0), this).execute(Constants.setFirebaseTokenURL);
    }

    /**
     * Supplies the device_token parameter sent alongside the Firebase token.
     */
    private String getDeviceId() {
        return Installation.id(context.get());
    }

    /**
     * Returns the live static list rather than a copy, so callers see it cleared and refilled by
     * later replies.
     */
    public static ArrayList<Object> getNotifications() {
        return notifications;
    }

    @Override
    public void parseResponse(int requestID, String response) throws JSONException {
        JSONObject jsonResponse;
        Log.d("responsejson", response);
        jsonResponse = new JSONObject(response);
        // A reply with no Status key gives no callback.
        if (jsonResponse.has("Status")) {
            boolean isSuccess = jsonResponse.getBoolean("Status");
            if (isSuccess) {
                if (requestID == Constants.getNotifications || requestID == Constants.getMoreNotifications) {
                    // Both first and further pages clear the list first, so a later page replaces
                    // earlier items rather than adding to them.
                    notifications.clear();
                    JSONArray allNotifications = jsonResponse.getJSONArray("Result");
                    String count = jsonResponse.getString("Count");
                    // The total Count goes out through stringReady under the getCountNotifications
                    // ID before any item is parsed, so it is reported even if a later item throws.
                    getListener().stringReady(Constants.getCountNotifications, true,"Success", count);
                    for (int i = 0; i < allNotifications.length(); i++) {
                        JSONObject notification = (JSONObject) allNotifications.get(i);
                        String notificationId = notification.getString("id");
                        String notificationText = notification.getString("text");
                        String notificationImage = notification.getString("image");
                        boolean unopened = notification.getBoolean("unopened");
                        JSONObject notificationType = (JSONObject) notification.get("notification_type");
                        String notificationTypeId = notificationType.getString("id");
                        String notificationTypeDescription = notificationType.getString("description");
                        String notificationRelatedId = notification.getString("related_id");
                        String notificationDate = notification.getString("date");
                        Log.d("notificationdate", notificationDate);
                        // A new formatter is made for each item and the Z pattern expects a
                        // numeric zone offset; a parse failure only prints a stack trace and
                        // leaves date null in the Notification.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date date = null;
                        try {
                            date = inputFormat.parse(notificationDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // unopened is inverted here, so the Notification gets true for an opened
                        // one.
                        Notification n = new Notification(notificationId, notificationText, notificationImage,
                                notificationTypeDescription, notificationRelatedId, !unopened, date);
                        notifications.add(n);

                    }

                    getListener().responseReady(requestID, true, "", notifications);
                }else {
                    // Any other request ID with a successful reply gets the raw response as
                    // message and the shared empty list.
                    getListener().responseReady(requestID, true, response, empty);
                }
                return;
            } else {
                // Status false: the listener gets a failure with an empty message and the shared empty list.
                getListener().responseReady(requestID, false, "", empty);
            }
        }
    }
}
