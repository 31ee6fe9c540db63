package com.ralnora.lockmeout.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.Utils;

/**
 * The app's background service. It runs in the foreground, and every client binds the same
 * Messenger, with its own tag as the intent action. Bound clients learn that it runs or stops
 * through the INTENT_BIND_OR_UNBIND broadcast.
 */
public class MonitorService extends Service {
    private static final String TAG = "LockMeOut.MonitorService";
    static final String CHANNEL_MONITOR = "channel_monitor";
    static final int NOTIFICATION_ID_MONITOR = 1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Utils.logDebug(TAG, "handleMessage(" + msg.what + ")");
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logDebug(TAG, "onCreate()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_MONITOR, getString(R.string.channel_monitor_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_MONITOR)
                .setSmallIcon(R.drawable.ic_baseline_phonelink_lock_24px)
                .setContentTitle(getString(R.string.monitor_notification_title))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID_MONITOR, notification);
        sendBindOrUnbind(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean lockoutTimesAlreadyUpdated = intent != null && intent.getBooleanExtra("lockoutTimesAlreadyUpdated", false);
        Utils.logDebug(TAG, "onStartCommand() - lockoutTimesAlreadyUpdated: " + lockoutTimesAlreadyUpdated);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utils.logDebug(TAG, "onBind() - " + intent.getAction());
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        Utils.logDebug(TAG, "onDestroy()");
        sendBindOrUnbind(false);
        super.onDestroy();
    }

    private void sendBindOrUnbind(boolean running) {
        sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND").setPackage(getPackageName())
                .putExtra("running", running));
    }
}
