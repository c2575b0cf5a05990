/*
 * Posts the app's notifications to the user, one for each id, and clears them.
 */
package com.zenrilia.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.cynelor.R;

@Singleton
public class UserNotificationManager {

    private static final String CHANNEL = "personalization";

    private final Application mContext;
    private final NotificationManager mManager;

    @Inject
    public UserNotificationManager(Application context) {
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.notif_personalize), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /** Shows text under the title that id names; a tap opens intent. */
    @SuppressWarnings("deprecation")
    public void showNotification(int id, String text, PendingIntent intent) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(mContext, CHANNEL) : new Notification.Builder(mContext);
        mManager.notify(id, builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(mContext.getString(id)).setContentText(text)
                .setContentIntent(intent).setAutoCancel(true).build());
    }

    public void clearNotification(int id) {
        mManager.cancel(id);
    }
}
