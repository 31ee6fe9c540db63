package com.ralnora.lockmeout.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocation;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.ScreenOnDuration;
import com.ralnora.lockmeout.models.SimpleLocation;
import com.ralnora.lockmeout.models.UnlockRecord;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.receivers.UpdateUsageRuleAppListsReceiver;
import com.ralnora.lockmeout.ui.LockedOutActivity;
import com.ralnora.lockmeout.ui.PaidExitActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.lockout.adapter.ActiveLockoutAdapter;

/**
 * The app's background service. It runs in the foreground, and every client binds the same
 * Messenger, with its own tag as the intent action. Bound clients learn that it runs or stops
 * through the INTENT_BIND_OR_UNBIND broadcast.
 * <p>
 * It runs the lockouts. One exact alarm (Utils.scheduleLockoutAlarm) brings it to every start and
 * end of a lockout or a break. Each time it works out the lockouts in force: active, not on a
 * break, not lifted by the emergency allowance and not at an allowed location. It sets
 * do-not-disturb and the ringer as they ask and restores them after, lays the lockout overlay over
 * the screen while one of them locks the whole phone, and tells the app's screens with the
 * INTENT_LOCKOUT_STARTED, INTENT_ALL_VISIBLE_LOCKOUTS_ENDED and INTENT_LOCKOUTS_UPDATED
 * broadcasts. While a screen that holds the lists is ready to write them
 * ("activityReadyToWriteToSamePrefs"), it asks that screen to do its writes by broadcast, and the
 * screen answers with message 10.
 * <p>
 * DetectionAccessibilityService registers with message 1 and reports the apps in front (11), the
 * blocked websites it left (12), and its answers to orders (13, 14, 17); this service gives it
 * orders 2-9 through the Messenger of message 1. NotificationHidingService, when the notification
 * listener is enabled, is bound here and told when the lockouts in force (2) or the emergency
 * allowance (3) change; it reports the apps whose playback it paused (18).
   * <p>
 * While "monitorUsage" is on it also counts the usage that the usage rules limit and starts a
 * rule's lockout when its allowance is used up (see updateUsage), and it moves the lockouts and
 * rules itself when the clock or the time zone is changed while it runs.
 */
public class MonitorService extends Service {
    private static final String TAG = "LockMeOut.MonitorService";
    static final String CHANNEL_MONITOR = "channel_monitor";
    static final String CHANNEL_LOCKED_OUT = "channel_locked_out";
    static final int NOTIFICATION_ID_MONITOR = 1;
    static final int NOTIFICATION_ID_LOCKED_OUT = 2;
    /** The action of the lockout alarm and of the alarm that ends an emergency allowance. */
    public static final String ACTION_LOCKOUT_ALARM = "com.ralnora.lockmeout.LOCKOUT_ALARM";
    static final String ACTION_EMERGENCY_ALLOWANCE_END = "com.ralnora.lockmeout.EMERGENCY_ALLOWANCE_END";
    private static final String INTENT_UPDATE_LOCKOUT_TIMES = "com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_TIMES";
    private static final String INTENT_UPDATE_PENDING_LIST_CHANGES = "com.ralnora.lockmeout.INTENT_UPDATE_PENDING_LIST_CHANGES";

    /**
     * Set before the overlay asks for an update: do-not-disturb and the ringer are then set back to
     * what the lockouts in force asked for, if they were changed meanwhile.
     */
    public boolean dndRestorePending;

    private PreferencesProvider.MultiProcessSharedPreferences prefs;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor;
    private final List<Lockout> lockouts = new ArrayList<>();
    private final List<UsageRule> usageRules = new ArrayList<>();
    /** The lockouts in force. The overlay's adapter shows this list. */
    private final List<Lockout> visibleLockouts = new ArrayList<>();
    private List<Lockout> activeLockouts = new ArrayList<>();
    private List<String> lockoutUUIDsAtAllowedLocation = new ArrayList<>();
    private boolean dailyLocking, monitorUsage, loaShowing, paidExitShowing;
    /** The write a screen was asked to do, until it answers with message 10. */
    private String pendingWriteRequest;
    private WindowManager windowManager;
    private View overlayView;
    private ContentObserver prefsObserver;
    /** DetectionAccessibilityService's Messenger for orders, from its message 1, until it goes (15). */
    private Messenger dasMessenger;
    private Messenger nhsMessenger;
    private boolean nhsBound;
    /** The apps in front, as the accessibility service last reported them in full. */
    private List<String> foregroundPackageNames = new ArrayList<>();
    /** A blocked app sharing the screen whose picture-in-picture window is being dismissed, until the answer 13. */
    private String pipPackageName;
    /** A blocked app being removed from recents; its locked-out screen shows once that is over. */
    private String recentsPackageName;
    /** What the accessibility service and NotificationHidingService were last told. */
    private boolean inEmergencyAllowanceSent, losShowingSent;

    private final ServiceConnection nhsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            nhsMessenger = new Messenger(service);
            sendTo(nhsMessenger, 1, null);
            if (inEmergencyAllowanceSent)
                sendTo(nhsMessenger, 3, booleanData("inEmergencyAllowance", inEmergencyAllowanceSent));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            nhsMessenger = null;
        }
    };

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Utils.logDebug(TAG, "handleMessage(" + msg.what + ")");
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1: // The accessibility service registers; orders go to its Messenger
                    dasMessenger = msg.replyTo;
                    if (inEmergencyAllowanceSent)
                        sendTo(dasMessenger, 7, booleanData("inEmergencyAllowance", inEmergencyAllowanceSent));
                    if (losShowingSent)
                        sendTo(dasMessenger, 8, booleanData("losShowing", true));
                    break;
                case 4: // The paid exit opened from the overlay closed, or else the emergency allowance was asked for
                    if (paidExitShowing) {
                        paidExitShowing = false;
                        updateOverlayViews(false);
                    } else {
                        startEmergencyAllowance();
                    }
                    break;
                case 5: // A location fix from the lockout editor, or else a paid exit bought on the locked-out screen
                    if (data.containsKey("newLocationFromActivity")) {
                        onLocation(new Gson().fromJson(data.getString("newLocationFromActivity"), SimpleLocation.class),
                                data.getBoolean("finishedFindingLocation"));
                    } else {
                        endLockoutsByPaidExit();
                    }
                    break;
                case 7: // The locked-out screen shows or hides; the overlay gives way to it
                    loaShowing = data.getBoolean("loaShowing");
                    updateOverlayViews(false);
                    break;
                case 8: // The unlock changed; without it no lockout may refuse the paid exit
                    if (!data.getBoolean("a_des_cuiat"))
                        allowPaidExitForAll();
                    break;
                case 10: // A screen did the write asked of it
                    if (data.getString("requestedIntent", "").equals(pendingWriteRequest)) {
                        pendingWriteRequest = null;
                        loadPrefs();
                        refreshLockouts();
                    }
                    break;
                case 11: // The apps in front; a partial list ("onlyForBlocking") counts for blocking only
                    if (!data.getBoolean("onlyForBlocking")) {
                        foregroundPackageNames = data.getStringArrayList("packageNames");
                        onForegroundPackages(foregroundPackageNames);
                    }
                    blockForegroundApps(data.getStringArrayList("packageNames"));
                    break;
                case 12: // The accessibility service left a blocked website, or a blocked preview page without its address
                    Intent website = new Intent(MonitorService.this, LockedOutActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (data.containsKey("blockedWebsite"))
                        website.setAction("showMessagingForBlockedWebsite").putExtra("blockedWebsite", data.getString("blockedWebsite"));
                    startActivity(website);
                    break;
                case 13: // Done dismissing picture-in-picture (order 3), or busy and did not act on order 3 or 6
                    if (pipPackageName != null) {
                        String packageName = pipPackageName;
                        pipPackageName = null;
                        if (!isBlocked(packageName))
                            break;
                        // Still in front (split screen, or not dismissed), it is left as any other
                        if (foregroundPackageNames.contains(packageName))
                            blockApp(packageName);
                        else
                            showBlockedApp(packageName);
                    } else if (recentsPackageName != null) {
                        showBlockedApp(recentsPackageName);
                        recentsPackageName = null;
                    }
                    break;
                case 14: // The recents screen shows while blocking it applies
                    sendTo(dasMessenger, 2, null);
                    break;
                case 15: // The accessibility service is going
                    dasMessenger = null;
                    foregroundPackageNames = new ArrayList<>();
                    break;
                case 16: // The accessibility service needs the settings under the overlay; it shows again on the next update
                    removeOverlay();
                    sendLosShowing(false);
                    break;
                case 17: // The user's gesture interrupted the accessibility service navigating away: the apps in front are checked again
                    blockForegroundApps(foregroundPackageNames);
                    break;
                case 18: // NotificationHidingService paused a blocked app's playback
                    if (!loaShowing && !visibleLockouts.isEmpty())
                        showBlockedApp(data.getString("packageName"));
                    break;
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logDebug(TAG, "onCreate()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_MONITOR, getString(R.string.channel_monitor_name), NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_LOCKED_OUT, getString(R.string.channel_locked_out_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_MONITOR)
                .setSmallIcon(R.drawable.ic_baseline_phonelink_lock_24px)
                .setContentTitle(getString(R.string.monitor_notification_title))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID_MONITOR, notification);

        prefs = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        editor = prefs.createEditor(TAG);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri != null && uri.getPathSegments().size() > 1 && !uri.getPathSegments().get(0).equals(TAG)) {
                    loadPrefs();
                    refreshLockouts();
                }
            }
        };
        getContentResolver().registerContentObserver(
                Uri.parse("content://" + getString(R.string.sharedprefsprovider_authorities)), true, prefsObserver);

        loadPrefs();
        // The last fix the lockout editor found while this service did not run
        String latestLocation = prefs.getString("latestLocation", "");
        if (!latestLocation.isEmpty())
            lockoutUUIDsAtAllowedLocation = getLockoutUUIDsAtAllowedLocation(new Gson().fromJson(latestLocation, SimpleLocation.class));
        refreshLockouts();
        sendBindOrUnbind(true);
        if (Utils.isNotificationListenerEnabled(this))
            nhsBound = bindService(new Intent(this, NotificationHidingService.class).setAction("LockMeOut.MonitorService"), nhsConnection, BIND_AUTO_CREATE);
        startUsageMonitoring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean lockoutTimesAlreadyUpdated = intent != null && intent.getBooleanExtra("lockoutTimesAlreadyUpdated", false);
        Utils.logDebug(TAG, "onStartCommand() - action: " + (intent == null ? null : intent.getAction())
                + ", lockoutTimesAlreadyUpdated: " + lockoutTimesAlreadyUpdated);
        // Lockouts whose times are over get their next ones here in any case
        refreshLockouts();
        if (intent != null && ACTION_PAUSE_USAGE.equals(intent.getAction()))
            pauseOrResumeUsage();
        updateUsage();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utils.logDebug(TAG, "onBind() - " + intent.getAction());
        return messenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOverlayViews(true);
    }

    @Override
    public void onDestroy() {
        Utils.logDebug(TAG, "onDestroy()");
        getContentResolver().unregisterContentObserver(prefsObserver);
        stopUsageMonitoring();
        removeOverlay();
        sendBindOrUnbind(false);
        if (nhsBound)
            unbindService(nhsConnection);
        super.onDestroy();
    }

    /**
     * A lockout's card on the overlay was tapped: the locked-out screen opens, with the time left,
     * the emergency allowance and the paid exit. The overlay gives way while it shows (message 7).
     */
    public void startLockoutFromLos(String lockoutUUID) {
        Utils.logDebug(TAG, "startLockoutFromLos(" + lockoutUUID + ")");
        startActivity(new Intent(this, LockedOutActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A manual break, if one is due: the lockout is lifted for the break's length and comes back
     * when the alarm at its end arrives.
     */
    public void startBreak(Lockout lockout) {
        Utils.logDebug(TAG, "startBreak(" + lockout.getNameLockout() + ")");
        if (lockout.getBreakMode() == Lockout.BREAK_MODE_MANUAL && lockout.getTimeUntilNextBreak() <= 0) {
            lockout.setTimeManualBreakEnd(System.currentTimeMillis() + lockout.getManualBreakDurationMin() * DateUtils.MINUTE_IN_MILLIS);
            saveLockouts();
            refreshLockouts();
        }
    }

    /**
     * Opens the paid exit for the lockout. The overlay gives way until the paid exit closes and
     * sends message 4.
     */
    public void startPaidExit(Lockout lockout) {
        Utils.logDebug(TAG, "startPaidExit(" + lockout.getNameLockout() + ")");
        paidExitShowing = true;
        updateOverlayViews(false);
        startActivity(new Intent(this, PaidExitActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("lockoutUUIDToEnd", lockout.getUUID().toString())
                .putExtra("lockoutPaidExitSku", lockout.getPaidExitSku())
                .putExtra("startedFromOverlay", true));
    }

    /**
     * Shows the overlay while a lockout in force locks the whole phone and no screen of the app
     * that it gives way to is open; with recreate its views are made anew.
     */
    public void updateOverlayViews(boolean recreate) {
        if (dndRestorePending) {
            dndRestorePending = false;
            restoreDndAndRinger();
        }
        boolean wholePhone = false;
        for (Lockout lockout : visibleLockouts) {
            wholePhone |= lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN
                    || lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_TOTAL;
        }
        boolean show = wholePhone && !loaShowing && !paidExitShowing && Settings.canDrawOverlays(this);
        if (overlayView != null && (recreate || !show))
            removeOverlay();
        if (show && overlayView == null) {
            overlayView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme)).inflate(R.layout.overlay_lockout, null);
            RecyclerView recyclerView = overlayView.findViewById(R.id.recyclerActiveLockouts);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new ActiveLockoutAdapter(this, usageRules, visibleLockouts));
            windowManager.addView(overlayView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.OPAQUE));
        } else if (show) {
            ((RecyclerView) overlayView.findViewById(R.id.recyclerActiveLockouts)).getAdapter().notifyDataSetChanged();
        }
        sendLosShowing(overlayView != null);
    }

    private void removeOverlay() {
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }

    private void loadPrefs() {
        Gson gson = new Gson();
        List<Lockout> storedLockouts = gson.fromJson(prefs.getString("lockoutPeriods", ""), new TypeToken<List<Lockout>>() { }.getType());
        lockouts.clear();
        if (storedLockouts != null)
            lockouts.addAll(storedLockouts);
        List<UsageRule> storedRules = gson.fromJson(prefs.getString("listUsageRules", ""), new TypeToken<List<UsageRule>>() { }.getType());
        usageRules.clear();
        if (storedRules != null)
            usageRules.addAll(storedRules);
        List<String> storedUUIDs = gson.fromJson(prefs.getString("listLockoutUUIDsAtAllowedLocation", ""), new TypeToken<List<String>>() { }.getType());
        lockoutUUIDsAtAllowedLocation = storedUUIDs == null ? new ArrayList<>() : storedUUIDs;
        dailyLocking = prefs.getBoolean("dailyLocking", true);
        monitorUsage = prefs.getBoolean("monitorUsage", true);
    }

    private void saveLockouts() {
        editor.putString("lockoutPeriods", new Gson().toJson(lockouts)).commit();
        Utils.sendBroadcastWithExtras(this, "com.ralnora.lockmeout.INTENT_LOCKOUTS_UPDATED", null);
    }

    /**
     * Works out the lockouts in force now and brings everything that shows them up to date.
     */
    private void refreshLockouts() {
        long now = System.currentTimeMillis();
        if (Utils.updateAllLockoutTimes(lockouts, false))
            writeOrAsk(INTENT_UPDATE_LOCKOUT_TIMES);

        List<Lockout> active = Utils.getActiveLockouts(lockouts, dailyLocking, lockoutUUIDsAtAllowedLocation);
        boolean started = false;
        boolean lockScreenStarted = false;
        for (Lockout lockout : active) {
            started |= !activeLockouts.contains(lockout);
            lockScreenStarted |= !activeLockouts.contains(lockout) && lockout.getAppLockoutMode() == Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN;
        }
        boolean ended = !active.containsAll(activeLockouts);
        activeLockouts = active;

        boolean inEmergencyAllowance = now - prefs.getLong("timeLastEmergencyAllowance", 0)
                < prefs.getInt("emergencyAllowanceTimeSec", 30) * DateUtils.SECOND_IN_MILLIS;
        boolean wasVisible = !visibleLockouts.isEmpty();
        List<Lockout> previousVisibleLockouts = new ArrayList<>(visibleLockouts);
        visibleLockouts.clear();
        for (Lockout lockout : active) {
            if (!inEmergencyAllowance && !lockout.isOnBreak(true))
                visibleLockouts.add(lockout);
        }

        if (started)
            Utils.sendBroadcastWithExtras(this, "com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED", null);
        if (wasVisible && visibleLockouts.isEmpty())
            Utils.sendBroadcastWithExtras(this, "com.ralnora.lockmeout.INTENT_ALL_VISIBLE_LOCKOUTS_ENDED", null);
        // List edits held back while a lockout ran may be made once it is over
        if (ended)
            updateAppLists();
        setDndAndRinger();
        updateOverlayViews(false);
        updateLockedOutNotification();
        // The accessibility service and NotificationHidingService work out the lockouts in force
        // themselves when "lockoutPeriods" is written, but not when time, breaks or places change them
        if (started || ended) {
            sendTo(dasMessenger, 9, null);
            sendTo(nhsMessenger, 2, null);
        }
        if (lockScreenStarted && prefs.getBoolean("lockScreenWhenBlocking", false))
            sendTo(dasMessenger, 4, null);
        if (inEmergencyAllowance != inEmergencyAllowanceSent) {
            inEmergencyAllowanceSent = inEmergencyAllowance;
            sendTo(dasMessenger, 7, booleanData("inEmergencyAllowance", inEmergencyAllowanceSent));
            sendTo(nhsMessenger, 3, booleanData("inEmergencyAllowance", inEmergencyAllowanceSent));
        }
        if (!previousVisibleLockouts.containsAll(visibleLockouts))
            blockForegroundApps(foregroundPackageNames);
        Utils.scheduleLockoutAlarm(this, lockouts, dailyLocking);
        if (!monitorUsage && active.isEmpty())
            stopSelf();
    }

    /**
     * Saves the lockouts, or asks the screen that holds them to do the same change and save it.
     */
    private void writeOrAsk(String request) {
        if (prefs.getBoolean("activityReadyToWriteToSamePrefs", false)) {
            pendingWriteRequest = request;
            Utils.sendBroadcastWithExtras(this, request, null);
        } else {
            saveLockouts();
        }
    }

    /**
     * Held-back list edits may be made now: a screen that holds the lists is asked to make them,
     * otherwise UpdateUsageRuleAppListsReceiver does (Utils.updateAppLists) and tells this service.
     */
    private void updateAppLists() {
        if (!askToWrite(INTENT_UPDATE_PENDING_LIST_CHANGES, null))
            sendBroadcast(new Intent(this, UpdateUsageRuleAppListsReceiver.class));
    }

    /**
     * Do-not-disturb and a silent ringer while a lockout in force asks for them. What this service
     * changed is kept in "interruptionFilterDND" and "originalRingerMode" and set back after.
     */
    private void setDndAndRinger() {
        boolean dnd = false;
        boolean silent = false;
        for (Lockout lockout : visibleLockouts) {
            dnd |= lockout.getTurnOnDND();
            silent |= lockout.getSilentRinger();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (dnd && !prefs.contains("interruptionFilterDND") && notificationManager.isNotificationPolicyAccessGranted()
                && notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            Utils.setDoNotDisturb(this, true);
            editor.putInt("interruptionFilterDND", notificationManager.getCurrentInterruptionFilter()).commit();
        } else if (!dnd && prefs.contains("interruptionFilterDND")) {
            Utils.setDoNotDisturb(this, false);
            editor.remove("interruptionFilterDND").commit();
        }
        if (silent && !prefs.contains("originalRingerMode") && notificationManager.isNotificationPolicyAccessGranted()) {
            editor.putInt("originalRingerMode", ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode()).commit();
            Utils.setRingerAndVolume(this, true, AudioManager.RINGER_MODE_SILENT);
        } else if (!silent && prefs.contains("originalRingerMode")) {
            Utils.setRingerAndVolume(this, false, prefs.getInt("originalRingerMode", AudioManager.RINGER_MODE_NORMAL));
            editor.remove("originalRingerMode").commit();
        }
    }

    private void restoreDndAndRinger() {
        if (prefs.contains("interruptionFilterDND")
                && ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL)
            Utils.setDoNotDisturb(this, true);
        if (prefs.contains("originalRingerMode")
                && ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT)
            Utils.setRingerAndVolume(this, true, AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * "Locked out until …" while a lockout is in force, counting down to the end of the last one.
     */
    private void updateLockedOutNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (visibleLockouts.isEmpty()) {
            notificationManager.cancel(NOTIFICATION_ID_LOCKED_OUT);
            return;
        }
        long endTime = Utils.getLockoutEndTime(visibleLockouts);
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(endTime);
        notificationManager.notify(NOTIFICATION_ID_LOCKED_OUT, new NotificationCompat.Builder(this, CHANNEL_LOCKED_OUT)
                .setSmallIcon(R.drawable.ic_baseline_phonelink_lock_24px)
                .setContentTitle(getString(R.string.locked_out_notification_title))
                .setContentText(getString(R.string.locked_out_notification_text,
                        Utils.formatClockTime(this, end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE))))
                .setWhen(endTime)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build());
    }

    /**
     * The locked-out screen's emergency allowance: every lockout is lifted for
     * "emergencyAllowanceTimeSec", at most once per "emergencyIntervalTimeMin" after the last one
     * ended, and only while the option is on.
     */
    private void startEmergencyAllowance() {
        long now = System.currentTimeMillis();
        long durationMs = prefs.getInt("emergencyAllowanceTimeSec", 30) * DateUtils.SECOND_IN_MILLIS;
        long intervalMs = prefs.getInt("emergencyIntervalTimeMin", 5) * DateUtils.MINUTE_IN_MILLIS;
        if (!prefs.getBoolean("showEmergencyAllowance", false)
                || now - prefs.getLong("timeLastEmergencyAllowance", 0) < durationMs + intervalMs) {
            Utils.logWarning(TAG, "Emergency allowance not available");
            return;
        }
        editor.putLong("timeLastEmergencyAllowance", now).commit();
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + durationMs,
                Utils.getMonitorServiceAlarmIntent(this, ACTION_EMERGENCY_ALLOWANCE_END));
        refreshLockouts();
    }

    /**
     * After a paid exit bought on the locked-out screen, the lockouts in force that allow one end.
     */
    private void endLockoutsByPaidExit() {
        boolean changed = false;
        for (Lockout lockout : visibleLockouts) {
            if (lockout.getAllowPaidExit())
                changed |= Utils.endLockoutEarly(lockout, false);
        }
        if (changed) {
            saveLockouts();
            refreshLockouts();
        }
    }

    private void allowPaidExitForAll() {
        boolean changed = false;
        for (Lockout lockout : lockouts) {
            if (!lockout.getAllowPaidExit()) {
                lockout.setAllowPaidExit(true);
                changed = true;
            }
        }
        if (changed) {
            saveLockouts();
            refreshLockouts();
        }
    }

    private void onLocation(SimpleLocation location, boolean finishedFindingLocation) {
        if (finishedFindingLocation)
            editor.putString("latestLocation", new Gson().toJson(location)).commit();
        lockoutUUIDsAtAllowedLocation = getLockoutUUIDsAtAllowedLocation(location);
        editor.putString("listLockoutUUIDsAtAllowedLocation", new Gson().toJson(lockoutUUIDsAtAllowedLocation)).commit();
        refreshLockouts();
    }

    /**
     * The location-based lockouts that do not apply here: those allowing places when this is
     * inside one of them, and those blocking places when it is inside none.
     */
    private List<String> getLockoutUUIDsAtAllowedLocation(SimpleLocation simpleLocation) {
        Location here = simpleLocation.toLocation();
        List<String> uuids = new ArrayList<>();
        for (Lockout lockout : lockouts) {
            if (!lockout.isLocationSpecific())
                continue;
            boolean inside = false;
            LockoutLocationList places = lockout.isBlockingLocations() ? lockout.getLocationListToBlock() : lockout.getLocationListToAllow();
            for (LockoutLocation place : places.getListLockoutLocations()) {
                float[] distance = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(), place.getLatLng().latitude, place.getLatLng().longitude, distance);
                inside |= distance[0] <= place.getRadius();
            }
            if (inside != lockout.isBlockingLocations())
                uuids.add(lockout.getUUID().toString());
        }
        return uuids;
    }

    /**
     * An app in front that a lockout in force blocks is left. When it shares the screen with
     * others, its picture-in-picture window is dismissed first (order 3, answered by 13); otherwise
     * the accessibility service goes home. This app and the launchers are never blocked, and
     * nothing is while the overlay covers the screen.
     */
    private void blockForegroundApps(List<String> packageNames) {
        // The accessibility service reports again once its removal from recents is over
        if (recentsPackageName != null && !packageNames.contains(recentsPackageName)) {
            showBlockedApp(recentsPackageName);
            recentsPackageName = null;
        }
        if (overlayView != null)
            return;
        List<String> launchers = Utils.getLauncherPackageNames(this);
        for (String packageName : packageNames) {
            if (packageName.equals(getPackageName()) || launchers.contains(packageName) || packageName.equals(pipPackageName)
                    || packageName.equals(recentsPackageName) || !isBlocked(packageName))
                continue;
            if (packageNames.size() > 1 && pipPackageName == null && dasMessenger != null) {
                pipPackageName = packageName;
                Bundle data = new Bundle();
                data.putString("packageName", packageName);
                sendTo(dasMessenger, 3, data);
            } else {
                blockApp(packageName);
            }
            return;
        }
    }

    private boolean isBlocked(String packageName) {
        return Utils.isPackageBlockedByAnyLockout(packageName, visibleLockouts, null, null, false, false, false, false, false, false, false);
    }

    /**
     * Home, and the locked-out screen for the app; with "removeBlockedAppsFromRecents" (Android 9
     * and later) the app is removed from recents first, and the screen shows after.
     */
    private void blockApp(String packageName) {
        sendTo(dasMessenger, 2, null);
        if (dasMessenger != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && prefs.getBoolean("removeBlockedAppsFromRecents", false)) {
            recentsPackageName = packageName;
            Bundle data = new Bundle();
            data.putString("packageName", packageName);
            data.putBoolean("recentsJustPressed", false);
            sendTo(dasMessenger, 6, data);
        } else {
            showBlockedApp(packageName);
        }
    }

    private void showBlockedApp(String packageName) {
        startActivity(new Intent(this, LockedOutActivity.class).setAction("showMessagingForBlockedApp")
                .putExtra("blockedApp", packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Bundle booleanData(String key, boolean value) {
        Bundle data = new Bundle();
        data.putBoolean(key, value);
        return data;
    }

    /**
     * Tells the accessibility service when the overlay comes and goes; as it comes, the
     * notification shade, which would cover it, is dismissed.
     */
    private void sendLosShowing(boolean losShowing) {
        if (losShowing == losShowingSent)
            return;
        losShowingSent = losShowing;
        if (losShowing)
            sendTo(dasMessenger, 5, null);
        sendTo(dasMessenger, 8, booleanData("losShowing", losShowing));
    }

    /** To the accessibility service or NotificationHidingService; message 1 carries this service's Messenger. */
    private void sendTo(Messenger target, int what, Bundle data) {
        if (target == null)
            return;
        Message msg = Message.obtain(null, what);
        if (data != null)
            msg.setData(data);
        if (what == 1)
            msg.replyTo = messenger;
        try {
            target.send(msg);
        } catch (Exception e) {
            Utils.logError(TAG, "Error: " + e.getMessage());
        }
    }

    private void sendBindOrUnbind(boolean running) {
        sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND").setPackage(getPackageName())
                .putExtra("running", running));
    }

    //--usage monitoring, time changes--

    /** The usage notification's pause button starts the service with this action. */
    static final String ACTION_PAUSE_USAGE = "com.ralnora.lockmeout.PAUSE_USAGE";
    static final String CHANNEL_USAGE_REMINDER = "channel_usage_reminder";
    /** The first id of the warnings before usage lockouts; each rule's is kept in its service properties. */
    static final int NOTIFICATION_ID_USAGE_REMINDER = 100;
    private static final String INTENT_UPDATE_USAGE_RULE_TIMES = "com.ralnora.lockmeout.INTENT_UPDATE_USAGE_RULE_TIMES";
    private static final String INTENT_ENABLE_USAGE_LOCKOUT = "com.ralnora.lockmeout.INTENT_ENABLE_USAGE_LOCKOUT";
    private static final String INTENT_UPDATE_AFTER_TIME_CHANGE = "com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_AND_USAGE_RULES_AFTER_TIME_CHANGE";
    private static final String INTENT_UPDATE_AFTER_TIMEZONE_CHANGE = "com.ralnora.lockmeout.INTENT_UPDATE_LOCKOUT_AND_USAGE_RULES_AFTER_TIMEZONE_CHANGE";
    private static final String INTENT_LOCKOUTS_UPDATED_FOR_TIMEZONE_CHANGE = "com.ralnora.lockmeout.INTENT_LOCKOUTS_UPDATED_FOR_TIMEZONE_CHANGE";
    private static final String INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT = "com.ralnora.lockmeout.INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT";

    private final Handler usageHandler = new Handler(Looper.getMainLooper());
    private final Runnable usageTick = this::updateUsage;
    /** Start of the screen-on time being counted now; 0 while the screen is off or counting is paused. */
    private long screenOnSince;
    private boolean usagePaused;
    /** The apps in front and since when their time is counted. */
    private List<String> foregroundPackages = new ArrayList<>();
    private long foregroundSince;
    private boolean foregroundFromDas;
    /** Per rule of types 3 and 4, the counted periods in its apps, or its apps' launches (length 0). */
    private final Map<UUID, List<ScreenOnDuration>> appUsage = new HashMap<>();

    private final BroadcastReceiver usageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long now = System.currentTimeMillis();
            Utils.logDebug(TAG, "usageReceiver: " + intent.getAction());
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    screenOnSince = usagePaused ? 0 : now;
                    foregroundSince = now;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    recordScreenOn(now);
                    screenOnSince = 0;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    if (!usagePaused)
                        recordUnlock(now);
                    break;
                case Intent.ACTION_TIME_CHANGED:
                    onTimeChanged();
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    onTimeZoneChanged();
                    break;
                case INTENT_LOCKOUTS_UPDATED_FOR_TIMEZONE_CHANGE:
                    // TimeZoneChangedReceiver moved the lockouts; the rules' clock times follow
                    loadPrefs();
                    if (Utils.adjustUsageRuleTimesAfterTimezoneChange(usageRules, 0))
                        saveUsageRules();
                    refreshLockouts();
                    break;
                case INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT:
                    loadPrefs();
                    refreshLockouts();
                    break;
            }
            updateUsage();
        }
    };

    /**
     * The apps in front, as DetectionAccessibilityService reports them (message 11 when it is not
     * only for blocking). From then on they come from it and no more from the usage stats.
     */
    void onForegroundPackages(List<String> packageNames) {
        foregroundFromDas = true;
        setForegroundPackages(packageNames);
        updateUsage();
    }

    private void startUsageMonitoring() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_USAGE_REMINDER, getString(R.string.channel_usage_reminder_name), NotificationManager.IMPORTANCE_DEFAULT));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(INTENT_LOCKOUTS_UPDATED_FOR_TIMEZONE_CHANGE);
        filter.addAction(INTENT_APP_LISTS_UPDATED_AFTER_USAGE_ENFORCEMENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usageReceiver, filter);
        long now = System.currentTimeMillis();
        screenOnSince = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive() ? now : 0;
        foregroundSince = now;
        // Changes made while it did not run; the first run stores the clock and the zone
        onTimeChanged();
        onTimeZoneChanged();
        updateUsage();
    }

    private void stopUsageMonitoring() {
        unregisterReceiver(usageReceiver);
        usageHandler.removeCallbacks(usageTick);
        recordScreenOn(System.currentTimeMillis());
    }

    /**
     * Counts the usage of each enabled usage rule in its enforcement window whose lockout is not
     * running, from the latest of the window's start, the end of the rule's last lockout and the
     * start of its usage window (its last usageWindowMin minutes): unlocks (type 1), screen-on
     * time (2), time in its apps (3) or launches of its apps (4). It stores the rule's progress
     * (0 to 100), warns when the next unlock or launch or the last minute ends the allowance, and
     * starts the rule's lockout once the allowance is used up. While the screen is on it looks
     * again every minute, or when a time allowance ends if that is sooner.
     */
    private void updateUsage() {
        usageHandler.removeCallbacks(usageTick);
        long now = System.currentTimeMillis();
        String usageStatsPackage = foregroundFromDas ? null : Utils.getForegroundPackageName(this);
        if (usageStatsPackage != null && !foregroundPackages.contains(usageStatsPackage))
            setForegroundPackages(Collections.singletonList(usageStatsPackage));
        else
            countForegroundApps(now);
        // Rules whose window is over get their next one, and list changes held back while they ran may be made
        if (Utils.updateUsageRuleTimes(usageRules) && !askToWrite(INTENT_UPDATE_USAGE_RULE_TIMES, null)) {
            saveUsageRules();
            updateAppLists();
        }

        List<UsageRuleServiceOnlyProperties> properties = readUsageList("listUsageRuleServiceSetProperties",
                new TypeToken<List<UsageRuleServiceOnlyProperties>>() { }.getType());
        List<ScreenOnDuration> screenOnDurations = readUsageList("screenOnDurations", new TypeToken<List<ScreenOnDuration>>() { }.getType());
        List<UnlockRecord> unlockRecords = readUsageList("listUnlockRecords", new TypeToken<List<UnlockRecord>>() { }.getType());
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        List<UsageRule> rulesUsedUp = new ArrayList<>();
        long keepFrom = now;
        long nextCheck = DateUtils.MINUTE_IN_MILLIS;
        int maxProgress = -1;
        for (UsageRule rule : usageRules) {
            int lockoutIndex = lockouts.indexOf(new Lockout(rule.getLockoutUUID()));
            if (!monitorUsage || !Utils.isRuleActive(rule) || lockoutIndex == -1 || Utils.isLockoutActive(lockouts.get(lockoutIndex), dailyLocking))
                continue;
            long from = Math.max(Math.max(rule.getStartTime(), lockouts.get(lockoutIndex).getEndTime()),
                    rule.getUsageWindowMin() > 0 ? now - rule.getUsageWindowMin() * DateUtils.MINUTE_IN_MILLIS : 0);
            keepFrom = Math.min(keepFrom, from);
            boolean timeRule = rule.getType() == UsageRule.TYPE_SCREEN_ON_TOTAL || rule.getType() == UsageRule.TYPE_SCREEN_ON_APPS;
            long used = 0;
            long allowed;
            switch (rule.getType()) {
                case UsageRule.TYPE_DEVICE_UNLOCKS:
                    for (UnlockRecord unlock : unlockRecords)
                        used += rule.getUUID().equals(unlock.getUsageRuleUUID()) && unlock.getTimestamp() >= from ? 1 : 0;
                    allowed = rule.getNumberDeviceUnlocksAllowed();
                    break;
                case UsageRule.TYPE_SCREEN_ON_TOTAL:
                    used = timeWithin(screenOnDurations, from, now) + (screenOnSince > 0 ? now - Math.max(screenOnSince, from) : 0);
                    allowed = rule.getTimeScreenOnTotalAllowedMin() * DateUtils.MINUTE_IN_MILLIS;
                    break;
                case UsageRule.TYPE_SCREEN_ON_APPS:
                    used = timeWithin(appUsage(rule), from, now);
                    allowed = rule.getTimeScreenOnAppsAllowedMin() * DateUtils.MINUTE_IN_MILLIS;
                    break;
                default: // app launches
                    for (ScreenOnDuration launch : appUsage(rule))
                        used += launch.getTimestamp() >= from ? 1 : 0;
                    allowed = rule.getNumberAppLaunchesAllowed();
                    break;
            }
            UsageRuleServiceOnlyProperties property = getServiceProperties(properties, rule);
            int progress = allowed <= 0 ? 100 : (int) Math.min(100, used * 100 / allowed);
            property.setProgress(progress);
            maxProgress = Math.max(maxProgress, progress);
            if (used >= allowed) {
                rulesUsedUp.add(rule);
                property.setTimeLastLocked(now);
            } else if (timeRule) {
                nextCheck = Math.min(nextCheck, allowed - used);
            }
            if (used < allowed && allowed - used <= (timeRule ? DateUtils.MINUTE_IN_MILLIS : 1) && prefs.getBoolean("notifyUsageLockoutClose", true))
                notificationManager.notify(property.getNotificationIdReminder(), new NotificationCompat.Builder(this, CHANNEL_USAGE_REMINDER)
                        .setSmallIcon(R.drawable.ic_baseline_phonelink_lock_24px)
                        .setContentTitle(getString(R.string.notification_usage_reminder_title))
                        .setContentText(timeRule ? getString(R.string.usage_reminder_time, Utils.formatDuration(this, true, false, true, true, false, allowed - used))
                                : getString(rule.getType() == UsageRule.TYPE_DEVICE_UNLOCKS ? R.string.usage_reminder_unlock : R.string.usage_reminder_launch))
                        .setOnlyAlertOnce(true)
                        .build());
            else
                notificationManager.cancel(property.getNotificationIdReminder());
        }
        // Records that no rule counts any more are dropped
        final long dropBefore = keepFrom;
        boolean screenOnDurationsDropped = screenOnDurations.removeIf(period -> period.getTimestamp() + period.getTimeDuration() < dropBefore);
        boolean unlockRecordsDropped = unlockRecords.removeIf(unlock -> unlock.getTimestamp() < dropBefore);
        for (List<ScreenOnDuration> periods : appUsage.values())
            periods.removeIf(period -> period.getTimestamp() + period.getTimeDuration() < dropBefore);
        Gson gson = new Gson();
        if (screenOnDurationsDropped)
            editor.putString("screenOnDurations", gson.toJson(screenOnDurations));
        if (unlockRecordsDropped)
            editor.putString("listUnlockRecords", gson.toJson(unlockRecords));
        editor.putString("listUsageRuleServiceSetProperties", gson.toJson(properties)).commit();

        if (!rulesUsedUp.isEmpty()) {
            List<String> ruleUUIDs = new ArrayList<>();
            for (UsageRule rule : rulesUsedUp)
                ruleUUIDs.add(rule.getUUID().toString());
            Bundle extras = new Bundle();
            extras.putString("jsonListUsageRuleUUIDs", gson.toJson(ruleUUIDs));
            if (!askToWrite(INTENT_ENABLE_USAGE_LOCKOUT, extras)) {
                for (UsageRule rule : rulesUsedUp)
                    Utils.enableUsageLockout(rule, lockouts.get(lockouts.indexOf(new Lockout(rule.getLockoutUUID()))));
                saveLockouts();
            }
            refreshLockouts();
            sendTo(dasMessenger, 10, null);
        }
        updateUsageNotification(maxProgress);
        if (screenOnSince > 0)
            usageHandler.postDelayed(usageTick, Math.max(nextCheck, DateUtils.SECOND_IN_MILLIS));
    }

    /**
     * The foreground notification, which shows the most used allowance of the rules being counted,
     * and, with "showPauseUsageNotificationButton", the button that pauses or resumes the counting.
     */
    private void updateUsageNotification(int maxProgress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MONITOR)
                .setSmallIcon(R.drawable.ic_baseline_phonelink_lock_24px)
                .setContentTitle(getString(R.string.monitor_notification_title))
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (monitorUsage && usagePaused)
            builder.setContentText(getString(R.string.usage_notification_paused));
        else if (monitorUsage && maxProgress >= 0)
            builder.setContentText(getString(R.string.usage_notification_progress, maxProgress));
        if (monitorUsage && prefs.getBoolean("showPauseUsageNotificationButton", false))
            builder.addAction(0, getString(usagePaused ? R.string.usage_notification_resume : R.string.usage_notification_pause),
                    Utils.getMonitorServiceAlarmIntent(this, ACTION_PAUSE_USAGE));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID_MONITOR, builder.build());
    }

    private void pauseOrResumeUsage() {
        long now = System.currentTimeMillis();
        recordScreenOn(now);
        usagePaused = !usagePaused;
        screenOnSince = !usagePaused && ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive() ? now : 0;
    }

    /**
     * Ends the screen-on time being counted: it is stored in "screenOnDurations" and counting goes
     * on from now.
     */
    private void recordScreenOn(long now) {
        countForegroundApps(now);
        if (screenOnSince > 0 && now > screenOnSince) {
            List<ScreenOnDuration> screenOnDurations = readUsageList("screenOnDurations", new TypeToken<List<ScreenOnDuration>>() { }.getType());
            screenOnDurations.add(new ScreenOnDuration(screenOnSince, now - screenOnSince));
            editor.putString("screenOnDurations", new Gson().toJson(screenOnDurations)).commit();
            screenOnSince = now;
        }
    }

    /** An unlock counts for every enabled rule of unlocks. */
    private void recordUnlock(long now) {
        List<UnlockRecord> unlockRecords = readUsageList("listUnlockRecords", new TypeToken<List<UnlockRecord>>() { }.getType());
        for (UsageRule rule : usageRules) {
            if (rule.isEnabled() && rule.getType() == UsageRule.TYPE_DEVICE_UNLOCKS)
                unlockRecords.add(new UnlockRecord(now, rule.getUUID()));
        }
        editor.putString("listUnlockRecords", new Gson().toJson(unlockRecords)).commit();
    }

    /**
     * New apps in front: an app that was not in front before is a launch for the rules whose
     * launches list holds it.
     */
    private void setForegroundPackages(List<String> packageNames) {
        long now = System.currentTimeMillis();
        countForegroundApps(now);
        for (String packageName : packageNames) {
            for (UsageRule rule : usageRules) {
                if (screenOnSince > 0 && rule.getType() == UsageRule.TYPE_APP_LAUNCHES && !foregroundPackages.contains(packageName)
                        && rule.getAppListToMonitorLaunches().getListApps().contains(new AppListItem(packageName, "", true)))
                    appUsage(rule).add(new ScreenOnDuration(now, 0));
            }
        }
        foregroundPackages = new ArrayList<>(packageNames);
    }

    /** The time the apps in front were counted since the last look goes to the rules watching them. */
    private void countForegroundApps(long now) {
        long since = Math.max(foregroundSince, screenOnSince);
        for (UsageRule rule : usageRules) {
            boolean watched = false;
            for (String packageName : foregroundPackages)
                watched |= rule.getAppListToMonitorScreenOn().getListApps().contains(new AppListItem(packageName, "", true));
            if (screenOnSince > 0 && now > since && rule.getType() == UsageRule.TYPE_SCREEN_ON_APPS && watched)
                appUsage(rule).add(new ScreenOnDuration(since, now - since));
        }
        foregroundSince = now;
    }

    private List<ScreenOnDuration> appUsage(UsageRule rule) {
        List<ScreenOnDuration> periods = appUsage.get(rule.getUUID());
        if (periods == null) {
            periods = new ArrayList<>();
            appUsage.put(rule.getUUID(), periods);
        }
        return periods;
    }

    /** The part of the periods between from and to. */
    private static long timeWithin(List<ScreenOnDuration> periods, long from, long to) {
        long time = 0;
        for (ScreenOnDuration period : periods)
            time += Math.max(0, Math.min(to, period.getTimestamp() + period.getTimeDuration()) - Math.max(from, period.getTimestamp()));
        return time;
    }

    private UsageRuleServiceOnlyProperties getServiceProperties(List<UsageRuleServiceOnlyProperties> properties, UsageRule rule) {
        int index = properties.indexOf(new UsageRuleServiceOnlyProperties(rule.getUUID()));
        if (index == -1) {
            properties.add(new UsageRuleServiceOnlyProperties(rule.getUUID()));
            index = properties.size() - 1;
        }
        UsageRuleServiceOnlyProperties property = properties.get(index);
        if (property.getNotificationIdReminder() == 0)
            property.setNotificationIdReminder(NOTIFICATION_ID_USAGE_REMINDER + index);
        return property;
    }

    private <T> List<T> readUsageList(String key, Type type) {
        List<T> list = new Gson().fromJson(prefs.getString(key, ""), type);
        return list == null ? new ArrayList<>() : list;
    }

    private void saveUsageRules() {
        editor.putString("listUsageRules", new Gson().toJson(usageRules)).commit();
    }

    /**
     * While a screen that holds the lists is ready to write them, asks it to make this change
     * (it answers with message 10) and returns true; otherwise this service makes it.
     */
    private boolean askToWrite(String request, Bundle extras) {
        if (!prefs.getBoolean("activityReadyToWriteToSamePrefs", false))
            return false;
        pendingWriteRequest = request;
        Utils.sendBroadcastWithExtras(this, request, extras);
        return true;
    }

    /**
     * The clock was set: lockouts, rules and the rules' last lockout times move by the jump, as
     * TimeChangedReceiver does while this service does not run. Jumps under 500 ms are ignored.
     */
    private void onTimeChanged() {
        long timeOffset = Utils.getSystemTimeOffset(this, prefs, editor);
        if (Math.abs(timeOffset) < 500)
            return;
        Utils.logDebug(TAG, "Clock set by " + timeOffset + " ms");
        Utils.saveTimeOffset(prefs, editor, timeOffset);
        // The time being counted keeps its length
        if (screenOnSince > 0)
            screenOnSince += timeOffset;
        foregroundSince += timeOffset;
        Bundle extras = new Bundle();
        extras.putLong("timeDifferenceMs", timeOffset);
        if (!askToWrite(INTENT_UPDATE_AFTER_TIME_CHANGE, extras)) {
            if (Utils.adjustLockoutTimesAfterTimeChange(lockouts, timeOffset))
                saveLockouts();
            if (Utils.adjustUsageRuleTimesAfterTimeChange(usageRules, timeOffset))
                saveUsageRules();
        }
        List<UsageRuleServiceOnlyProperties> properties = readUsageList("listUsageRuleServiceSetProperties",
                new TypeToken<List<UsageRuleServiceOnlyProperties>>() { }.getType());
        if (Utils.updateUsageRuleLastLocked(usageRules, properties, timeOffset))
            editor.putString("listUsageRuleServiceSetProperties", new Gson().toJson(properties)).commit();
        refreshLockouts();
    }

    /**
     * The time zone changed: lockouts and rules set by clock times get them in the new zone.
     */
    private void onTimeZoneChanged() {
        long timeOffset = Utils.getTimeZoneOffset(prefs, editor);
        if (timeOffset == 0)
            return;
        Utils.logDebug(TAG, "Time zone changed by " + timeOffset + " ms");
        Bundle extras = new Bundle();
        extras.putLong("timeDifferenceMs", timeOffset);
        if (!askToWrite(INTENT_UPDATE_AFTER_TIMEZONE_CHANGE, extras)) {
            if (Utils.adjustLockoutTimesAfterTimezoneChange(lockouts, usageRules, timeOffset))
                saveLockouts();
            if (Utils.adjustUsageRuleTimesAfterTimezoneChange(usageRules, timeOffset))
                saveUsageRules();
        }
        refreshLockouts();
    }
}
