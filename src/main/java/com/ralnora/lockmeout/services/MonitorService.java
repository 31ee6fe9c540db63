package com.ralnora.lockmeout.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.LockoutLocation;
import com.ralnora.lockmeout.models.LockoutLocationList;
import com.ralnora.lockmeout.models.SimpleLocation;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.WebsiteList;
import com.ralnora.lockmeout.ui.LockedOutActivity;
import com.ralnora.lockmeout.ui.PaidExitActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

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
                    if (!data.getBoolean("onlyForBlocking"))
                        foregroundPackageNames = data.getStringArrayList("packageNames");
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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean lockoutTimesAlreadyUpdated = intent != null && intent.getBooleanExtra("lockoutTimesAlreadyUpdated", false);
        Utils.logDebug(TAG, "onStartCommand() - action: " + (intent == null ? null : intent.getAction())
                + ", lockoutTimesAlreadyUpdated: " + lockoutTimesAlreadyUpdated);
        // Lockouts whose times are over get their next ones here in any case
        refreshLockouts();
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
        editor.putString("lockoutPeriods", new Gson().toJson(lockouts)).commit2();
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
            updatePendingLists();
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

    private void updatePendingLists() {
        Gson gson = new Gson();
        List<AppList> appLists = gson.fromJson(prefs.getString("jsonListAppLists", ""), new TypeToken<List<AppList>>() { }.getType());
        List<WebsiteList> websiteLists = gson.fromJson(prefs.getString("jsonListWebsiteLists", ""), new TypeToken<List<WebsiteList>>() { }.getType());
        List<LockoutLocationList> locationLists = gson.fromJson(prefs.getString("jsonListLocationLists", ""), new TypeToken<List<LockoutLocationList>>() { }.getType());
        int changes = Utils.updatePendingLists(this, lockouts, usageRules, appLists == null ? new ArrayList<>() : appLists,
                websiteLists == null ? new ArrayList<>() : websiteLists, locationLists == null ? new ArrayList<>() : locationLists,
                dailyLocking, prefs.getBoolean("usageBasedLockoutsEnabled", true),
                prefs.getBoolean("preventChangesDuringUsageEnforcement", true), prefs.getBoolean("preventChangesScheduled", true),
                prefs.getInt("preventChangesScheduledMinutesPrior", 30), prefs.getBoolean("preventChangesDuringTime", false),
                prefs.getInt("preventChangesDuringTimeStartHour", 7), prefs.getInt("preventChangesDuringTimeStartMinute", 0),
                prefs.getInt("preventChangesDuringTimeEndHour", 23), prefs.getInt("preventChangesDuringTimeEndMinute", 0),
                prefs.getBoolean("allowProhibitedChangesWithPassword", false) && !prefs.getString("parolaU", "").isEmpty());
        if (changes >= 2 && !prefs.getBoolean("activityReadyToWriteToSamePrefs", false))
            editor.putString("listUsageRules", gson.toJson(usageRules)).commit2();
        if (changes > 0)
            writeOrAsk(INTENT_UPDATE_PENDING_LIST_CHANGES);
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
            editor.putInt("interruptionFilterDND", notificationManager.getCurrentInterruptionFilter()).commit2();
        } else if (!dnd && prefs.contains("interruptionFilterDND")) {
            Utils.setDoNotDisturb(this, false);
            editor.remove("interruptionFilterDND").commit2();
        }
        if (silent && !prefs.contains("originalRingerMode") && notificationManager.isNotificationPolicyAccessGranted()) {
            editor.putInt("originalRingerMode", ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode()).commit2();
            Utils.setRingerAndVolume(this, true, AudioManager.RINGER_MODE_SILENT);
        } else if (!silent && prefs.contains("originalRingerMode")) {
            Utils.setRingerAndVolume(this, false, prefs.getInt("originalRingerMode", AudioManager.RINGER_MODE_NORMAL));
            editor.remove("originalRingerMode").commit2();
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
        editor.putLong("timeLastEmergencyAllowance", now).commit2();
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
            editor.putString("latestLocation", new Gson().toJson(location)).commit2();
        lockoutUUIDsAtAllowedLocation = getLockoutUUIDsAtAllowedLocation(location);
        editor.putString("listLockoutUUIDsAtAllowedLocation", new Gson().toJson(lockoutUUIDsAtAllowedLocation)).commit2();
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
}
