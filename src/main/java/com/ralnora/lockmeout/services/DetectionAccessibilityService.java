package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessibility service that reads the on-screen node tree and acts through global actions such as
 * back, home and recents. It talks to MonitorService and IabService through Messengers.
 */
public class DetectionAccessibilityService extends AccessibilityService {
    String blockedPackageName;
    private boolean appDetectionDelayActive;
    private Messenger iabMessenger;
    private String locale;
    private boolean appDetectionActive;
    private List<Runnable> monitorList; //Messages queued until MonitorService is connected
    private String defaultLauncher;
    private boolean forceDetectWindows;
    private boolean isBindingMonitorService;
    private int navigateAwayRetryCount;
    boolean notificationShadeDetected;
    private boolean iabBinding;
    private int detectionIntervalMs;
    boolean powerMenuDetected;
    private boolean unbindMonitorServicePending;
    private int lockedAppCount;
    private boolean gestureDetected;
    private boolean iabServiceReady;
    private long interruptCheckTime;
    boolean gestureStarted;
    private long nextScheduledTime;
    private boolean quickSettingsTileTapped;
    int nodesVisitedCount;
    private long lastGoHomeTime;
    private boolean removeBlockedAppsFromRecents;
    private long lastDetectionTime;
    private boolean observerRegistered;
    private List runningServiceApps;
    private boolean newTaskDetected;
    private List pendingLaunchers;
    private boolean ignoreAppCountChange;
    private List allLaunchers;
    private boolean multipleAppsDetected;
    private List browserPackageNames;
    private boolean multipleAppsBeforeNone;
    private List monitoredPackages;
    private boolean allowUsageCheck;
    private List blockedUrlKeywords;
    private boolean blockNotifications;
    private List uninstalledPackageNames;
    private boolean clickRecheckEnabled;
    private List blockedPackages;
    private boolean browserCheckEnabled;
    private List detectedLauncherPackages;
    private boolean hasActiveWebsiteLockout;
    private List detectedSettingsPackages;
    private boolean huaweiMenuWorkaroundEnabled;
    private List lockoutPeriods;
    private boolean android14Unlocked;
    private List allowListPackages;
    private boolean detectedPackageNamesChanged;
    private List activeLockPackages;
    private boolean appBlockingEnabled;
    private List activeLockouts;
    private boolean unexpectedCloseDialog;
    private List activeWebsitesToBlock;
    boolean gestureCompleted;
    List currentLockouts;
    private boolean allowingPermissionGrant;
    private BroadcastReceiver screenReceiver;
    private List foregroundPackages;
    boolean launcherInterrupted;
    private BroadcastReceiver packageReceiver;
    private List detectedTaskIds;
    boolean homeScreenInterrupted;
    private BroadcastReceiver timeChangeReceiver;
    private SparseArray blockedUrlsMap;
    boolean accessibilityMenuDetected;
    private BroadcastReceiver localeReceiver;
    private boolean blockedUrlsDisabled;
    boolean quickSettingsInterrupted;
    private PreferencesProvider.PreferencesReader preferences;
    boolean serviceActive;
    boolean gestureCheckPending;
    private PreferencesProvider.PreferencesReader.MultiProcessSharedPreferencesEditor preferencesEditor;
    private boolean configChanged;
    boolean overlayReady;
    private ContentObserver prefsObserver;
    boolean isSamsung;
    private boolean detectionEnabled;
    private PowerManager powerManager;
    private boolean lockScreenWhenBlocking;
    private boolean rafrPending;
    private WindowManager windowManager;
    private boolean dailyLocking;
    private boolean alarmPending;
    private WindowManager.LayoutParams overlayLayoutParams;
    boolean overlayDismissPending;
    private boolean addOverlayPending;
    private TextView overlayTextView;
    private boolean usageBasedLockoutsEnabled;
    private boolean overlayAttached;
    PackageManager packageManager;
    private boolean overlayBeingAdded;
    Handler handler;
    private KeyguardManager keyguardManager;
    private boolean ignoreBlockedStatus;
    private Handler backgroundHandler;
    private DevicePolicyManager devicePolicyManager;
    private boolean packageAlreadyChecked;
    private Handler delayedCheckHandler;
    private ActivityManager activityManager;
    private boolean nullNodeDumpPending;
    private Handler detectionHandler;
    private ConnectivityManager connectivityManager;
    private boolean lastBrowserIgnored;
    private Runnable delayedCheckRunnable;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean hasAllowListLockout;
    private Runnable detectionRunnable;
    private AccessibilityManager accessibilityManager;
    private boolean hideFromRecents;
    private Runnable overlayRunnable;
    private ComponentName componentName;
    private boolean monitorUsage;
    Runnable goHomeRunnable;
    private List startingTaskIds;
    private boolean allowListInitialized;
    private ShortcutManager shortcutManager;
    private List nullNodePackages;
    private boolean updatingBlockedUrlsList;
    private UserManager userManager;
    private List allInstalledApps;
    boolean cameraTileAvailable;
    Point screenSize;
    private List lastInstalledPackages;
    boolean lockScreenPaused;
    private View overlayView;
    ArrayList newPackageNamesWhileNavigating;
    private boolean ignoreAppsScreen;
    private PendingIntent alarmPendingIntent;
    private String lastBrowserPackage;
    private boolean allCurrentLockoutsActive;
    private AlarmManager alarmManager;
    private String blockedUrl;
    private boolean anyCurrentLockoutsRestricted;
    private Messenger monitorMessenger;
    /**
     * Maximum depth used when walking accessibility node trees, bounding the cost of one search on
     * deep layouts.
     */
    private final int searchDepthLimit = 40;

    private final ServiceConnection monitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", "onServiceConnected() - MonitorService");

            monitorMessenger = new Messenger(service);
            isBindingMonitorService = false;

            //An unbind was requested while the connection was still pending
            if (unbindMonitorServicePending) {
                unbindMonitorService();
            } else {
                // Message 1 goes out before the queued runnables, so MonitorService always
                // receives it ahead of anything saved while binding.
                sendMessageToMonitor(1, null);

                if (monitorList != null) { //Is there a queue of saved messages
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Sending " + monitorList.size() + " queued message(s) to MonitorService");
                    for (Runnable r : monitorList) {
                        r.run();
                    }
                    // The queue is replayed once, in insertion order, then discarded so later
                    // messages start a new queue.
                    monitorList = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", "onServiceDisconnected() - MonitorService");

            // A lost connection clears every binding flag and discards queued messages unsent.
            // Nothing queued before the disconnect is delivered after a rebind.
            isBindingMonitorService = false;
            unbindMonitorServicePending = false;
            monitorMessenger = null;
            monitorList = null;
        }
    };

    //This class listens and responds to messages from MonitorService
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();

            switch (message.what) {
                case 2: //Message from MonitorService to go home
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message to go home!");
                    goHomeIfIdle();
                    break;
                case 4: //Message to lock screen
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message to lock screen");
                    if (ignoreBlockedStatus || lockScreenPaused) {
                        Utils.logW("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not locking screen!");
                    } else {
                        lockDevice();
                    }
                    break;
                case 6: //Message to remove an app from recents
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message to remove an app from recents");
                    // While ignoreBlockedStatus or lockScreenPaused is set, this case and case 3
                    // answer MonitorService with message 13 instead of acting. Cases 4 and 5 skip
                    // without sending anything back.
                    if (ignoreBlockedStatus || lockScreenPaused) {
                        Utils.logW("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not removing app from recents!");
                        sendMessageToMonitor(13, null);
                    } else {
                        if (bundle != null) {
                            // Stored in the field, not a local, so removeAppFromRecentApps works
                            // on this package.
                            blockedPackageName = bundle.getString("packageName");
                            Utils.logD("LockMeOut.DetectionAccessibilityService", ("Removing [").concat(String.valueOf(blockedPackageName)).concat("] from recents"));
                            removeAppFromRecentApps(false, bundle.getBoolean("recentsJustPressed"));
                        }
                    }
                    break;
                case 5: //Message to dismiss notification shade
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message to dismiss notification shade");
                    if (ignoreBlockedStatus || lockScreenPaused) {
                        Utils.logW("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not dismissing notification shade!");
                    } else {
                        dismissNotificationShade(false);
                    }
                    break;
                case 3: //Message to dismiss PiP/split screen/pop-up
                    if (bundle != null) {
                        // This local shadows the blockedPackageName field, so a PiP dismissal
                        // never changes the package that a recents removal uses.
                        String blockedPackageName = bundle.getString("packageName");

                        Utils.logD("LockMeOut.DetectionAccessibilityService", ("Receiving message to dismiss PiP app for: [").concat(String.valueOf(blockedPackageName)).concat("]"));
                        if (ignoreBlockedStatus || lockScreenPaused) {
                            Utils.logW("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not dismissing PIP or split screen or pop-up view!");
                            sendMessageToMonitor(13, null);
                        } else {
                            dismissPiP(blockedPackageName, true);
                        }
                    }
                    break;
                case 7: //Emergency allowance started or ended
                    if (bundle != null) {
                        blockedUrlsDisabled = bundle.getBoolean("inEmergencyAllowance");
                        if (blockedUrlsDisabled) {
                            Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message that emergency allowance has started");
                        } else {
                            Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message that emergency allowance has ended");
                            // Only re-checks pages once the allowance ends and a website lockout
                            // is still active. While blockedUrlsDisabled is true nothing is re-run
                            // here.
                            if (hasActiveWebsiteLockout) {
                                runDetection(false, false, 10);
                            }
                        }
                    }
                    break;
                case 8: //LOS overlay is showing
                    if (bundle != null) {
                        serviceActive = bundle.getBoolean("losShowing");
                        Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message that LOS overlay showing: " + serviceActive);
                        // When the overlay stops showing, the detected package lists are cleared
                        // so stale names are not reported again.
                        if (!serviceActive) {
                            clearListsOfDetectedPackageNames();
                        }
                    }
                    break;
                case 9: //A lockout has started or changed status
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message that a lockout has started or changed status");
                    // Lockouts are refreshed before the website list is rebuilt, and
                    // hasActiveWebsiteLockout is read only after both calls, so detection reruns
                    // only against the updated state.
                    refreshListCurrentLockouts();
                    updateWebsitesToBlock();
                    if (hasActiveWebsiteLockout) {
                        runDetection(false, false, 11);
                    }
                    break;
                case 10: //A usage rule started or ended
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Receiving message that usage rule started or ended");
                    updateWebsitesToBlock();
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    });

    private final ServiceConnection iabConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", "onServiceConnected() - IabService");

            iabMessenger = new Messenger(service);
            iabBinding = false;

            // If iabServiceReady is already true when the bind completes, the connection is
            // released immediately instead of sending request 45.
            if (iabServiceReady) {
                unbindIabService();
            } else {
                sendMessageToIab(45, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", "onServiceDisconnected() - IabService");

            // Reset so a later bind can start again from a clean state.
            iabBinding = false;
            iabServiceReady = false;
            iabMessenger = null;
        }
    };

    /**
     * Receives replies only to message 45, the one request that sets replyTo to this messenger.
     * Reply 24 carries the online state bundle.
     */
    private final Messenger iabReplyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 24:
                    applyOnlineState(message.getData());
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    });

    /**
     * Samsung only, and only when the locale string contains "en". Every other locale returns
     * false without searching.
     */
    private boolean clickSamsungConnectedDisplay(List<CharSequence> list) {
        if (!isSamsung) {
            return false;
        }

        List<String> aTexts = new ArrayList<>();
        if (locale.contains("en")) {
            aTexts.add("Connected display");
        } else {
            return false;
        }

        // Returns true only when matchNodeTexts reports a match for the given texts.
        if (matchNodeTexts(list, aTexts, null, true, true, false, false, false, false)) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", ("Tapped on Samsung's \"Connected display\"!"));
            return true;
        }

        return false;
    }

    /**
     * Adds windowTitle to the caller's list, so the list passed in is modified and also searched
     * for the title.
     */
    private boolean clickSamsungCoverApps(List<CharSequence> list, CharSequence windowTitle) {
        if (!isSamsung) {
            return false;
        }

        if (windowTitle != null) {
            list.add(windowTitle);
        }

        List<String> aTexts = new ArrayList<>();
        if (locale.contains("en")) {
            aTexts.add("Apps allowed on cover screen");
        } else {
            return false;
        }

        if (matchNodeTexts(list, aTexts, null, true, false, false, false, false, false)) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", ("Tapped on Samsung's apps allowed on cover screen!"));
            return true;
        }

        return false;
    }

    private boolean clickSamsungMaintenanceMode(List<CharSequence> list) {
        // Besides the Samsung check, this requires Android 13 or later, and only English and
        // German texts are known.
        if (!isSamsung || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        List<String> aTexts = new ArrayList<>();
        if (locale.contains("en")) {
            aTexts.add("Maintenance mode");
        } else if (locale.contains("de")) {
            aTexts.add("Wartungsmodus");
        } else {
            return false;
        }
            
        if (matchNodeTexts(list, aTexts, null, true, true, false, true, false, false)) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", ("Tapped on Samsung's maintenance mode!"));
            return true;
        }

        return false;
    }

    private boolean clickDisplayOverOtherAppsWarning(List<CharSequence> list) {
        if (!isSamsung) {
            return false;
        }

        List<String> aTexts = new ArrayList<>();
        if (locale.contains("en")) {
            aTexts.add("displaying over other apps");
        } else if (locale.contains("de")) {
            aTexts.add("wird über anderen apps angezeigt");
        } else {
            return false;
        }

        if (matchNodeTexts(list, aTexts, null, true, false, false, false, false, false)) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", ("Tapped on displaying over other apps warning notification!"));
            return true;
        }

        return false;
    }

    private boolean isUpdateDialog(AccessibilityNodeInfo nodeInfo) {
        // Checked only below Android 14, or on Android 14 and later when android14Unlocked is set.
        // Only English texts are defined, so other locales never report the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || android14Unlocked) {
            List<String> aTexts = new ArrayList<>();
            if (locale.contains("en")) {
                aTexts.add("Update");
                aTexts.add("Lock Me Out");
            } else {
                return false;
            }

            // Both "Update" and the app name are passed. searchDepthLimit caps how deep the node
            // tree is walked.
            if (hasMatchingNodeInfo(nodeInfo, aTexts, false, false, false, true, false, true, true, false, true, searchDepthLimit)) {
                Utils.logD("LockMeOut.DetectionAccessibilityService", ("On update LMO dialog!"));
                return true;
            }
        }

        return false;
    }

    /**
     * Locale tests are substring checks taken in order, so the first code found anywhere in the
     * locale string picks the word set. Portuguese and Chinese match only the listed regional
     * forms, and any unlisted locale returns false without searching.
     */
    private boolean isTimeChangePage(AccessibilityNodeInfo nodeInfo) {
        List<String> aTexts = new ArrayList<>();
        if (locale.contains("en")) {
            aTexts.add("date");
            aTexts.add("time");
            aTexts.add("format");
        } else if (locale.contains("ar")) {
            aTexts.add("التاريخ");
            aTexts.add("الوقت");
            aTexts.add("تنسيق");
        } else if (locale.contains("es")) {
            aTexts.add("fecha");
            aTexts.add("hora");
            aTexts.add("formato");
        } else if (locale.contains("fr")) {
            aTexts.add("date");
            aTexts.add("heure");
            aTexts.add("format");
        } else if (locale.contains("de")) {
            aTexts.add("datum");
            aTexts.add("Uhrzeit");
            aTexts.add("format");
        } else if (locale.contains("it")) {
            aTexts.add("data");
            aTexts.add("ora");
            aTexts.add("formato");
        } else if (locale.contains("pt_PT") || locale.contains("pt_BR")) {
            aTexts.add("data");
            aTexts.add("hora");
            aTexts.add("formato");
        } else if (locale.contains("nl")) {
            aTexts.add("datum");
            aTexts.add("tijd");
            aTexts.add("klok");
        } else if (locale.contains("cs")) {
            aTexts.add("Datum");
            aTexts.add("čas");
            aTexts.add("formát");
        } else if (locale.contains("ja")) {
            aTexts.add("日付");
            aTexts.add("時刻");
            aTexts.add("24時間表示");
        } else if (locale.contains("zh_CN")) {
            aTexts.add("日期");
            aTexts.add("时间");
            aTexts.add("小时制");
        } else if (locale.contains("zh_TW")) {
            aTexts.add("日期");
            aTexts.add("時間");
            aTexts.add("小時格式");
        } else if (locale.contains("ru")) {
            aTexts.add("Дата");
            aTexts.add("время");
            aTexts.add("формат");
        } else if (locale.contains("tr")) {
            aTexts.add("Tarih");
            aTexts.add("saat");
            aTexts.add("biçimini");
        } else if (locale.contains("bg")) {
            aTexts.add("Дата");
            aTexts.add("час");
            aTexts.add("формат");
        } else if (locale.contains("sv")) {
            aTexts.add("Datum");
            aTexts.add("tid");
            aTexts.add("format");
        } else if (locale.contains("ro")) {
            aTexts.add("Data");
            aTexts.add("ora");
            aTexts.add("format");
        } else if (locale.contains("hu")) {
            aTexts.add("Dátum");
            aTexts.add("idő");
            aTexts.add("formátum");
        } else if (locale.contains("pl")) {
            aTexts.add("Data");
            aTexts.add("godzina");
            aTexts.add("godzinny");
        } else {
            return false;
        }

        if (hasMatchingNodeInfo(nodeInfo, aTexts, false, false, false, false, true, false, true, false, false, searchDepthLimit)) {
            Utils.logD("LockMeOut.DetectionAccessibilityService", ("On time change page!"));
            return true;
        }

        return false;
    }

    final void goBack() {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "goBack()");
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    final void goHome() {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "goHome()");
        // Measured with uptimeMillis, which wall-clock or time zone changes cannot shift. Going to
        // recents stamps the same field, so both count as the latest go-home.
        lastGoHomeTime = SystemClock.uptimeMillis();

        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    final void goToRecentApps() {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "goToRecentApps()");
        lastGoHomeTime = SystemClock.uptimeMillis();

        performGlobalAction(GLOBAL_ACTION_RECENTS);
    }

    /**
     * Cancelling before posting keeps at most one check pending. Each call pushes it back, e.g.
     * calls at 0 ms and 300 ms with 1000 ms delays run the check once, at 1300 ms.
     */
    private void scheduleDelayedCheck(long delayMillis) {
        delayedCheckHandler.removeCallbacks(delayedCheckRunnable);
        delayedCheckHandler.postDelayed(delayedCheckRunnable, delayMillis);
    }

    final void hideOverlayBlockTouch(boolean animate) {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "hideOverlayBlockTouch()");

        // The animated path fades over 500 ms and calls hideOverlay only when the fade ends.
        // overlayView must exist in this case, because it is dereferenced immediately.
        if (animate) {
            overlayView.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    Utils.logD("LockMeOut.DetectionAccessibilityService", "Hide animation complete");
                    hideOverlay();
                }
            });
        } else {
            hideOverlay();
        }
    }

    /**
     * listPackageNames must not be null, since it is logged before sending. The changed flag is
     * cleared as soon as the message is handed to sendMessageToMonitor.
     */
    private void sendDetectedPackageNamesToMonitorService(ArrayList listPackageNames, boolean onlyForBlocking) {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "sendDetectedPackageNamesToMonitorService: listPackageNames " + listPackageNames.toString()
                + ", onlyForBlocking [" + onlyForBlocking + "]");

        Bundle bundle = new Bundle();
        bundle.putBoolean("onlyForBlocking", onlyForBlocking);
        bundle.putStringArrayList("packageNames", listPackageNames);
        sendMessageToMonitor(11, bundle);
        detectedPackageNamesChanged = false;
    }

    private void initializeFromSharedPrefs() {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "initializeFromSharedPrefs()");

        lockScreenWhenBlocking = preferences.getBoolean("lockScreenWhenBlocking", false);
        dailyLocking = preferences.getBoolean("dailyLocking", true);
        usageBasedLockoutsEnabled = preferences.getBoolean("usageBasedLockoutsEnabled", true);
        hideFromRecents = preferences.getBoolean("hideFromRecents", false);
        // Below Android 9 this stays false whatever the stored preference says.
        removeBlockedAppsFromRecents = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && preferences.getBoolean("removeBlockedAppsFromRecents", false);
        monitorUsage = preferences.getBoolean("monitorUsage", true);

        // These run after the flags above are read, so they see the current preference values.
        refreshListLockouts();
        refreshListUsageRules();
        updateWebsitesToBlock();
        updatePasswordProtectUninstallFlag();
    }

    /**
     * Messages are dropped silently while iabMessenger is null. Unlike MonitorService messages,
     * nothing is queued. Send failures are logged and swallowed.
     */
    private void sendMessageToIab(int message, Bundle bundle) {
        Utils.logD("LockMeOut.DetectionAccessibilityService", "sendMessageToIabService([" + message + "])");
        if (iabMessenger != null) {
            Message msg = Message.obtain(null, message);
            if (bundle != null) {
                msg.setData(bundle);
            }
            // Only request 45 asks for an answer. Any other message sent here gets no reply routed
            // back.
            if (message == 45) {
                msg.replyTo = iabReplyMessenger;
            }
            try {
                iabMessenger.send(msg);
            } catch (Exception e) {
                Utils.logE("LockMeOut.DetectionAccessibilityService", "Error: " + e.getMessage());
            }
        }
    }
}
