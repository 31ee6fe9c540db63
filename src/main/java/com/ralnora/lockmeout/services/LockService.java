/*
 * Runs as a started service while a lockout is active, keeping an ongoing foreground notification
 * with a countdown and locking the device through the device admin when the user gets past the
 * keyguard. onCreate reads settings and builds two repeating Handler tasks. It also registers one
 * receiver for screen on, screen off, user present and the end-of-lockout alarm. onStartCommand
 * loads the stored lockout periods, takes the active one's end time, schedules the alarm and
 * decides whether to lock at once. The receiver and both tasks share lockMode, lockoutEndTime and
 * two running flags that keep each task posted at most once, and endLockout saves the pruned
 * lockout list and stops the service.
 */
package com.ralnora.lockmeout.services;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

@Deprecated
public class LockService extends Service {

    /**
     * Multi-process preferences holding lockoutPeriods, allowedApps, dailyLocking, lockoutMode and
     * the "u" value read in onCreate.
     */
    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor;
    private KeyguardManager keyguardManager;
    private PowerManager powerManager;
    /**
     * Broadcast for the "com.ralnora.lockmeout.tos" action, limited to this package;
     * scheduleLockoutAlarm sets it, enforceLockout cancels it and the receiver built in onCreate
     * handles it.
     */
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;

    private List<Lockout> lockouts;
    /**
     * Wall-clock end of the active lockout in milliseconds, set in onStartCommand; until then it
     * is 0, so every time comparison treats the lockout as already over.
     */
    private long lockoutEndTime;
    private int lockMode;
    private List<AppListItem> allowedApps;
    /**
     * Total of the four integrity checks plus 16; premium features need it to equal
     * GOOD_DEVICE_FLAGS exactly.
     */
    private int deviceFlags;
    private boolean premiumUnlocked = false;

    /**
     * True while foregroundCheckTask is posted or about to repost itself; the start and stop
     * methods check it so the loop never runs twice.
     */
    private boolean foregroundCheckRunning = false;
    private Handler foregroundHandler;
    private Runnable foregroundCheckTask;

    /**
     * Same guard as foregroundCheckRunning, for notificationUpdateTask.
     */
    private boolean notificationUpdateRunning = false;
    private Handler notificationHandler;
    private Runnable notificationUpdateTask;
    private BroadcastReceiver screenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        prefs = new PreferencesProvider.MultiProcessSharedPreferences(this.getApplicationContext());
        editor = prefs.edit();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.ralnora.lockmeout.tos").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // the channel of the foreground notification must exist before startForeground
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("channel_locked_out", getString(R.string.notification_title_locked_out), NotificationManager.IMPORTANCE_LOW));

        final int GOOD_DEVICE_FLAGS = 24;
        deviceFlags = Utils.firstIntegrityCheck(this) + 16
                + Utils.secondIntegrityCheck(this)
                + Utils.thirdIntegrityCheck(this)
                + Utils.fourthIntegrityCheck(this);

        // Premium needs a stored "u" value that IabService.verifyUnlockCode accepts, plus the
        // expected flag total; it is computed once per onCreate, so changes only apply when the
        // service is recreated.
        premiumUnlocked = prefs.contains("u") &&
                IabService.verifyUnlockCode(this, prefs.getString("u", "")) &&
                deviceFlags == GOOD_DEVICE_FLAGS;

        // Must follow the premiumUnlocked assignment because updateLockMode reads it; without
        // premium lockMode is always 2.
        updateLockMode();

        // A missing or empty "allowedApps" string makes Gson return null, which becomes an empty
        // list; in mode 1 an empty list means any known foreground app triggers a lock.
        allowedApps = new Gson().fromJson(prefs.getString("allowedApps", ""), new TypeToken<List<AppListItem>>() {
        }.getType());
        if (allowedApps == null) {
            allowedApps = new ArrayList<>();
        }

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        // Both repeating tasks stop while the screen is off; screen on restarts
                        // the notification updates and unlock restarts the app check.
                        case Intent.ACTION_SCREEN_OFF:
                            Utils.logInfo("LockMeOut.LockService", "Screen off");
                            stopForegroundAppCheck();
                            stopNotificationUpdates();
                            break;
                        case Intent.ACTION_SCREEN_ON:
                            Utils.logInfo("LockMeOut.LockService", "Screen on");
                            startNotificationUpdates();
                            // With the keyguard showing, only mode 3 locks at screen on; modes 1
                            // and 2 wait for ACTION_USER_PRESENT.
                            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                                if (lockMode == 3) {
                                    enforceLockout();
                                }
                            } else { //screen is on but no unlock broadcast came, handle it as an unlock
                                Utils.logWarning("LockMeOut.LockService", "Screen came on and is already unlocked without a screen unlocked intent!");
                                if (lockMode == 2 || lockMode == 3)
                                    enforceLockout();
                                else
                                    startForegroundAppCheck(true);
                            }
                            break;
                        case Intent.ACTION_USER_PRESENT:
                            Utils.logInfo("LockMeOut.LockService", "Screen unlocked");
                            if (lockMode == 2 || lockMode == 3)
                                enforceLockout();
                            else
                                startForegroundAppCheck(true);
                            break;
                        // If the alarm arrives while the clock is still before lockoutEndTime, it
                        // is set again for the same end time; otherwise the lockout ends.
                        case "com.ralnora.lockmeout.tos":
                            Utils.logInfo("LockMeOut.LockService", "Alarm to tos received!");
                            if (System.currentTimeMillis() < lockoutEndTime) {
                                Utils.logWarning("LockMeOut.LockService", "Still within a lock out period. This shouldn't happen!");
                                scheduleLockoutAlarm();
                            } else
                                endLockout();
                            break;
                    }
                }
            }
        };

        foregroundHandler = new Handler();
        foregroundCheckTask = new Runnable() {
            public void run() {
                // Lock mode 1 allows only the apps in "allowedApps" in front while the screen is on.
                String foregroundApp = Utils.getForegroundPackageName(LockService.this);
                // A null package name counts as allowed, so polling continues every second. On a
                // disallowed app the flag is cleared and the task is not reposted, which lets a
                // later unlock call startForegroundAppCheck again.
                if (foregroundApp != null && !allowedApps.contains(new AppListItem(foregroundApp, "", true))) {
                    Utils.logInfo("LockMeOut.LockService", "App not allowed in the foreground: " + foregroundApp);
                    foregroundCheckRunning = false;
                    enforceLockout();
                } else
                    foregroundHandler.postDelayed(foregroundCheckTask, 1000);
            }
        };

        // Repeats showNotification while the screen is on; each run picks its next delay from the
        // time remaining.
        notificationHandler = new Handler();
        notificationUpdateTask = new Runnable() {
            public void run() {
                showNotification();
                notificationHandler.postDelayed(notificationUpdateTask, getLockoutTimeRemaining() > 3600000 ? 60000 : 1000); //after time is <=1hr, update every second
            }
        };

        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenIntentFilter.addAction("com.ralnora.lockmeout.tos");

        // Registered last so that the handlers and tasks the callbacks use already exist.
        registerReceiver(screenReceiver, screenIntentFilter);
    }

    @Override
    public void onDestroy() {
        // Each stop call only logs a warning if its task was not running, so destroying the
        // service with the screen off is harmless.
        unregisterReceiver(screenReceiver);
        stopForegroundAppCheck();
        stopNotificationUpdates();
        Utils.logInfo("LockMeOut.LockService", "LockService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logInfo("LockMeOut.LockService", "onStartCommand");

        // The list is reloaded on every start command, so a lockout saved to preferences takes
        // effect when the service is started again.
        lockouts = new Gson().fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() {
        }.getType());
        if (lockouts == null) //check for error condition, if ended up null return empty object
            lockouts = new ArrayList<>();
        Lockout currentLockout = Utils.getActiveLockout(lockouts, prefs.getBoolean("dailyLocking", true), true);
        if (currentLockout != null) {
            lockoutEndTime = currentLockout.getEndTime();

            // The extra makes the service lock immediately, whatever the keyguard state or lock
            // mode.
            boolean forceLockNow = intent != null && intent.getBooleanExtra("com.ralnora.lockservice.INTENT_EXTRA_FORCE_LOCK_NOW", false);

            long delay = lockoutEndTime - System.currentTimeMillis();
            Utils.logInfo("LockMeOut.LockService", "Lockout uuid: " + currentLockout.getUUID());
            // Example: a delay of 5,400,000 ms gives 5,400,000/1000/60/60 = 1 by long division and
            // 90 % 60 = 30 minutes, logged as "1hr 30min".
            Utils.logInfo("LockMeOut.LockService", "Time to lock for: " + delay / 1000 / 60 / 60 + "hr " + Math.round(delay / 1000 / 60.0f % 60.0f) + "min");

            //set the lockout end alarm
            scheduleLockoutAlarm();
            // showNotification calls startForeground, so the service enters foreground state on
            // every start command.
            showNotification();

            // With the screen off, the receiver starts the updates later, on ACTION_SCREEN_ON.
            if (powerManager.isScreenOn()) {
                startNotificationUpdates();
            }

            if (forceLockNow) {
                enforceLockout();
            } else if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                if (lockMode == 2 || lockMode == 3)
                    enforceLockout();
                else if (lockMode == 1 && powerManager.isScreenOn())
                    startForegroundAppCheck(false);
            }

            Utils.logInfo("LockMeOut.LockService", "LockService started");
        } else {
            Utils.logError("LockMeOut.LockService", "No active lockout found, this shouldn't happen!");
            endLockout();
        }
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // force-lock check tests for null.
        return START_STICKY;
    }

    /**
     * Locks the screen while still in the lock out period, otherwise ends the lock out
     */
    private void enforceLockout() {
        if (System.currentTimeMillis() < lockoutEndTime) {
            Utils.logInfo("LockMeOut.LockService", "In lock-out period, locking!");
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            if (devicePolicyManager.isAdminActive(new ComponentName(this, AdminReceiver.class)))
                devicePolicyManager.lockNow();
            else {
                Utils.logWarning("LockMeOut.LockService", "No device admin!");
                // Without an active device admin the device cannot be locked, so the notification
                // is dropped, but the service and its end alarm stay in place.
                stopForeground(true);
            }
        } else {
            // The alarm is cancelled because endLockout below already ends the lockout and stops
            // the service.
            alarmManager.cancel(alarmIntent);
            endLockout();
        }
    }

    private void endLockout() {
        Utils.logInfo("LockMeOut.LockService", "Lock out period over!");
        // The filtered list is written back under "lockoutPeriods" and passed to
        // Utils.updateLockoutState together with the dailyLocking setting.
        lockouts = Utils.filterLockouts(lockouts, false, false);
        editor.putString("lockoutPeriods", new Gson().toJsonTree(lockouts).toString()).apply();
        Utils.updateLockoutState(this, lockouts, prefs.getBoolean("dailyLocking", true), true);

        // Foreground state and its notification are removed before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    private String getTimeLeftText() {
        long lockoutMillisRemaining = getLockoutTimeRemaining();
        long seconds = lockoutMillisRemaining / 1000;
        // Example: 5,430,000 ms gives 5430 s, and 5430/60 = 90.5 is at least 60, so the hour form
        // shows 1 and 30. A value of 150,000 ms gives 150 s and the minute form 2 and 30. A
        // negative remaining time falls through to the seconds form.
        if (seconds / 60.0f >= 60.0f)
            return getString(R.string.notification_message_lock_out_time_left, getString(R.string.substring_hr_min, (seconds / 60L) / 60L, (seconds / 60L) % 60L));
        else if (seconds >= 60)
            return getString(R.string.notification_message_lock_out_time_left, getString(R.string.substring_min_sec, seconds / 60L, seconds % 60L));
        else
            return getString(R.string.notification_message_lock_out_time_left, getString(R.string.substring_sec, seconds));
    }

    private long getLockoutTimeRemaining() {
        return lockoutEndTime - System.currentTimeMillis();
    }

    /**
     * Updates which lock mode is being used
     */
    private void updateLockMode() {
        // Lock mode is read from "lockoutMode" (default 2) only with premium; otherwise it stays
        // 2.
        lockMode = premiumUnlocked ? prefs.getInt("lockoutMode", 2) : 2;
    }

    private void scheduleLockoutAlarm() {
        // RTC_WAKEUP wakes the device at the wall-clock end time; setting the same PendingIntent
        // again replaces the earlier alarm rather than adding one.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, lockoutEndTime, alarmIntent);
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        Notification notification;
        String title = getString(R.string.notification_title_locked_out);
        String text = getTimeLeftText();
        // From Android O the builder uses the channel created in onCreate; older versions use the
        // compat builder with maximum priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(this, "channel_locked_out")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification_padlock)
                    .setColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setShowWhen(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
            notification = notificationBuilder.build();
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification_padlock)
                    .setColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setShowWhen(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
            notification = notificationBuilder.build();
        }
        // The fixed id 1 makes each refresh replace the same notification, and setOnlyAlertOnce
        // keeps the per-second refreshes silent.
        startForeground(1, notification);
    }

    /**
     * Starts the foreground app check task
     */
    private void startForegroundAppCheck(boolean withDelay) {
        Utils.logInfo("LockMeOut.LockService", "startCheckingForegroundApp");
        if (!foregroundCheckRunning) {
            foregroundCheckRunning = true;
            // After screen on or unlock the first check waits 2 seconds; from onStartCommand it
            // runs at once.
            if (withDelay)
                foregroundHandler.postDelayed(foregroundCheckTask, 2 * 1000);
            else
                foregroundHandler.post(foregroundCheckTask);
        } else
            Utils.logWarning("LockMeOut.LockService", "handlerCheckForegroundApp already running!");
    }

    /**
     * Stops the foreground app check task
     */
    private void stopForegroundAppCheck() {
        Utils.logInfo("LockMeOut.LockService", "stopCheckingForegroundApp");
        if (foregroundCheckRunning) {
            // Removing the pending callback ends the self-reposting loop; clearing the flag allows
            // a later restart.
            foregroundHandler.removeCallbacks(foregroundCheckTask);
            foregroundCheckRunning = false;
        } else {
            Utils.logWarning("LockMeOut.LockService", "handlerCheckForegroundApp not running!");
        }
    }

    /**
     * Starts the repeating notification update task
     */
    private void startNotificationUpdates() {
        Utils.logInfo("LockMeOut.LockService", "startUpdatingNotification");
        if (!notificationUpdateRunning) {
            notificationUpdateRunning = true;
            // The first update runs at once, and the task then reposts itself at the interval it
            // picks.
            notificationHandler.post(notificationUpdateTask);
        } else
            Utils.logWarning("LockMeOut.LockService", "handlerUpdateNotification already running!");
    }

    /**
     * Stops the repeating notification update task
     */
    private void stopNotificationUpdates() {
        Utils.logInfo("LockMeOut.LockService", "stopUpdatingNotification");
        if (notificationUpdateRunning) {
            // Any pending update is removed, so the countdown freezes until
            // startNotificationUpdates runs again.
            notificationHandler.removeCallbacks(notificationUpdateTask);
            notificationUpdateRunning = false;
        } else {
            Utils.logWarning("LockMeOut.LockService", "handlerUpdateNotification not running!");
        }
    }
}
