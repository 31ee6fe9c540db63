/*
 * Returns a new Notification.Builder tied to the given channel id on each call; this two-argument
 * constructor needs API level 26 or higher.
 */
package com.ralnora.lockmeout.services;

import android.app.Notification;
import android.content.Context;

/**
 * Shared notification builder helpers.
 */
public abstract class NotificationBuilders {

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
