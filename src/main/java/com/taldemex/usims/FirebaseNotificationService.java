/*
 * Receives Firebase Cloud Messaging pushes. Every message is rebroadcast as an FBR-IMAGE intent
 * carrying its "to-update" value, and messages that have a notification part are also shown as a
 * system notification. Showing one increments the shared unread counter, builds a notification
 * that opens MainActivity, downloads a big picture when the "picture_url" data field is set, and
 * posts it on channel "3131".
 */
package com.taldemex.usims;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldemex.usims.viewmodel.NotificationViewModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FirebaseNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // Sent for every message. The action extra is null when the data has no "to-update" key.
        Intent intent = new Intent("FBR-IMAGE");
        intent.putExtra("action", data.get("to-update"));
        Log.d("actiontodo", "message received");
        sendBroadcast(intent);
        // Data-only messages have no notification part (notification is null); they only ask for
        // the refresh above.
        if (notification != null) {
            sendNotification(notification, data);
        }

    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        int largeIcon = R.mipmap.appiconred;
        Bitmap bm = BitmapFactory.decodeResource(getResources(), largeIcon);
        NotificationCompat.Builder builder;
        Log.d("notificationshow", "new notification");
        // Tapping the notification opens MainActivity and clears any activities above an existing
        // instance.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag, so FLAG_IMMUTABLE is used there, and
        // older versions use FLAG_UPDATE_CURRENT. Request code 0 is shared by every notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        }

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The unread counter is incremented before the notification is built. Only messages with a
        // notification part get here; data-only messages are not counted.
        NotificationViewModel.incrementCount();

        // Channel id "3131" must match the channel created below, or the notification is not shown
        // on Android 8 and later.
        builder = new NotificationCompat.Builder(this, "3131")
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(uri)
                .setContentIntent(pendingIntent)
                .setContentInfo(notification.getTitle())
                .setLights(Color.RED, 1000, 300)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.appiconredtransparent)
                .setLargeIcon(bm);

        // The picture is fetched on the calling thread before posting. An IOException is printed,
        // and the notification is still posted without the big picture.
        try {
            Bitmap myBitmap;
            String url = data.get("picture_url");
            if (url != null && !"".equals(url)) {
                URL bitmap_url = new URL(url);
                InputStream inputStream = bitmap_url.openConnection().getInputStream();
                myBitmap = BitmapFactory.decodeStream(inputStream);
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(myBitmap).setSummaryText(notification.getBody()));

                Log.d("notificationshow", "yes");

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created again for each notification. Creating an existing id again does
        // not reset the importance the user has set.
        NotificationChannel notificationChannel = new NotificationChannel("3131", "usims", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("channel description");

        notificationChannel.setShowBadge(true);
        notificationChannel.canShowBadge();
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);


        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

        manager.createNotificationChannel(notificationChannel);
        // A fixed id of 0 means each new notification replaces the previous one.
        manager.notify(0, builder.build());
    }


    /**
     * The refreshed token is only logged.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("newtokenfirebase", "Refreshed token: " + token);
    }
}
