/*
 * Two callbacks: one for when a Notification arrives, one for when it is clicked.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.Notification;

public interface NotificationListener {
    void onNotificationReceived(Notification notification);
    void onNotificationClicked(Notification notification);
}
