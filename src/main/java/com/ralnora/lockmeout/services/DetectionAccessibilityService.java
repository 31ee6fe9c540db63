package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.BaseBundle;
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.NodeIdentifier;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.ui.ClosableFrameLayout;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accessibility service that reads the on-screen node tree and acts through global actions such as
 * back, home and recents. It talks to MonitorService and IabService through Messengers.
 */
public class DetectionAccessibilityService extends AccessibilityService {
    private static final String TAG = "LockMeOut.DetectionAccessibilityService";
    /**
     * Caps how deep any node-tree search descends, so a deeply nested or cyclic-looking hierarchy
     * cannot make a single search run unbounded.
     */
    private static final int NODE_SEARCH_MAX_DEPTH = 40;
	private static final long TYPICAL_HOLD_HOME_BUTTON_DELAY_MS = 150;
	private static final int TAP_DELAY_MS = 50;
	private static final int TAP_DELAY_WITH_SYSTEM_DIALOG_MS = 100;
	private static final int INTENTION_DELAY_MS = 100;
	private static final int MIN_OVERLAY_DELAY_MS = 100;
	private static final int MAX_OVERLAY_DELAY_MS = 250;

    /**
     * This is the minimum delay in milliseconds before a retry step runs.
     */
    private static final int GO_HOME_WAIT_TIME = 100;

    /**
     * This caps both the navigate-away and the remove-from-recents retry counters.
     */
    private static final int RAFR_MAX_RETRIES = 45;

    String blockedPackageName;
    private boolean appDetectionDelayActive;
    private Messenger iabMessenger;
    private String locale;
    private boolean appDetectionActive;
    private List<Runnable> queuedMonitorMessages; //Messages queued until MonitorService is connected
    private String defaultLauncher;
    private boolean forceDetectWindows;
    private boolean monitorBindRequested;
    private int navigateAwayRetryCount;
    boolean notificationShadeDetected;
    private boolean iabBinding;
    private int detectionIntervalMs;
    boolean powerMenuDetected;
    private boolean monitorUnbindRequested;
    private int lockedAppCount;
    private boolean gestureDetected;
    private boolean iabUnbindRequested;
    private long interruptCheckTime;
    boolean gestureStarted;
    private long nextScheduledTime;
    // Set when the screen went off during NAFPS or RAFR
    private boolean quickSettingsTileTapped;
    int visitedNodeCount;
    private long lastGoHomeTime;
    private boolean removeBlockedAppsFromRecents;
    private long lastDetectionTime;
    private boolean observerRegistered;
    private List runningServiceApps;
    private boolean newTaskDetected;
    private List pendingLaunchers;
    private boolean ignoreAppCountChange;
    // The system packages whose clicks are watched, plus the installed launchers
    private List allLaunchers;
    private boolean multipleAppsDetected;
    private List<String> browserPackageNames;
    private boolean multipleAppsBeforeNone;
    private List<String> monitoredPackages;
    private boolean allowUsageCheck;
    private List blockedUrlKeywords;
    boolean blockNotifications;
    private List<String> uninstalledPackageNames;
    private boolean clickRecheckEnabled;
    private List<String> packageNamesDetectedWithoutUpdate;
    private boolean browserCheckEnabled;
    private List<String> previousPackageNamesDetected;
    private boolean hasActiveWebsiteLockout;
    private List<String> recentUsagePackageNames;
    private boolean huaweiMenuWorkaroundEnabled;
    private List lockoutPeriods;
    // getServiceInfo().isAccessibilityTool(): the Android 14 workarounds are skipped when set
    private boolean android14Unlocked;
    private List<String> activeLockPackages;
    private boolean appBlockingEnabled;
    private List activeLockouts;
    private boolean unexpectedCloseDialog;
    private List<String> activeWebsitesToBlock;
    boolean gestureCompleted;
    List currentLockouts;
    private boolean allowingPermissionGrant;
    private BroadcastReceiver screenReceiver;
    boolean launcherInterrupted;
    private BroadcastReceiver packageChangeReceiver;
    private List<Integer> detectedTaskIds;
    boolean homeScreenInterrupted;
    private BroadcastReceiver alarmReceiver;
    private SparseArray<String> taskIdPackageNames;
    boolean accessibilityMenuDetected;
    private BroadcastReceiver controlReceiver;
    private boolean blockedUrlsDisabled;
    boolean quickSettingsInterrupted;
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    boolean serviceActive = false;
    boolean gestureCheckPending;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferenceGroup;
    boolean configChanged;
    // Set once overlayView is being removed from windowManager
    private boolean overlayBeingRemoved;
    private ContentObserver prefsObserver;
    boolean isSamsung;
    private boolean detectionEnabled;
    private PowerManager powerManager;
    private boolean lockScreenWhenBlocking;
    private boolean rafrPending;
    private WindowManager windowManager;
    // If true, remove overlayView once it is done being added
    private boolean removeOverlayPending;
    private WindowManager.LayoutParams overlayLayoutParams;
    boolean overlayDismissPending;
    private boolean addOverlayPending;
    private TextView overlayText;
    private boolean usageBasedLockoutsEnabled;
    // Whether or not overlayView has been added to windowManager. True if it has.
    private boolean overlayAttached;
    PackageManager packageManager;
    // Whether or not overlayView is currently being added to windowManager
    private boolean overlayBeingAdded;
    Handler handler;
    private KeyguardManager keyguardManager;
    // If true, removeAppFromRecentApps() doesn't check whether the app is still blocked
    private boolean ignoreBlockedStatus;
    private Handler backgroundHandler;
    private DevicePolicyManager devicePolicyManager;
    private boolean packageAlreadyChecked;
    private ActivityManager activityManager;
    private boolean nullNodeDumpPending;
    private Handler detectionHandler;
    private ConnectivityManager connectivityManager;
    private boolean lastBrowserIgnored;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean hasAllowListLockout;
    private Runnable detectionRunnable;
    private AccessibilityManager accessibilityManager;
    private boolean hideFromRecents;
    private Runnable overlayRunnable;
    private ComponentName adminComponent;
    Runnable pendingRunnable;
    private List<Integer> startingTaskIds;
    private boolean allowListInitialized;
    private ShortcutManager shortcutManager;
    private List nullNodePackages;
    private boolean updatingBlockedUrlsList;
    private UserManager userManager;
    private List allInstalledApps;
    boolean cameraTileAvailable;
    Point screenSize;
    private List lastInstalledPackages;
    // Whether or not we're currently removing an app from recent apps
    boolean lockScreenPaused;
    // The overlay shown on top of the system UI
    private View overlayView;
    List<String> newPackageNamesWhileNavigating;
    private PendingIntent alarmIntent;
    private String lastBrowserPackage;
    private boolean allCurrentLockoutsActive;
    private AlarmManager alarmManager;
    private String blockedUrl;
    private boolean anyCurrentLockoutsRestricted;
    private Messenger monitorMessenger;
    ArrayList<String> activeWindows;
    private boolean areActive;
    private boolean isVivo;
    private boolean isOnePlus, isOppo, isHonor;
    private Handler delayHandler;
    private Runnable appDetectionDelayRunnable;
    private Runnable pendingContinuation;
    private boolean navigateAwayInterrupted;
    // Set when RAFR was interrupted
    private boolean allowedUrlsChecked;
    // Set while the shared preferences are being restored from a backup
    private boolean accessibilityEnabled;
    private boolean skipNextScreenOffCheck;
    private List usageRules;
    private List<String> allowedUrlList;
    private List installedLaunchers;
    private boolean blockRecentAppsDuringAppLockout;
    private boolean appDetectionPaused;
    private List<String> lastDetectedUrls;
    private List<String> tamperPauseIgnoredPackageNames;
    private List<String> excludedTaskPackageNames;
    private boolean forceAppDetection;
    private boolean pendingWindowCheck;
    private List<String> installedPackageNames;
    boolean notificationsBlockedByBroadcast;
    private boolean blockEntireBrowser;
    private boolean blockRecentAppsScreen;
    private boolean taskWindowDetected;
    private boolean recheckPending;
    boolean gestureHandled;
    boolean screenTimeoutPaused;
    private boolean skipLockOnNewEvent;
    private boolean askedForPassword;
    private boolean activeLockTimeAppRequiresManageOverlay;

    private final ServiceConnection monitorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onServiceConnected() - MonitorService");

            monitorMessenger = new Messenger(service);
            monitorBindRequested = false;

            //An unbind was requested while the connection was still pending
            if (monitorUnbindRequested) {
                unbindMonitorService();
            } else {
                // Message 1 goes out before the queued runnables, so MonitorService always
                // receives it ahead of anything saved while binding.
                sendMessageToMonitor(1, null);

                if (queuedMonitorMessages != null) { //Is there a queue of saved messages
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Sending " + queuedMonitorMessages.size() + " queued message(s) to MonitorService");
                    for (Runnable r : queuedMonitorMessages) {
                        r.run();
                    }
                    // The queue is replayed once, in insertion order, then discarded so later
                    // messages start a new queue.
                    queuedMonitorMessages = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onServiceDisconnected() - MonitorService");

            // The binding stays registered and reconnects when the service restarts, so it counts
            // as pending again. Queued messages are discarded unsent.
            monitorBindRequested = true;
            monitorUnbindRequested = false;
            monitorMessenger = null;
            queuedMonitorMessages = null;
        }
    };

    //This class listens and responds to messages from MonitorService
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();

            switch (message.what) {
                case 2: //Message from MonitorService to go home
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message to go home!");
                    goHomeIfIdle();
                    break;
                case 4: //Message to lock screen
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message to lock screen");
                    if (ignoreBlockedStatus || lockScreenPaused) {
                        Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not locking screen!");
                    } else {
                        lockDevice();
                    }
                    break;
                case 6: //Message to remove an app from recents
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message to remove an app from recents");
                    // While ignoreBlockedStatus or lockScreenPaused is set, this case and case 3
                    // answer MonitorService with message 13 instead of acting. Cases 4 and 5 skip
                    // without sending anything back.
                    if (ignoreBlockedStatus || lockScreenPaused) {
                        Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not removing app from recents!");
                        sendMessageToMonitor(13, null);
                    } else {
                        if (bundle != null) {
                            // Stored in the field, not a local, so removeAppFromRecentApps works
                            // on this package.
                            blockedPackageName = bundle.getString("packageName");
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("Removing [").concat(String.valueOf(blockedPackageName)).concat("] from recents"));
                            removeAppFromRecentApps(false, bundle.getBoolean("recentsJustPressed"));
                        }
                    }
                    break;
                case 5: //Message to dismiss notification shade
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message to dismiss notification shade");
                    if (ignoreBlockedStatus || lockScreenPaused) {
                        Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not dismissing notification shade!");
                    } else {
                        dismissNotificationShade(false);
                    }
                    break;
                case 3: //Message to dismiss PiP/split screen/pop-up
                    if (bundle != null) {
                        // This local shadows the blockedPackageName field, so a PiP dismissal
                        // never changes the package that a recents removal uses.
                        String blockedPackageName = bundle.getString("packageName");

                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("Receiving message to dismiss PiP app for: [").concat(String.valueOf(blockedPackageName)).concat("]"));
                        if (ignoreBlockedStatus || lockScreenPaused) {
                            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Currently navigatingAwayFromSettings or removingAppFromRecents, not dismissing PIP or split screen or pop-up view!");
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
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message that emergency allowance has started");
                        } else {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message that emergency allowance has ended");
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
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message that LOS overlay showing: " + serviceActive);
                        // When the overlay stops showing, the detected package lists are cleared
                        // so stale names are not reported again.
                        if (!serviceActive) {
                            clearListsOfDetectedPackageNames();
                        }
                    }
                    break;
                case 9: //A lockout has started or changed status
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message that a lockout has started or changed status");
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
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving message that usage rule started or ended");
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
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onServiceConnected() - IabService");

            iabMessenger = new Messenger(service);
            iabBinding = false;

            // If iabUnbindRequested is already true when the bind completes, the connection is
            // released immediately instead of sending request 45.
            if (iabUnbindRequested) {
                unbindIabService();
            } else {
                sendMessageToIab(45, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onServiceDisconnected() - IabService");

            // The binding stays registered and reconnects when the service restarts, so it counts
            // as pending again.
            iabBinding = true;
            iabUnbindRequested = false;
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
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("Tapped on Samsung's \"Connected display\"!"));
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
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("Tapped on Samsung's apps allowed on cover screen!"));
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
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("Tapped on Samsung's maintenance mode!"));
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
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("Tapped on displaying over other apps warning notification!"));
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
            if (hasMatchingNodeInfo(nodeInfo, aTexts, false, false, false, true, false, true, true, false, true, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("On update LMO dialog!"));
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

        if (hasMatchingNodeInfo(nodeInfo, aTexts, false, false, false, false, true, false, true, false, false, NODE_SEARCH_MAX_DEPTH)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", ("On time change page!"));
            return true;
        }

        return false;
    }

    final void goBack() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "goBack()");
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    final void goHome() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "goHome()");
        // Measured with uptimeMillis, which wall-clock or time zone changes cannot shift. Going to
        // recents stamps the same field, so both count as the latest go-home.
        lastGoHomeTime = SystemClock.uptimeMillis();

        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    final void goToRecentApps() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "goToRecentApps()");
        lastGoHomeTime = SystemClock.uptimeMillis();

        performGlobalAction(GLOBAL_ACTION_RECENTS);
    }

    /**
     * Cancelling before posting keeps at most one check pending. Each call pushes it back, e.g.
     * calls at 0 ms and 300 ms with 1000 ms delays run the check once, at 1300 ms.
     */
    private void scheduleDelayedCheck(long delayMillis) {
        backgroundHandler.removeCallbacks(detectionRunnable);
        backgroundHandler.postDelayed(detectionRunnable, delayMillis);
    }

    final void hideOverlayBlockTouch(boolean animate) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "hideOverlayBlockTouch()");

        // The animated path fades over 500 ms and calls hideOverlay only when the fade ends.
        // overlayView must exist in this case, because it is dereferenced immediately.
        if (animate) {
            overlayView.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                @Override
                public void run() {
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Hide animation complete");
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
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "sendDetectedPackageNamesToMonitorService: listPackageNames " + listPackageNames.toString()
                + ", onlyForBlocking [" + onlyForBlocking + "]");

        Bundle bundle = new Bundle();
        bundle.putBoolean("onlyForBlocking", onlyForBlocking);
        bundle.putStringArrayList("packageNames", listPackageNames);
        sendMessageToMonitor(11, bundle);
        forceDetectWindows = false;
    }

    private void initializeFromSharedPrefs() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "initializeFromSharedPrefs()");

        lockScreenWhenBlocking = preferences.getBoolean("lockScreenWhenBlocking", false);
        allowUsageCheck = preferences.getBoolean("dailyLocking", true);
        usageBasedLockoutsEnabled = preferences.getBoolean("usageBasedLockoutsEnabled", true);
        hideFromRecents = preferences.getBoolean("hideFromRecents", false);
        // Below Android 9 this stays false whatever the stored preference says.
        removeBlockedAppsFromRecents = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && preferences.getBoolean("removeBlockedAppsFromRecents", false);
        appDetectionActive = preferences.getBoolean("monitorUsage", true);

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
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "sendMessageToIabService([" + message + "])");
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
                Utils.logError("LockMeOut.DetectionAccessibilityService", "Error: " + e.getMessage());
            }
        }
    }

	private boolean clickSamsungNotificationAccess(List windowNodeInfos) {
		if (!isSamsung)
			return false;

		List<String> textToFind = new ArrayList<>();

		// Locale matching is a substring test checked in order, so "en" wins over later entries.
		// An unlisted locale taps nothing.
		if (locale.contains("en"))
			textToFind.add("Notification access");
		else if (locale.contains("de"))
			textToFind.add("zugriff auf benachrichtigungen");
		else
			return false;

		if (!matchNodeTexts(windowNodeInfos, textToFind, null, true, false, false, false, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Samsung's \"Notification access\"!");

		return true;
	}

	private void initializeOverlayViews() {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "initializeOverlayViews()");

		Display mainDisplay = windowManager.getDefaultDisplay();
		updateRealScreenSize(mainDisplay);

		overlayLayoutParams = new WindowManager.LayoutParams(
			screenSize.x,
			screenSize.y,
			0,
			0,
			WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			PixelFormat.TRANSLUCENT
		);

		// In 90° rotation the overlay anchors top-start, otherwise top-end, so the full-screen
		// size stays aligned.
		if (mainDisplay.getRotation() == Surface.ROTATION_90)
			overlayLayoutParams.gravity = Gravity.START | Gravity.TOP;
		else
			overlayLayoutParams.gravity = Gravity.END | Gravity.TOP;

		// Swallows the back key and flags home/recents presses that we did not trigger ourselves
		ClosableFrameLayout overlayFrame = new ClosableFrameLayout(this) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Only the back key's ACTION_UP is consumed. Its ACTION_DOWN and all other keys go
				// to the normal dispatch.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Detected back button/gesture!");
					return true;
				}
				return super.dispatchKeyEvent(event);
			}

			@Override
			public void onCloseSystemDialogs(String reason) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onCloseSystemDialogs() reason: " + reason);
				if (reason != null && (reason.equals("homekey") || reason.equals("recentapps"))) {
					long timeSinceLastGo = SystemClock.uptimeMillis() - lastGoHomeTime;
					Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Time since we called goHome() or goToRecentApps(): " + timeSinceLastGo + "ms");
					// A home or recents close arriving within 150 ms of our own
					// goHome()/goToRecentApps() call is taken to be the echo of that call. Only
					// later ones count as unexpected, and only while lockScreenPaused or
					// ignoreBlockedStatus is set.
					if (timeSinceLastGo > TYPICAL_HOLD_HOME_BUTTON_DELAY_MS && (lockScreenPaused || ignoreBlockedStatus)) {
						Utils.logDebug("LockMeOut.DetectionAccessibilityService", "detectedUnexpectedCallToOnCloseSystemDialogs!");
						unexpectedCloseDialog = true;
					}
				}
			}
		};
		overlayView = View.inflate(this, R.layout.overlay_das, overlayFrame);
		overlayText = (TextView) overlayView.findViewById(R.id.overlayText);
		// Below API 30 the legacy visibility flags hide navigation. From API 30 the insets
		// controller is used once the view is attached, because it can be null before then.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		overlayView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onViewAttachedToWindow()");
				overlayAttached = true;
				overlayBeingAdded = false;

				// Bars then reappear only transiently on swipe.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					WindowInsetsController windowInsetsController = overlayView.getWindowInsetsController();
					if (windowInsetsController != null)
						windowInsetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				}
				// A removal was requested while the add was still in flight, so it is carried out
				// now that the view is attached.
				if (removeOverlayPending) {
					removeOverlayViewFromWindowManager();
					removeOverlayPending = false;
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onViewDetachedFromWindow");
				overlayAttached = false;
				overlayBeingRemoved = false;

				// A re-add was requested while the view was still attached. The layout params are
				// rebuilt first so size and gravity follow the current rotation.
				if (addOverlayPending) {
					initializeOverlayViews();
					addOverlayView();
					addOverlayPending = false;
				}
			}
		});
		// The view starts invisible and showOverlayAndBlockTouch() reveals it.
		overlayView.setVisibility(View.INVISIBLE);
	}

	final void sendMessageToMonitor(final int what, final Bundle data) {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "sendMessageToMonitorService([" + what + "])");

		// Messages with what == 1 carry replyMessenger so the monitor can answer.
		if (monitorMessenger != null) {
			Message msg = Message.obtain(null, what);
			if (data != null)
				msg.setData(data);
			if (what == 1)
				msg.replyTo = replyMessenger;
			try {
				monitorMessenger.send(msg);
			} catch (Exception e) {
				Utils.logError("LockMeOut.DetectionAccessibilityService", "Error: " + e.getMessage());
			}
		} else if (monitorBindRequested) {
			Utils.logWarning("LockMeOut.DetectionAccessibilityService", "monitorService not yet bound! Adding message to queue");

			if (queuedMonitorMessages == null)
				queuedMonitorMessages = new ArrayList<>();
			queuedMonitorMessages.add(new Runnable() {
				@Override
				public void run() {
					if (monitorMessenger != null)
						sendMessageToMonitor(what, data);
				}
			});
		} else {
			Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Trying to send message but we haven't asked to bind!");
		}
	}

	private boolean clickPowerModeTile(CharSequence eventPackageName) {
		// This applies only to Samsung devices on Android 10 or lower, and only for English.
		if (!isSamsung || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
			return false;

		List<String> textToFind = new ArrayList<>();

		if (locale.contains("en")) {
			textToFind.add("Power");
			textToFind.add("mode");
		} else
			return false;

		if (!matchNodeTexts(Collections.singletonList(eventPackageName), textToFind, null, true, false, false, false, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Samsung's \"Power mode\" QuickSettings icon!");

		return true;
	}

	private void updatePasswordProtectUninstallFlag() {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "iPO()");
		// Detection is on only while lockouts are active and the uninstall-protection preference
		// is true.
		detectionEnabled = areActive && preferences.getBoolean("passwordProtectUninstall", false);
	}

	private void scheduleCheckPAlarm() {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Setting check p alarm");

		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// This targets the next 10:00 local time. At 09:30 it picks today at 10:00; at 10:00 or
		// later it picks tomorrow. On the last day of the year the lenient GregorianCalendar rolls
		// DAY_OF_YEAR into the next year.
		if (calendar.get(Calendar.HOUR_OF_DAY) >= 10) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Already past 10am, setting alarm for tomorrow");
			calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// RTC does not wake the device, so the alarm fires at the next wake after 10:00.
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
	}

	private boolean clickResetAccessibility(List windowNodeInfos) {
		if (!isSamsung)
			return false;

		List<String> textToFind = new ArrayList<>();

		if (locale.contains("en"))
			textToFind.add("Reset accessibility");
		else if (locale.contains("pt"))
			textToFind.add("Repor defini\u00e7\u00f5es de acessibilidade");
		else
			return false;

		if (!matchNodeTexts(windowNodeInfos, textToFind, null, true, false, false, false, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on reset accessibility settings!");

		return true;
	}

	private boolean isNodeOnScreen(AccessibilityNodeInfo nodeInfo) {
		Rect targetRect = new Rect();
		nodeInfo.getBoundsInScreen(targetRect);
		// The node must overlap the screen rectangle and have a non-zero width and height. A node
		// with right == 0 is treated as off-screen.
		return targetRect.right > 0 && targetRect.bottom > 0
			&& targetRect.left < screenSize.x && targetRect.top < screenSize.y
			&& (Math.abs(targetRect.width()) > 0 & Math.abs(targetRect.height()) > 0);
	}

	/**
	 * The interval is 100 ms while a lock is detected and 250 ms otherwise.
	 */
	private void setOverlayDelay(boolean lockDetected) {
		if (lockDetected) {
			if (detectionIntervalMs != MIN_OVERLAY_DELAY_MS)
				detectionIntervalMs = MIN_OVERLAY_DELAY_MS;
		} else {
			if (detectionIntervalMs != MAX_OVERLAY_DELAY_MS)
				detectionIntervalMs = MAX_OVERLAY_DELAY_MS;
		}
	}

	private boolean clickResetAllSettings(List windowNodeInfos) {
		if (!isSamsung)
			return false;

		List<String> textToFind = new ArrayList<>();

		if (locale.contains("en"))
			textToFind.add("Reset all settings");
		else
			return false;

		if (!matchNodeTexts(windowNodeInfos, textToFind, null, true, false, false, false, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on reset all settings!");

		return true;
	}

	private boolean isObscuringNode(AccessibilityNodeInfo appNode, boolean appNodeAfterIME) {
		if (appNode == null)
			return false;

		CharSequence nodePackageName = appNode.getPackageName();
		if (nodePackageName == null)
			return false;

		String packageName = nodePackageName.toString();
		// A keyboard node counts as obscuring only when it does not come after the IME. The
		// default launcher counts as obscuring unless a "workspace" node is found in it.
		if (packageName.equals("com.google.android.inputmethod.latin") && !appNodeAfterIME) {
			return true;
		} else if (packageName.equals(defaultLauncher) && (cameraTileAvailable || isSamsung)) {

			if (!hasMatchingNodesFiltered(appNode, Collections.singletonList("workspace"), false, true, false, 5)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "appNodeObscuringOtherAppsOrDetectedInAdditionToActuallyVisibleApps!");
				return true;
			}
		}

		return false;
	}

	private void removeAppInfoProtectionShortcut() {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "setOrUpdateOrRemoveAppInfoProtectionDynamicShortcutIfNecessary()");
		// ShortcutManager exists from API 25, and its dynamic shortcut calls need the user
		// unlocked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && userManager != null && userManager.isUserUnlocked()) {
			if (!shortcutManager.getDynamicShortcuts().isEmpty()) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Removing app info protection dynamic shortcut");
				shortcutManager.removeAllDynamicShortcuts();
			}
		}
	}

	private boolean clickSecurityAndPrivacy(List windowNodeInfos, CharSequence eventPackageName) {
		// This is skipped on Samsung and when the event has no package name or it equals
		// "android.widget.FrameLayout".
		if (isSamsung || eventPackageName == null || eventPackageName.equals("android.widget.FrameLayout"))
			return false;

		List<String> textToFind = new ArrayList<>();
		List<String> confirmationText = new ArrayList<>();

		// Confirmation texts are supplied only for English. Other locales pass an empty list.
		if (locale.contains("en")) {
			textToFind.add("Security & privacy");
			textToFind.add("Security and privacy");

			confirmationText.add("Screen lock");
			confirmationText.add("Screen lock");
			confirmationText.add("Security update");
			confirmationText.add("Security Checkup");
			confirmationText.add("Play Protect");

		} else if (locale.contains("ar"))
			textToFind.add("\u0627\u0644\u0623\u0645\u0627\u0646 \u0648\u0627\u0644\u062e\u0635\u0648\u0635\u064a\u0629");
		else if (locale.contains("es"))
			textToFind.add("Seguridad y privacidad");
		else if (locale.contains("fr"))
			textToFind.add("S\u00e9curit\u00e9 et confidentialit\u00e9");
		else if (locale.contains("de"))
			textToFind.add("Datenschutz & Sicherheit");
		else if (locale.contains("it"))
			textToFind.add("Sicurezza e privacy");
		else if (locale.contains("pt"))
			textToFind.add("Seguran\u00e7a e privacidade");
		else if (locale.contains("nl"))
			textToFind.add("Beveiliging en privacy");
		else if (locale.contains("cs"))
			textToFind.add("Zabezpe\u010den\u00ed a\u00a0ochrana soukrom\u00ed");
		else if (locale.contains("ja"))
			textToFind.add("\u30bb\u30ad\u30e5\u30ea\u30c6\u30a3\u3068\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc");
		else if (locale.contains("zh_CN"))
			textToFind.add("\u5b89\u5168\u548c\u9690\u79c1");
		else if (locale.contains("zh_TW"))
			textToFind.add("\u5b89\u5168\u6027\u8207\u96b1\u79c1\u6b0a");
		else if (locale.contains("ru")) {
			textToFind.add("\u0411\u0435\u0437\u043e\u043f\u0430\u0441\u043d\u043e\u0441\u0442\u044c \u0438 \u043a\u043e\u043d\u00ad\u0444\u0438\u00ad\u0434\u0435\u043d\u00ad\u0446\u0438\u0430\u043b\u044c\u00ad\u043d\u043e\u0441\u0442\u044c");
			textToFind.add("\u0417\u0430\u0449\u0438\u0442\u0430 \u0438 \u043a\u043e\u043d\u00ad\u0444\u0438\u00ad\u0434\u0435\u043d\u00ad\u0446\u0438\u0430\u043b\u044c\u00ad\u043d\u043e\u0441\u0442\u044c");
		} else if (locale.contains("tr"))
			textToFind.add("G\u00fcvenlik ve gizlilik");
		else if (locale.contains("bg"))
			textToFind.add("\u0421\u0438\u0433\u0443\u0440\u043d\u043e\u0441\u0442 \u0438 \u043f\u043e\u0432\u0435\u0440\u0438\u0442\u0435\u043b\u043d\u043e\u0441\u0442");
		else if (locale.contains("sv"))
			textToFind.add("S\u00e4kerhet och integritet");
		else if (locale.contains("ro"))
			textToFind.add("Securitate \u0219i confiden\u021bialitate");
		else if (locale.contains("hu"))
			textToFind.add("Biztons\u00e1g \u00e9s adatv\u00e9delem");
		else if (locale.contains("pl"))
			textToFind.add("Bezpiecze\u0144stwo i\u00a0prywatno\u015b\u0107");
		else
			return false;

		if (!matchNodeTexts(windowNodeInfos, textToFind, confirmationText, false, true, false, true, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Security & privacy!");

		return true;
	}

	/**
	 * Only the first URL is normalized, and only its host loses a trailing dot. Ports are dropped
	 * from both hosts. For example, host "m.example.com:8080" matches "example.com", but
	 * "badexample.com" does not because of the leading dot. The path check is a plain string
	 * prefix, so path "/newsletter" also matches "/news". An empty second path matches any path.
	 */
	private boolean doHostsMatch(String urlOne, String urlTwo) {
		urlOne = Utils.normalizeUrl(urlOne);
		int startIndexOfPathInOne = Utils.findUrlPathStart(urlOne);
		String hostOne, pathOne;
		if (startIndexOfPathInOne != -1) {
			hostOne = urlOne.substring(0, startIndexOfPathInOne);
			if (hostOne.endsWith(".")) {
				hostOne = hostOne.substring(0, hostOne.length() - 1);
				Utils.logWarning("LockMeOut.DetectionAccessibilityService", "hostDetected ended in '.', stripping");
			}

			pathOne = urlOne.substring(startIndexOfPathInOne);
		} else {
			hostOne = urlOne;
			pathOne = "";
		}

		String hostTwo, pathTwo;

		int startIndexOfPathInTwo = Utils.findUrlPathStart(urlTwo);
		if (startIndexOfPathInTwo != -1) {
			hostTwo = urlTwo.substring(0, startIndexOfPathInTwo);
			pathTwo = urlTwo.substring(startIndexOfPathInTwo);
		} else {
			hostTwo = urlTwo;
			pathTwo = "";
		}

		int colonIndex = hostOne.indexOf(':');
		if (colonIndex != -1)
			hostOne = hostOne.substring(0, colonIndex);

		colonIndex = hostTwo.indexOf(':');
		if (colonIndex != -1)
			hostTwo = hostTwo.substring(0, colonIndex);

		if (hostOne.equals(hostTwo) || hostOne.endsWith("." + hostTwo))
			return pathTwo.isEmpty() || pathOne.startsWith(pathTwo);
		else
			return false;
	}

	/**
	 * Returns how many ms the caller should wait before acting. With flags changed and the overlay
	 * hidden that is 100 + 100 + 100 = 300. With flags unchanged it is 200. If the overlay is
	 * already fully visible it is 100, and with flags changed plus a confirmed retap on API 35+ it
	 * is 100 + 200 + 100 = 400.
	 */
	private int showOverlayAndBlockTouch(boolean confirmPreviousInteraction) {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "showOverlayAndBlockTouch()");
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		boolean overlayUpdated = updateOverlayFlags(true, true);
		int delay = 0;

		if (overlayUpdated) {
			delay = 100;
		}

		// Only a fully opaque, visible overlay counts as shown. A partly faded one goes through
		// the show path again.
		if (overlayView.getVisibility() == View.VISIBLE && overlayView.getAlpha() == 1f) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "DAS overlay already visible!");

			if (confirmPreviousInteraction && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				delay += 200;
				// Taps a third of the way down the screen's centre line, then turns touch
				// exploration off and back on, each step 50 ms apart.
				Runnable retapRunnable = new Runnable() {
					@Override
					public void run() {
						tapPointOnScreen(screenSize.x / 2f, screenSize.y / 3f, true);

						mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								toggleTouchExploration(false);
								mainHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										toggleTouchExploration(true);
									}
								}, TAP_DELAY_MS);
							}
						}, TAP_DELAY_MS);
					}
				};
				// When the flags were just changed, the retap waits 100 ms so the new flags take
				// effect first.
				if (overlayUpdated)
					mainHandler.postDelayed(retapRunnable, INTENTION_DELAY_MS);
				else
					retapRunnable.run();
			}

		} else {
			float alpha = overlayView.getAlpha();
			// An alpha strictly between 0 and 1 means a hide animation is running. Cancelling it
			// keeps it from hiding the overlay after it has been shown again.
			if (alpha > 0 && alpha < 1) {
				Utils.logWarning("LockMeOut.DetectionAccessibilityService", "DAS overlay being told to show while hiding, canceling hide animation");
				overlayView.animate().cancel();
			}

			if (ignoreBlockedStatus)
				overlayText.setText(getString(R.string.ignore_blocked_status));
			else if (lockScreenPaused)
				overlayText.setText(getString(R.string.previously_unlocked));
			else
				overlayText.setText(getString(R.string.blocking_user_input));
			overlayView.setAlpha(1f);
			overlayView.setVisibility(View.VISIBLE);

			toggleTouchExploration(true);

			delay += TAP_DELAY_WITH_SYSTEM_DIALOG_MS;
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Touching screen to stop hold on navigation bar and notification shade");
					tapPointOnScreen(0, 0, false);
				}
			}, overlayUpdated ? Math.max(INTENTION_DELAY_MS, TAP_DELAY_MS) : TAP_DELAY_MS);
		}

		return delay + TAP_DELAY_WITH_SYSTEM_DIALOG_MS;
	}

	private boolean clickPixelTipsSetUp(List windowNodeInfos) {
		// This runs only when the camera tile is available and android14Unlocked is not set.
		if (!(cameraTileAvailable && !android14Unlocked))
			return false;

		List<String> textToFind = new ArrayList<>();
		if (locale.contains("en")) {
			textToFind.add("Go to settings");
			textToFind.add("Set up");
		} else
			return false;

		if (!matchNodeTexts(windowNodeInfos, textToFind, null, false, true, false, true, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"Set up\" or \"Go to settings\" in Pixel Tips!");

		return true;
	}

	private boolean isDeviceAdminActive() {
		return devicePolicyManager.isAdminActive(adminComponent);
	}

	/**
	 * This blocks the calling thread. An interrupt ends the sleep early and is only logged.
	 */
	private void sleepFor(long duration) {
		try {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Sleeping for " + duration + "ms");
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			Utils.logError("LockMeOut.DetectionAccessibilityService", "Couldn't sleep!");
		}
	}

	private boolean clickUsbDebugging(List windowNodeInfos) {
		// On Android 14 and later this only runs once android14Unlocked is set.
		if (!android14Unlocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			return false;

		List<String> textToFind = new ArrayList<>();
		if (locale.contains("en"))
			textToFind.add("USB debugging");
		else
			return false;
		if (!matchNodeTexts(windowNodeInfos, textToFind, null, true, true, false, false, false, false))
			return false;

		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"USB Debugging\"");

		return true;
	}

	private boolean isScreenLockedNow() {
		// A locked keyguard does not count as locked while lock task mode is active.
		return keyguardManager.isKeyguardLocked() && !Utils.isLockTaskModeActive(activityManager);
	}
    /**
     * Closed means the screen is locked and no relevant windows remain.
     */
    private boolean isWindowClosed() {
        return isScreenLockedNow() && getRelevantWindows(false, false).isEmpty();
    }

    private void toggleTouchExploration(boolean enable) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "toggleTouchExplorationMode(" + enable + ")");

        boolean enabled = isTouchExplorationEnabled(accessibilityManager);
        // Nothing is sent to the system when the mode already matches the request. The gesture
        // flags below are still reset in that case.
        if ((enable && enabled) || (!enable && !enabled)) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "touchExplorationMode already in the state we are requesting");
        } else {

            AccessibilityServiceInfo asi = getServiceInfo();
            if (asi != null) {
                if (enable) {
                    asi.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
                } else {
                    asi.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
                }
                // Changing the flags on the returned info has no effect until it is passed back
                // through setServiceInfo.
                setServiceInfo(asi);
            } else {
                Utils.logError("LockMeOut.DetectionAccessibilityService", "serviceInfo was null, could not toggle touchExplorationMode!");
            }
        }

        // Any gesture state from the touch-exploration session is dropped, so the next session
        // starts clean.
        if (!enable) {
            gestureStarted = false;
            launcherInterrupted = false;
            homeScreenInterrupted = false;
            gestureCompleted = false;
        }
    }

    /**
     * Rejects negative coordinates up front, because a gesture stroke with a negative point is
     * refused by the platform with an exception instead of a false result.
     */
    final boolean tapPointOnScreen(float x, float y, boolean delete) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService",
                "tapPointOnScreen(x[" + x + "], y[" + y + "])");

        if (x < 0 || y < 0) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Cannot tap negative co-ordinate!");
            return false;
        } else {

            Path path = new Path();
            Path path2 = new Path();

            boolean touchExplorationModeEnabled = isTouchExplorationEnabled(accessibilityManager);
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "touchExplorationModeEnabled: " + touchExplorationModeEnabled);

            path.moveTo(x, y);
            // With touch exploration off, the path is a single point, which dispatches as a plain
            // tap. With it on, each stroke moves 1 px and is paired with a second stroke further
            // down.
            if (touchExplorationModeEnabled) {
                path.lineTo(x + 1, y);
            }

            // The second stroke starts 50 px to the right and moves 1 px right, or 1 px left when
            // delete is set. For a tap at (100, 200) with delete, the strokes are 100→101 and
            // 150→149, both from 0 ms for 10 ms.
            if (touchExplorationModeEnabled) {
                int add = delete ? -1 : 1;
                path2.moveTo(x + 50, y);
                path2.lineTo(x + 50 + add, y);
            }

            GestureDescription.Builder builder = new GestureDescription.Builder();
            builder.addStroke(new GestureDescription.StrokeDescription(path, 0, 10));
            if (touchExplorationModeEnabled) {
                builder.addStroke(new GestureDescription.StrokeDescription(path2, 0, 10));
            }

            // Set before dispatch, so the flag is already true while the gesture runs. It is
            // cleared only when touch exploration is turned off.
            if (touchExplorationModeEnabled) {
                homeScreenInterrupted = true;
            }

            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Performing touch gesture!");
            boolean tapSuccess = dispatchGesture(builder.build(), new GestureResultCallback() {
                @Override
                public void onCompleted(GestureDescription gestureDescription) {
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Touch gesture onCompleted()");
                    // gestureCompleted is set only on completion. A cancelled gesture leaves it
                    // unchanged.
                    if (touchExplorationModeEnabled) {
                        gestureCompleted = true;
                    }
                    super.onCompleted(gestureDescription);
                }
            }, null);
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "successful tap: " + tapSuccess);

            return tapSuccess;
        }
    }

    final void tapSelectToSpeakStop() {
        // Scans the talkback package's windows for the button by view ID, searching up to depth
        // 40. The first match found is clicked.
        List list = findWindowNodesForPackage("com.google.android.marvin.talkback", true);
        List list2 = new ArrayList();
        for (Object obj : list) {
            AccessibilityNodeInfo root = (AccessibilityNodeInfo) obj;
            list2.addAll(findNodesByText(root, Collections.singletonList("com.google.android.marvin.talkback:id/s2s_trigger_button"), false, true, false, false, false, false, 40));
            // list2 collects matches across roots, and the loop stops at the first root that
            // yields one. The check after the loop therefore means no root had a match.
            if (!list2.isEmpty()) {
                boolean success = clickNodeInfo((AccessibilityNodeInfo) list2.get(0), 0);
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Clicked stop button on SelectToSpeak window: " + success);
                break;
            }
        }
        if (list2.isEmpty()) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Could not find stop button");
        }
    }

    private boolean isOnRecentApps(AccessibilityNodeInfo accessibilityNodeInfo) {
        if (accessibilityNodeInfo == null) {
            return false;
        }
        CharSequence tPackage = accessibilityNodeInfo.getPackageName();
        if (tPackage == null) {
            return false;
        }
        // Only the default launcher's windows can be recent apps. A null defaultLauncher never
        // matches.
        if (!tPackage.toString().equals(defaultLauncher)) {
            return false;
        }
        List viewIds = new ArrayList();
        viewIds.add("task");
        viewIds.add("snapshot");
        viewIds.add("overview_panel");
        int depth = 8;
        // Node IDs for task, snapshot or overview_panel are searched to depth 8 as markers of the
        // overview screen.
        if (hasMatchingNodesFiltered(accessibilityNodeInfo, viewIds, false, true, false, depth)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On recent apps!");
            return true;
        }
        return false;
    }

    private boolean shouldProcessPackage(List blacklist, String currentPackage) {
        // Blacklisted packages are skipped, except com.android.vending, which is still processed
        // even when listed.
        if (blacklist.contains(currentPackage)) {
            return currentPackage.equals("com.android.vending");
        }
        return true;
    }

    private boolean hasStartingTaskId() {
        List<AccessibilityWindowInfo> windows = getRelevantWindows(false, false);
        for (AccessibilityWindowInfo w : windows) {
            // The int is boxed, so contains compares by value against the stored task IDs.
            // startingTaskIds must be non-null here.
            int taskId = parseTaskId(w);
            if (startingTaskIds.contains(taskId)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "isTaskIdFromWhenNAFPSOrRAFRStartedPresent() - found NAFPS or RAFR starting task ID!");
                return true;
            }
        }
        return false;
    }

    private boolean tapAccessibilityUsage(List<CharSequence> windows) {
        List textsToMatch = new ArrayList();
        boolean needOneAppInnerText = false;
        // On Android 14 and later, unless android14Unlocked is set, the "1 app" text is left out
        // of the match list. This condition is the exact inverse of the guard in
        // tapAppLocationPermissions.
        if (android14Unlocked || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            needOneAppInnerText = true;
        }
        // The locale is matched with contains, and the first matching branch wins, so branch order
        // matters. The "pt" branch checks "pt_PT" inside it. Unlisted locales return false without
        // searching.
        if (locale.contains("en")) {
            textsToMatch.add("Accessibility");
            if (needOneAppInnerText) {
                textsToMatch.add("1 app");
            }
            textsToMatch.add("full access");
        } else if (locale.contains("ar")) {
            textsToMatch.add("سهولة الاستخدام");
            if (needOneAppInnerText) {
                textsToMatch.add("تطبيق واحد");
            }
            textsToMatch.add("بوصول كامل");
        } else if (locale.contains("es")) {
            textsToMatch.add("accesibilidad");
            if (needOneAppInnerText) {
                textsToMatch.add("1\u00a0ap");
            }
            textsToMatch.add("acceso completo");
        } else if (locale.contains("fr")) {
            textsToMatch.add("accessibilité");
            if (needOneAppInnerText) {
                textsToMatch.add("1\u00a0application");
            }
            textsToMatch.add("accès complet");
        } else if (locale.contains("de")) {
            textsToMatch.add("Bedienungshilfen");
            if (needOneAppInnerText) {
                textsToMatch.add("1\u00a0App");
            }
            textsToMatch.add("uneingeschränkten Zugriff");
        } else if (locale.contains("it")) {
            textsToMatch.add("accessibilità");
            if (needOneAppInnerText) {
                textsToMatch.add("1 app");
            }
            textsToMatch.add("accesso completo");
        } else if (locale.contains("pt")) {
            textsToMatch.add("acessibilidade");
            if (needOneAppInnerText) {
                if (locale.contains("pt_PT")) {
                    textsToMatch.add("1 aplicação");
                } else {
                    textsToMatch.add("1 app");
                }
            }
            textsToMatch.add("acesso total");
        } else if (locale.contains("nl")) {
            textsToMatch.add("Toegankelijkheid");
            if (needOneAppInnerText) {
                textsToMatch.add("1 app");
            }
            textsToMatch.add("volledige toegang");
        } else if (locale.contains("cs")) {
            textsToMatch.add("přístupnosti");
            if (needOneAppInnerText) {
                textsToMatch.add("1 aplikace");
            }
            textsToMatch.add("plný přístup");
        } else if (locale.contains("ja")) {
            textsToMatch.add("ユーザー補助");
            if (needOneAppInnerText) {
                textsToMatch.add("1 個のアプリ");
            }
            textsToMatch.add("のフルアク");
        } else if (locale.contains("zh_CN")) {
            textsToMatch.add("使用无障");
            if (needOneAppInnerText) {
                textsToMatch.add("1 个应用");
            }
            textsToMatch.add("完整访问");
        } else if (locale.contains("zh_TW")) {
            textsToMatch.add("無障礙功");
            if (needOneAppInnerText) {
                textsToMatch.add("1 個應用");
            }
            textsToMatch.add("可完整存取");
        } else if (locale.contains("ru")) {
            textsToMatch.add("специальных возможностей");
            if (needOneAppInnerText) {
                textsToMatch.add("1 приложения");
            }
            textsToMatch.add("полный доступ");
        } else if (locale.contains("tr")) {
            textsToMatch.add("Erişilebilirlik");
            if (needOneAppInnerText) {
                textsToMatch.add("1 hizmetin");
            }
            textsToMatch.add("tam erişimi");
        } else if (locale.contains("bg")) {
            textsToMatch.add("достъпност");
            if (needOneAppInnerText) {
                textsToMatch.add("1 приложение");
            }
            textsToMatch.add("пълен достъп");
        } else if (locale.contains("sv")) {
            textsToMatch.add("Tillgäng");
            if (needOneAppInnerText) {
                textsToMatch.add("1 app");
            }
            textsToMatch.add("fullständig");
        } else if (locale.contains("ro")) {
            textsToMatch.add("accesibilității");
            if (needOneAppInnerText) {
                textsToMatch.add("O aplicație");
            }
            textsToMatch.add("acces complet");
        } else if (locale.contains("hu")) {
            textsToMatch.add("Kisegítő lehetőségek");
            if (needOneAppInnerText) {
                textsToMatch.add("1 alkalmazás");
            }
            textsToMatch.add("körű hozzáféréssel");
        } else if (locale.contains("pl")) {
            textsToMatch.add("ułatwień dostępu");
            if (needOneAppInnerText) {
                textsToMatch.add("1\u00a0aplikacja");
            }
            textsToMatch.add("pełny dostęp");
        } else {
            return false;
        }
        if (matchNodeTexts(windows, textsToMatch, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Accessibility usage!");
            return true;
        } else {
            return false;
        }
    }

    private boolean tapAppNotifications(List<CharSequence> windows) {
        List textsToMatch = new ArrayList();
        List searchTextsToMatch = new ArrayList();
        if (locale.contains("en")) {
            textsToMatch.add("App notifications");
            searchTextsToMatch.add("Notifications");
            searchTextsToMatch.add("Permission manager");
        } else {
            return false;
        }
        // The plain label is tried first. Search results are only tried when it is not found,
        // because || short-circuits.
        if (matchNodeTexts(windows, textsToMatch, null, false, true, false, false, false, false)
                || matchNodeTexts(windows, searchTextsToMatch, null, true, true, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"App notifications\" or search result leading to it");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs only on Android 14 and later while android14Unlocked is false. Only English is
     * supported, and the label differs on Samsung.
     */
    private boolean tapAppLocationPermissions(List<CharSequence> windows) {
        if (android14Unlocked || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        List textsToMatch = new ArrayList();
        if (locale.contains("en")) {
            if (isSamsung) {
                textsToMatch.add("App permissions");
            } else {
                textsToMatch.add("App location permissions");
            }
        } else {
            return false;
        }
        if (matchNodeTexts(windows, textsToMatch, null, false, true, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"App location permissions\"");
            return true;
        } else {
            return false;
        }
    }

    private boolean tapAppInfo(List<CharSequence> windows) {
        // Labels come from getAppInfoLabels, so unlike the other tap helpers this one has no
        // per-locale branch.
        if (matchNodeTexts(windows, getAppInfoLabels(), null, true, false, false, true, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on App info!");
            return true;
        } else {
            return false;
        }
    }

    private boolean tapCameraAccess(List<CharSequence> windows, CharSequence className) {
        // Applies only on Android 13 with the camera tile available. Events with no class name, or
        // from a FrameLayout, are ignored.
        if (!cameraTileAvailable || Build.VERSION.SDK_INT != Build.VERSION_CODES.TIRAMISU
                || className == null || className.equals("android.widget.FrameLayout")) {
            return false;
        }
        List textsToMatch = new ArrayList();
        if (locale.contains("en")) {
            textsToMatch.add("Camera access");
        } else if (locale.contains("ar")) {
            textsToMatch.add("الكاميرا");
        } else if (locale.contains("es")) {
            textsToMatch.add("Acceso a cámara");
        } else if (locale.contains("fr")) {
            textsToMatch.add("Accès à l'appareil photo");
        } else if (locale.contains("de")) {
            textsToMatch.add("Kamerazugriff");
        } else if (locale.contains("it")) {
            textsToMatch.add("Accesso alla fotocamera");
        } else if (locale.contains("pt_PT")) {
            textsToMatch.add("Acesso câmara");
        } else if (locale.contains("pt_BR")) {
            textsToMatch.add("Acesso à câmera");
        } else if (locale.contains("nl")) {
            textsToMatch.add("Cameratoegang");
        } else if (locale.contains("cs")) {
            textsToMatch.add("Přístup k\u00a0fotoaparátu");
        } else if (locale.contains("ja")) {
            textsToMatch.add("カメラへのアクセス");
        } else if (locale.contains("zh_CN")) {
            textsToMatch.add("摄像头使用权限");
        } else if (locale.contains("zh_TW")) {
            textsToMatch.add("相機存取權");
        } else if (locale.contains("ru")) {
            textsToMatch.add("Доступ к камере");
        } else if (locale.contains("tr")) {
            textsToMatch.add("Kamera erişimi");
        } else if (locale.contains("bg")) {
            textsToMatch.add("Достъп до камерата");
        } else if (locale.contains("sv")) {
            textsToMatch.add("Kameraåtkomst");
        } else if (locale.contains("ro")) {
            textsToMatch.add("Acces la cameră");
        } else if (locale.contains("hu")) {
            textsToMatch.add("Hozzáférés a kamerához");
        } else if (locale.contains("pl")) {
            textsToMatch.add("Dostęp do aparatu");
        } else {
            return false;
        }
        if (matchNodeTexts(windows, textsToMatch, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on camera access from quick settings tile!");
            return true;
        } else {
            return false;
        }
    }

    private boolean isTouchExplorationEnabled(AccessibilityManager accessibilityManager) {
        return accessibilityManager != null
                && accessibilityManager.isTouchExplorationEnabled();
    }

    private boolean tapWirelessDebugging(List windows, CharSequence className) {
        // The class name is appended to the list passed in, so the caller's list grows by one
        // entry.
        if (className != null) {
            windows.add(className);
        }
        List textsToMatch = new ArrayList();
        if (locale.contains("en")) {
            textsToMatch.add("Wireless debugging");
            if (matchNodeTexts(windows, textsToMatch, null, true, true,
                    false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"Wireless Debugging\"");
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void unbindIabService() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "unbindIabService()");
        if (iabMessenger != null) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Unbinding IabService");
            unbindService(iabConnection);
            iabBinding = false;
            iabUnbindRequested = false;
            iabMessenger = null;
        } else {
            // While a bind is still pending, unbindService is not called here. Only the flag is
            // set, so the unbind can happen once binding finishes.
            if (iabBinding) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "We are not yet bound, will unbind after finished binding");
                iabUnbindRequested = true;
            } else {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "IabService not bound");
            }
        }
    }

    private void unbindMonitorService() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "unbindMonitorService()");
        if (monitorMessenger != null) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Unbinding MonitorService");
            unbindService(monitorConnection);
            monitorBindRequested = false;
            monitorUnbindRequested = false;
            monitorMessenger = null;
            // queuedMonitorMessages is cleared together with the messenger, so it is null whenever the
            // service is unbound.
            queuedMonitorMessages = null;
        } else {
            // Same pending-bind handling as unbindIabService, keyed on monitorBindRequested.
            if (monitorBindRequested) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "We are not yet bound, will unbind after finished binding");
                monitorUnbindRequested = true;
            } else {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "MonitorService not bound");
            }
        }
    }

    private boolean hasLargeWindow(AccessibilityWindowInfo window, AccessibilityNodeInfo accessibilityNodeInfo) {
        Rect bounds = new Rect();
        window.getBoundsInScreen(bounds);
        int width = bounds.width();
        int height = bounds.height();
        accessibilityNodeInfo.getBoundsInScreen(bounds);
        int nodeWidth = bounds.width();
        int nodeHeight = bounds.height();

        // True when either the window or the node exceeds 60 dp in both width and height. The
        // comparison is strict, so exactly 60 dp does not count. For example, a 50x300 dp window
        // holding an 80x80 dp node returns true.
        if ((Utils.pxToDp(width) > 60 && Utils.pxToDp(height) > 60) ||
                Utils.pxToDp(nodeWidth) > 60 && Utils.pxToDp(nodeHeight) > 60) {
            return true;
        } else {
            return false;
        }
    }

    private boolean tapVivoMiniScreen(List<CharSequence> windows) {
        // Vivo only, with English labels only. Other devices or locales return false without
        // searching.
        if (!isVivo) {
            return false;
        }
        List textsToMatch = new ArrayList();
        if (locale.contains("en")) {
            textsToMatch.add("Mini screen mode");
        } else {
            return false;
        }
        if (matchNodeTexts(windows, textsToMatch, null, true, true, false, true, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Vivo's Mini screen mode QS tile!");
            return true;
        } else {
            return false;
        }
    }

    private boolean tapVivoBackgroundPower(List<CharSequence> windows) {
        // Vivo only, with English labels only.
        if (!isVivo) {
            return false;
        }
        List textsToMatch = new ArrayList();
        if (locale.contains("en")) {
            textsToMatch.add("Background power consumption");
        } else {
            return false;
        }
        if (matchNodeTexts(windows, textsToMatch, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Vivo's \"Background power consumption management\"!");
            return true;
        } else {
            return false;
        }
    }

    // True when the stored "l" timestamp is more than one day old
    private boolean isLicenseStale() {
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. A missing "l" reads as 0, so it always
        // counts as old.
        if (now - preferences.getLong("l", 0L) > 86400000L) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "pC is getting old");
            return true;
        } else {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "pC is still fine");
            return false;
        }
    }

    final void scheduleNodeAction(String packageNameBrowser, AccessibilityNodeInfo accessibilityNodeInfo, NodeIdentifier nodeIdentifier, NodeIdentifier fallbackNodeIdentifier, int attempts) {
        // The task is always posted after a fixed 1000 ms delay. The attempt count is only handed
        // to BrowserWatchTask. The handler must be set before this is called.
        this.handler.postDelayed(new BrowserWatchTask(this, packageNameBrowser, accessibilityNodeInfo, nodeIdentifier, fallbackNodeIdentifier, attempts), 1000L);
    }

    // Only on Android 13: detects a tap on the "apps are using your camera/mic" privacy bubble
    private boolean tapCameraMicInUseBubble(CharSequence text) {
        // This check only runs on API level 33 with the camera tile available. Every other case
        // returns false.
        if (cameraTileAvailable && Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            if (text == null) {
                return false;
            }
            List<String> textToMatch = new ArrayList<>();

            // The locale is matched with contains and the first hit wins, so the order of these
            // branches decides which phrase is used. pt_PT is tested before pt_BR. An unlisted
            // locale returns false without matching.
            if (locale.contains("en")) {
                textToMatch.add("applications are using your");
            } else if (locale.contains("ar")) {
                textToMatch.add("تستخدم التطبيقات ال");
            } else if (locale.contains("es")) {
                textToMatch.add("aplicaciones que usan tu");
            } else if (locale.contains("fr")) {
                textToMatch.add("applications utilisent votre");
            } else if (locale.contains("de")) {
                textToMatch.add("Apps verwenden gerade");
            } else if (locale.contains("it")) {
                textToMatch.add("app stanno usando");
            } else if (locale.contains("pt_PT")) {
                textToMatch.add("aplicações estão a utilizar");
            } else if (locale.contains("pt_BR")) {
                textToMatch.add("Aplicativos estão usando");
            } else if (locale.contains("nl")) {
                textToMatch.add("Apps gebruiken je");
            } else if (locale.contains("cs")) {
                textToMatch.add("Aplikace využívají tato oprávnění");
            } else if (locale.contains("ja")) {
                // Japanese uses two fragments because the phrase is split around the permission
                // name.
                textToMatch.add("アプリは");
                textToMatch.add("を使用しています");
            } else if (locale.contains("zh_CN")) {
                textToMatch.add("有多个应用正在使用您的");
            } else if (locale.contains("zh_TW")) {
                textToMatch.add("有多個應用程式正在使用");
            } else if (locale.contains("ru")) {
                textToMatch.add("приложениях используется");
            } else if (locale.contains("tr")) {
                textToMatch.add("Uygulamalar şunları kullanıyor");
            } else if (locale.contains("bg")) {
                textToMatch.add("Някои приложения използват");
            } else if (locale.contains("sv")) {
                textToMatch.add("används av appar");
            } else if (locale.contains("ro")) {
                textToMatch.add("Aplicațiile folosesc");
            } else if (locale.contains("hu")) {
                textToMatch.add("Több alkalmazás használja a következőket");
            } else if (locale.contains("pl")) {
                textToMatch.add("Aplikacje używają");
            } else return false;

            // The single text is wrapped in a list so it can reuse the same matcher as the node
            // lists.
            if (matchNodeTexts(Collections.singletonList(text), textToMatch, null, true, false, false, false, false, false)) {
                Utils.logDebug(TAG, "Tapped on camera or mic in use bubble!");
                return true;
            }
        }
        return false;
    }
    private void checkNullNodeApps() {
        Utils.logDebug(TAG, "updateAppWithNullNodeInfoInstalled()");
        // One installed package from nullNodePackages is enough to enable the click recheck. This
        // method never clears clickRecheckEnabled, and it does nothing at all once
        // android14Unlocked is set.
        if (!android14Unlocked) {
            for (String nullNodePackage : (List<String>) nullNodePackages) {
                if (Utils.isPackageInstalled(this, nullNodePackage)) {
                    clickRecheckEnabled = true;
                    Utils.logDebug(TAG, "App known to have null node info is installed!");
                    return;
                }
            }
        }
    }
    private void lockDevice() {
        // From API 28 the accessibility lock-screen action locks the device without device admin.
        // Below that, locking needs an active device admin, and without one only a warning is
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        } else if (this.isDeviceAdminActive()) {
            devicePolicyManager.lockNow();
        } else {
            Utils.logWarning(TAG, "No device admin!");
        }
    }
    private boolean tapDateTime(List nodeInfoList) {
        List<String> textToMatch = new ArrayList<>();

        if (locale.contains("en")) {
            textToMatch.add("date");
            textToMatch.add("time");
        } else if (locale.contains("ar")) {
            textToMatch.add("التاريخ");
            textToMatch.add("الوقت");
        } else if (locale.contains("es")) {
            textToMatch.add("Fecha");
            textToMatch.add("hora");
        } else if (locale.contains("fr")) {
            textToMatch.add("Date");
            textToMatch.add("heure");
        } else if (locale.contains("de")) {
            textToMatch.add("Datum");
            textToMatch.add("Uhrzeit");
        } else if (locale.contains("it")) {
            textToMatch.add("Data");
            textToMatch.add("ora");
        } else if (locale.contains("pt_PT") || locale.contains("pt_BR")) {
            textToMatch.add("Data");
            textToMatch.add("hora");
        } else if (locale.contains("nl")) {
            textToMatch.add("Datum");
            textToMatch.add("tijd");
        } else if (locale.contains("cs")) {
            textToMatch.add("Datum");
            textToMatch.add("čas");
        } else if (locale.contains("ja")) {
            textToMatch.add("日付");
            textToMatch.add("時刻");
        } else if (locale.contains("zh_CN")) {
            textToMatch.add("日期");
            textToMatch.add("时间");
        } else if (locale.contains("zh_TW")) {
            textToMatch.add("日期");
            textToMatch.add("時間");
        } else if (locale.contains("ru")) {
            textToMatch.add("Дата");
            textToMatch.add("время");
        } else if (locale.contains("tr")) {
            textToMatch.add("Tarih");
            textToMatch.add("saat");
        } else if (locale.contains("bg")) {
            textToMatch.add("Дата");
            textToMatch.add("час");
        } else if (locale.contains("sv")) {
            textToMatch.add("Datum");
            textToMatch.add("tid");
        } else if (locale.contains("ro")) {
            textToMatch.add("Data");
            textToMatch.add("ora");
        } else if (locale.contains("hu")) {
            textToMatch.add("Dátum");
            textToMatch.add("idő");
        } else if (locale.contains("pl")) {
            textToMatch.add("Data");
            textToMatch.add("godzina");
        } else return false;

        if (matchNodeTexts(nodeInfoList, textToMatch, null, true, false, false, true, true, false)) {
            Utils.logDebug(TAG, "Tapped on Date & Time!");
            return true;
        }

        return false;
    }
    private void updateInstalledLaunchers() {
        final List updatedInstalledLaunchers = Utils.getLauncherPackageNames(this);
        // Add newly installed launchers
        for (String launcher : (List<String>) updatedInstalledLaunchers) {
            if (!allLaunchers.contains(launcher)) {
                allLaunchers.add(launcher);
                // pendingLaunchers is only maintained when isOnePlus is set.
                if (isOnePlus) pendingLaunchers.add(launcher);
            }
        }
        // Remove uninstalled launchers
        for (String launcher : (List<String>) installedLaunchers) {
            if (!updatedInstalledLaunchers.contains(launcher)) {
                allLaunchers.remove(launcher);
                if (isOnePlus) pendingLaunchers.remove(launcher);
            }
        }
        installedLaunchers.clear();
        installedLaunchers.addAll(updatedInstalledLaunchers);
        // defaultLauncher is the first installed launcher, or null when none is installed.
        defaultLauncher = Utils.getFirstOrNull(installedLaunchers);
        Utils.logDebug(TAG, "Installed launchers: " + installedLaunchers);
    }
    private void navigateAwayFromBlockedUrlByClicking(final String packageNameBrowser, final AccessibilityNodeInfo node, final NodeIdentifier nodeIdentifierToClick1, final NodeIdentifier nodeIdentifierToClick2, final boolean justRefreshedNode) {
        Utils.logDebug(TAG, "navigateAwayFromBlockedURLByClicking()");

        if (nodeIdentifierToClick1 == null) {
            Utils.logDebug(TAG, "nodeIdentifierToClick1 provided is null, going back instead!");
            finishNavigatingAwayFromUrl(packageNameBrowser, true, false);
            return;
        } else if (justRefreshedNode) {
            node.refresh();
        }

        AccessibilityNodeInfo nodeToClick1 = null;
        // Type 1 is a view id, 2 a content description and 3 text. Any other type leaves the node
        // null.
        switch (nodeIdentifierToClick1.getType()) {
            case (1) :
                nodeToClick1 = findNodeByViewId(nodeIdentifierToClick1.getIdentifier(), node);
                break;
            case (2) :
                nodeToClick1 = findNodeByContentDescription(nodeIdentifierToClick1.getIdentifier(), node);
                break;
            case (3) :
                nodeToClick1 = findNodeByText(nodeIdentifierToClick1.getIdentifier(), node);
                break;
        }

        // Step 1 gets one retry, 500 ms later, with the node refreshed first. The second failure
        // ends in the same go-back call that a null identifier uses.
        if (clickNodeInfo(nodeToClick1, 3)) {
            Utils.logDebug(TAG, "navigateAwayFromBlockedURLByClicking() step 1 completed");

            // A missing or empty second identifier means one click is enough.
            if (nodeIdentifierToClick2 == null || nodeIdentifierToClick2.getIdentifier().isEmpty()) {
                finishNavigatingAwayFromUrl(packageNameBrowser, false, false);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AccessibilityNodeInfo rootNode;

                        // If the original node cannot be refreshed, the first window node of the
                        // browser package is used. The stale node is used only when no window node
                        // is found.
                        if (node.refresh()) {
                            rootNode = node;
                        } else {
                            final List safeNodeInfo2 = findWindowNodesForPackage(packageNameBrowser, false);
                            rootNode = safeNodeInfo2.isEmpty() ? node : (AccessibilityNodeInfo) safeNodeInfo2.get(0);
                        }

                        AccessibilityNodeInfo nodeToClick2 = null;

                        switch (nodeIdentifierToClick2.getType()) {
                            case (1) :
                                nodeToClick2 = findNodeByViewId(nodeIdentifierToClick2.getIdentifier(), rootNode);
                                break;
                            case (2) :
                                nodeToClick2 = findNodeByContentDescription(nodeIdentifierToClick2.getIdentifier(), rootNode);
                                break;
                            case (3) :
                                nodeToClick2 = findNodeByText(nodeIdentifierToClick2.getIdentifier(), rootNode);
                                break;
                        }

                        if (clickNodeInfo(nodeToClick2, 3)) {
                            Utils.logDebug(TAG, "navigateAwayFromBlockedURLByClicking() step 2 completed");
                            finishNavigatingAwayFromUrl(packageNameBrowser, false, false);
                        } else {
                            Utils.logDebug(TAG, "navigateAwayFromBlockedURLByClicking() step 2 NOT completed");
                            finishNavigatingAwayFromUrl(packageNameBrowser, true, true);
                        }
                    }
                }, 500);
            }
        } else if (!justRefreshedNode) {
            Utils.logDebug(TAG, "Could not complete step 1, trying again after delay");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateAwayFromBlockedUrlByClicking(packageNameBrowser, node, nodeIdentifierToClick1, nodeIdentifierToClick2, true);
                }
            }, 500);
        } else {
            Utils.logDebug(TAG, "navigateAwayFromBlockedURLByClicking() step 1 NOT completed");
            finishNavigatingAwayFromUrl(packageNameBrowser, true, false);
        }
    }

    private boolean tapDeactivateDeviceAdmin(List nodeInfoList, AccessibilityNodeInfo node) {
        if (node == null) return false;

        final List<String> textToMatch = new ArrayList<>();

        if (locale.contains("en")) {
            textToMatch.add("Deactivate");
        } else if (locale.contains("ar")) {
            textToMatch.add("إيقاف");
        } else if (locale.contains("es")) {
            textToMatch.add("Desactivar");
        } else if (locale.contains("fr")) {
            textToMatch.add("Désactiver");
        } else if (locale.contains("de")) {
            textToMatch.add("deaktivieren");
        } else if (locale.contains("it")) {
            textToMatch.add("Disattiva");
        } else if (locale.contains("pt")) {
            textToMatch.add("Desativar");
        } else if (locale.contains("nl")) {
            textToMatch.add("uitzetten");
        } else if (locale.contains("cs")) {
            textToMatch.add("Deaktivovat");
        } else if (locale.contains("ja")) {
            textToMatch.add("を無効にする");
        } else if (locale.contains("zh_CN")) {
            textToMatch.add("停用");
        } else if (locale.contains("zh_TW")) {
            textToMatch.add("停用");
        } else if (locale.contains("ru")) {
            textToMatch.add("Отключить");
        } else if (locale.contains("tr")) {
            textToMatch.add("devre dışı bırak");
        } else if (locale.contains("bg")) {
            textToMatch.add("Деактивиране");
        } else if (locale.contains("sv")) {
            textToMatch.add("Inaktivera");
        } else if (locale.contains("ro")) {
            textToMatch.add("Dezactivează");
        } else if (locale.contains("hu")) {
            textToMatch.add("kikapcsolása");
        } else if (locale.contains("pl")) {
            textToMatch.add("Dezaktywuj");
        } else return false;

        // A tap counts only when the deactivate text is present and this app's name appears within
        // the node. Deactivating other admins is therefore not caught.
        if (matchNodeTexts(nodeInfoList, textToMatch, null, true, false, false, false, false, false)
                && hasMatchingNodeInfo(node, Collections.singletonList("Lock Me Out"), true, true, false, false, false,
                false, true, true, false ,40)) {
            Utils.logDebug(TAG, "Tapped on deactivate device admin button!");
            return true;
        }

        return false;
    }
    private void updateBrowserPackageNames() {
        Utils.logDebug(TAG, "updateListPackageNamesToScanForBlockedWebsites()");

        browserPackageNames.clear();
        // The list is rebuilt from scratch, then two fixed package names are appended so they are
        // scanned like browsers.
        browserPackageNames.addAll(Utils.getBrowserPackageNames(packageManager));
        browserPackageNames.add("com.kakao.talk");
        browserPackageNames.add("com.microsoft.office.outlook");

        Utils.logDebug(TAG, "Package names considered browsers: " + browserPackageNames);
    }
    /**
     * When overlayBeingRemoved is set, a removal is in progress, so the add is deferred through
     * addOverlayPending. The overlayAttached and overlayBeingAdded checks stop a second addView
     * for the same view, which WindowManager rejects with an exception.
     */
    private void addOverlayView() {
        Utils.logDebug(TAG, "addOverlayViewToWindowManager()");
        if (overlayBeingRemoved) {
            Utils.logDebug(TAG, "Currently removing view, will add after done removing");
            addOverlayPending = true;
        } else if (!overlayAttached && !overlayBeingAdded) {
            overlayBeingAdded = true;
            windowManager.addView(overlayView, overlayLayoutParams);
            Utils.logDebug(TAG, "Adding overlayView to window manager!");
        }
    }
    final void navigateAwayFromBlockedUrlByEnteringSafeUrl(final AccessibilityNodeInfo node, final NodeIdentifier nodeIdentifierURLView, final NodeIdentifier nodeIdentifierEditUrl, boolean goneBack, int functionRepeats) {
        Utils.logDebug(TAG, "navigateAwayFromBlockedURLByEnteringSafeUrl()");

        final AccessibilityNodeInfo[] nodeToClick = new AccessibilityNodeInfo[1];

        CharSequence packageNameBrowserChars = node.getPackageName();
        // A missing package name becomes an empty string, so later calls always get a non-null
        // name.
        final String packageNameBrowser = packageNameBrowserChars != null ? packageNameBrowserChars.toString() : "";
        Utils.logDebug(TAG, "packageNameBrowser: " + packageNameBrowser);

        // This caps the retries. The 16th call gives up and goes back instead of scheduling
        // another attempt.
        if (functionRepeats > 15) {
            Utils.logWarning(TAG, "Already retried too many times after finding nodeToEnterURL unfocused!");
            finishNavigatingAwayFromUrl(packageNameBrowser, true, true);
            return;
        }

        // The node is refreshed before searching, because on retries it may describe an outdated
        // screen.
        node.refresh();

        int type = nodeIdentifierURLView.getType();
        if (type == 1) {
            Utils.logDebug(TAG, "Finding nodeURLView by ID");
            nodeToClick[0] = findNodeByViewId(nodeIdentifierURLView.getIdentifier(), node);
        } else if (type == 2) {
            Utils.logDebug(TAG, "Finding nodeURLView by content description");
            nodeToClick[0] = findNodeByContentDescription(nodeIdentifierURLView.getIdentifier(), node);
        } else if (type == 3) {
            Utils.logDebug(TAG, "Finding nodeURLView by text");
            nodeToClick[0] = findNodeByText(nodeIdentifierURLView.getIdentifier(), node);
        }

        if (nodeToClick[0] == null) {
            Utils.logWarning(TAG, "Couldn't find nodeURLView with id [" + nodeIdentifierURLView.getIdentifier() + "]!");
        }

        // After a successful click, entering the URL runs 500 ms later, giving the field time to
        // react.
        if (clickNodeInfo(nodeToClick[0], 3)) {
            handler.postDelayed(new EnterUrlTask(this, nodeIdentifierEditUrl, node, packageNameBrowser, nodeIdentifierURLView,
                    functionRepeats), 500);
        } else if (!goneBack) {
            Utils.logWarning(TAG, "Could not click nodeURLView, going back and trying again!");
            updateOverlayFlags(true, false);
            handler.postDelayed(new ReattemptNodeActionTask(this, node, nodeIdentifierURLView, nodeIdentifierEditUrl,
                    functionRepeats), 100);
        } else {
            Utils.logWarning(TAG, "Was not able to click nodeURLView even after going back and trying again!");
            finishNavigatingAwayFromUrl(packageNameBrowser, false, false);
        }
    }
    private boolean tapDeveloperOptions(List nodeInfoList) {
        // This applies only from API level 34, and is skipped on non-Samsung devices once
        // android14Unlocked is set. Only English text is matched.
        if ((!isSamsung && android14Unlocked) || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        final List<String> textToMatch = new ArrayList<>();
        if (locale.contains("en")) {
            textToMatch.add("Developer options");
            if (matchNodeTexts(nodeInfoList, textToMatch, null, true, true, false, false, false, false)) {
                Utils.logDebug(TAG, "Tapped on \"Developer options\"");
                return true;
            }
        }

        return false;
    }
    private void updateWebsitesToBlock() {
        Utils.logDebug(TAG, "updateListWebsitesToBlock()");
        // All flags and lists are rebuilt from lockoutPeriods on each call, so nothing from an
        // earlier call carries over.
        browserCheckEnabled = false;
        hasAllowListLockout = false;
        hasActiveWebsiteLockout = false;
        allowListInitialized = false;
        if (blockedUrlKeywords == null) {
            blockedUrlKeywords = new ArrayList<>();
        } else {
            blockedUrlKeywords.clear();
        }

        if (activeWebsitesToBlock == null) {
            activeWebsitesToBlock = new ArrayList<>();
        } else {
            activeWebsitesToBlock.clear();
        }

        if (allowedUrlList == null) {
            allowedUrlList = new ArrayList<>();
        } else {
            allowedUrlList.clear();
        }

        for (Object lockoutPeriod : lockoutPeriods) {
            Lockout lockout = (Lockout) lockoutPeriod;
            if (lockout.isBlockingWebsites()) {
                UUID usageRuleUUID;
                UsageRule usageRule = null;
                if (usageBasedLockoutsEnabled && (usageRuleUUID = lockout.getUsageRuleUUID()) != null) {
                    // The lookup uses a UsageRule built from the UUID alone, so it finds the
                    // stored rule only if UsageRule equality rests on that UUID. When nothing is
                    // found, or usage-based lockouts are off, usageRule stays null.
                    int usageRuleIndex = usageRules.indexOf(new UsageRule(usageRuleUUID));
                    if (usageRuleIndex != -1) usageRule = (UsageRule) usageRules.get(usageRuleIndex);
                }
                // Website checking is enabled if either the lockout itself or its linked usage
                // rule matches. The log treats a match as a current or upcoming lockout, so only
                // the active ones feed activeWebsitesToBlock and allowedUrlList.
                if (Utils.isChangePreventedByLockout(this, false, null, null, null, lockout, allowUsageCheck, true, 60, false, 0, 0, 0, 0, true)
                        || Utils.isChangePreventedByUsageRule(this, false, null, null, null, usageRule, true, true, true, 60, false, 0, 0, 0, 0, true)) {
                    browserCheckEnabled = true;
                    Utils.logDebug(TAG, "Found current or upcoming lockout blocking websites: " + lockout.getNameLockout());
                    if (activeLockouts.contains(lockout)) {
                        Utils.logDebug(TAG, "Found active lockout blocking websites: " + lockout.getNameLockout());
                        hasActiveWebsiteLockout = true;
                    }
                    // Any mode other than 1 is treated as an allow list.
                    if (lockout.getWebsiteLockoutMode() == Lockout.WEBSITE_LOCKOUT_MODE_BLOCK) { // Blocked list
                        for (String url : lockout.getWebsiteListToBlock().getListURLsAndKeywords()) {
                            // Entries are deduplicated. activeWebsitesToBlock only ever holds
                            // entries that are also in blockedUrlKeywords, taken from active
                            // lockouts only.
                            if (!blockedUrlKeywords.contains(url)) blockedUrlKeywords.add(url);
                            if (activeLockouts.contains(lockout) && !activeWebsitesToBlock.contains(url))
                                activeWebsitesToBlock.add(url);
                        }
                    } else {
                        hasAllowListLockout = true;
                        if (activeLockouts.contains(lockout)) {
                            List<String> allowedUrlsCurrentLockout = lockout.getWebsiteListToAllow().getListURLsAndKeywords();
                            // An active allow-list lockout narrows the allowed URLs to the
                            // intersection of all active allow lists. For example, [a, b] and [b,
                            // c] leave [b]. A copy is iterated so that removing from
                            // allowedUrlList does not break the loop. allowListInitialized tells
                            // the first list apart from an intersection that has become empty, so
                            // an empty result stays empty instead of being refilled.
                            if (allowListInitialized) { // Intersect the lists
                                for (String url: new ArrayList<String>(allowedUrlList)) {
                                    if (!allowedUrlsCurrentLockout.contains(url)) {
                                        allowedUrlList.remove(url);
                                    }
                                }
                            } else {
                                allowedUrlList.addAll(allowedUrlsCurrentLockout);
                            }
                            allowListInitialized = true;
                        }
                    }
                }
            }
        }
    }

    private void bindIabService() {
        Utils.logDebug(TAG, "bindIabService()");
        // A bind already in flight (iabBinding) or already connected (iabMessenger set) is left
        // alone, so repeated calls never issue a second bindService for the same connection.
        if (iabBinding || iabMessenger != null) {
            Utils.logDebug(TAG, "IabService already bound or binding");
            return;
        }

        Utils.logDebug(TAG, "Binding IabService");
        iabBinding = true;
        // A new bind cancels an unbind requested during an earlier pending bind.
        iabUnbindRequested = false;
        bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);
    }

    final void navigateAwayFromSettings(int runType, boolean isRetry, int minDelayMs, boolean retryOptionOne,
            boolean retryOptionTwo, boolean retryOptionThree, boolean openSystemSettings,
            boolean openPermissionControllerPage, boolean closeNotificationShade, boolean lookForLmoCard,
            boolean checkSettingsNodes, boolean checkAllNodes, boolean removeFromRecents, boolean extraCheckOne,
            boolean extraCheckTwo, boolean extraCheckThree) {
        Utils.logDebug(TAG, "navigateAwayFromProtectedSettingAndAskForPassword()");
        // A fresh run is dropped while a previous one is still active and the screen is unlocked.
        // Retries always pass, and a locked screen lets a new run start.
        if (!isRetry && ignoreBlockedStatus && !isScreenLockedNow()) {
            Utils.logWarning(TAG, "Already navigating away from settings and screen unlocked, returning!");
            return;
        }

        // Set before the delayed task is posted, so events arriving during the delay see the
        // navigation as already underway.
        ignoreBlockedStatus = true;
        resetNavigateAwayInterruptionFlags(isRetry, runType);
        // The wait is never shorter than minDelayMs. For example, a navigation delay of 300 and
        // minDelayMs of 500 waits 500 ms.
        int delayMs = Math.max(showOverlayAndBlockTouch(false), minDelayMs);
        Handler navigationHandler = new Handler();

        Runnable navigationRunnable = new Runnable() {
            @Override
            public void run() {
                // Hand over to a retry if the navigation was interrupted
                if (wasNavigateAwayFromProtectedSettingInterrupted(true, extraCheckTwo, extraCheckOne, false, extraCheckThree, false, false)) {
                    retryNavigateAwayFromProtectedSettings(retryOptionOne, retryOptionTwo, retryOptionThree, openSystemSettings,
                            openPermissionControllerPage, closeNotificationShade, lookForLmoCard, checkSettingsNodes,
                            removeFromRecents, extraCheckOne, extraCheckTwo, extraCheckThree);
                    return;
                }

                if (closeNotificationShade) {
                    Utils.logDebug(TAG, "NAFPS - Dismissing notification shade");
                    dismissNotificationShade(false);
                }

                if (openSystemSettings) {
                    Utils.logDebug(TAG, "NAFPS - Opening fresh system settings");
                    Utils.openSystemSettings(DetectionAccessibilityService.this);
                }

                if (openPermissionControllerPage) {
                    Utils.logDebug(TAG, "NAFPS - Opening different permission controller page");
                    Utils.openActivity(DetectionAccessibilityService.this, packageManager,
                            "com.google.android.permissioncontroller",
                            "com.android.permissioncontroller.role.ui.DefaultAppListActivity");
                }

                if (lookForLmoCard) {
                    Utils.logDebug(TAG, "NAFPS - Scanning for LMO card");
                    // The Google permission controller package is tried first. The platform
                    // package is only scanned when that yields no root nodes.
                    List<AccessibilityNodeInfo> nodes = findWindowNodesForPackage("com.google.android.permissioncontroller", false);
                    if (nodes.isEmpty()) {
                        nodes = findWindowNodesForPackage("com.android.permissioncontroller", false);
                    }
                    // This branch and the checkAllNodes branch both end the run. The order of the
                    // if blocks sets their priority.
                    for (AccessibilityNodeInfo node : nodes) {
                        dismissLmoCard(node);
                    }
                    resumeAppDetection(false, false);
                    return;
                }

                if (checkAllNodes) {
                    boolean protectedSettingFound = false;
                    List<AccessibilityNodeInfo> allNodes = findWindowNodesForPackage(null, false);
                    for (AccessibilityNodeInfo node : allNodes) {
                        if (isProtectedSettingNode(node)) {
                            protectedSettingFound = true;
                            break;
                        }
                    }
                    resumeAppDetection(protectedSettingFound, false);
                    return;
                }

                if (!removeFromRecents && !checkSettingsNodes) {
                    // Without a scan, the blocked page is assumed to still be visible. A page that
                    // was just opened gets the delayed blocking path so it has time to appear.
                    resumeAppDetection(true, openSystemSettings || openPermissionControllerPage);
                    return;
                }

                boolean protectedSettingFound = false;
                if (!removeFromRecents) {
                    List<AccessibilityNodeInfo> settingsNodes = findWindowNodesForPackage("com.android.settings", false);
                    for (AccessibilityNodeInfo node : settingsNodes) {
                        if (isProtectedSettingNode(node)) {
                            protectedSettingFound = true;
                            break;
                        }
                    }
                }

                // removeFromRecents forces the recents removal without a scan. Otherwise removal
                // happens only when a protected setting was found in the settings package.
                if (!removeFromRecents && !protectedSettingFound) {
                    resumeAppDetection(false, false);
                } else {
                    Utils.logDebug(TAG, "NAFPS - Removing app from recents");
                    removeAppFromRecentApps(false, false);
                }
            }
        };

        // The runnable is not posted directly. It goes to NafpsTask together with the handler and
        // all the retry options.
        navigationHandler.postDelayed(new NafpsTask(this, retryOptionOne, retryOptionTwo, retryOptionThree,
                openSystemSettings, openPermissionControllerPage, closeNotificationShade, lookForLmoCard,
                checkSettingsNodes, removeFromRecents, extraCheckOne, extraCheckTwo, extraCheckThree,
                navigationHandler, navigationRunnable), delayMs);
    }

    private boolean clickDeviceAdmin(List<CharSequence> deviceAdminFreeze_nodeInfoList) {
        // This applies only on Android 14 and later while android14Unlocked is false, and only the
        // English label is matched. Every other case returns false.
        if (!android14Unlocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            List<String> deviceAdminStrings = new ArrayList<>();

            if (locale.contains("en")) {
                // English
                deviceAdminStrings.add("Device admin");
                // Tap on Device admin in English
                if (matchNodeTexts(deviceAdminFreeze_nodeInfoList, deviceAdminStrings, null, true, false, false, false, false, false)) {
                    Utils.logDebug(TAG, "Tapped on device admin!");
                    return true;
                }
            }
        }

        return false;
    }

    private void updateOverlayDimensions(int width, int height) {
        Utils.logDebug(TAG, "updateOverlayParamsDimensions(width: " + width + ", height: " + height + ")");
        // WindowManager throws when updating a view that is not attached, so this does nothing
        // until the overlay is attached. The size always comes from realScreenSize, which must
        // already be set.
        if (overlayLayoutParams != null && overlayAttached) {
            overlayLayoutParams.width = screenSize.x;
            overlayLayoutParams.height = screenSize.y;

            windowManager.updateViewLayout(overlayView, overlayLayoutParams);
        }
    }

    private void bindMonitorService() {
        Utils.logDebug(TAG, "bindMonitorService()");
        if (monitorBindRequested || monitorMessenger != null) {
            Utils.logDebug(TAG, "MonitorService already bound or binding");
            return;
        }

        Utils.logDebug(TAG, "Binding MonitorService");
        monitorBindRequested = true;
        monitorUnbindRequested = false;
        // The action is part of the Intent's identity for binding, which keeps this bind distinct
        // from an Intent to MonitorService that has no action.
        bindService(new Intent(getApplicationContext(), MonitorService.class).setAction("LockMeOut.DetectionAccessibilityService"), monitorConnection, Context.BIND_AUTO_CREATE);
    }

    final void onPipDismissed(boolean pipDismissedBroadcastReceived, boolean notifyMonitor) {
        if (pipDismissedBroadcastReceived) {
            Utils.logDebug(TAG, "Delaying app detection after dismissing PIP");
            // Detection resumes 500 ms later. The message below goes out at 750 ms, after that
            // delay has expired.
            delayAppDetection(500L);
            ignoreAppCountChange = true;

            if (notifyMonitor) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.logDebug(TAG, "Sending message that we're done dismissing PIP");
                        sendMessageToMonitor(13, null);
                    }
                }, 750);
            }
        } else if (notifyMonitor) {
            // Without the broadcast there is nothing to wait for, so the message is sent at once.
            Utils.logDebug(TAG, "Sending message that we're done dismissing PIP");
            sendMessageToMonitor(13, null);
        }

        // Cleared on every path, including when nothing is sent.
        overlayDismissPending = false;
    }

    private boolean clickSamsungDisableButton(List<CharSequence> disableNode_nodeInfoList) {
        // Only Samsung devices in an English locale can get a match. All others return false.
        if (!isSamsung) {
            return false;
        }

        List<String> disableStrings = new ArrayList<>();

        if (locale.contains("en")) {
            // English
            disableStrings.add("Disable");
            // Tap on Disable in English
            if (matchNodeTexts(disableNode_nodeInfoList, disableStrings, null, true, true, false, true, false, false)) {
                Utils.logDebug(TAG, "Tapped on Samsung's disable button!");
                return true;
            }
        }

        return false;
    }

    final boolean updateOverlayFlags(boolean allowTouches, boolean allowOutsideTouches) {
        Utils.logDebug(TAG, "updateOverlayParamsFlags(touchable [" + allowTouches + "], focusable[" + allowOutsideTouches + "])");

        // Returns false both here and when nothing changes, so callers cannot tell a detached
        // overlay from an unchanged one.
        if (overlayLayoutParams == null || !overlayAttached) {
            Utils.logError(TAG, "Could not set params. paramsOverlayView is null or not attached to window");
            return false;
        }

        int newFlags;
        int oldFlags = overlayLayoutParams.flags;

        // Block touches to other windows
        if (allowTouches) {
            // Clearing FLAG_NOT_TOUCHABLE lets the overlay receive touches, so they do not reach
            // the windows beneath it.
            newFlags = oldFlags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            newFlags = oldFlags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }

        // Block touches to keyboard, hardware buttons, etc.
        if (allowOutsideTouches) {
            // Clearing FLAG_NOT_FOCUSABLE lets the overlay take focus, which keeps key input from
            // going to the windows beneath it.
            newFlags = newFlags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            newFlags = newFlags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // Skips a redundant updateViewLayout when the flags already match.
        if (newFlags == oldFlags) {
            Utils.logDebug(TAG, "params already in desired state");
            return false;
        }

        overlayLayoutParams.flags = newFlags;
        windowManager.updateViewLayout(overlayView, overlayLayoutParams);
        Utils.logDebug(TAG, "params updated (oldFlags [" + oldFlags + "], newFlags[" + newFlags + "])");

        return true;
    }

    private void clearListsOfDetectedPackageNames() {
        Utils.logDebug(TAG, "clearListsOfDetectedPackageNames()");
        // The lists and both multiple-app flags are reset together, so detection restarts from an
        // empty state.
        activeWindows.clear();
        previousPackageNamesDetected.clear();
        packageNamesDetectedWithoutUpdate.clear();
        recentUsagePackageNames.clear();
        multipleAppsBeforeNone = false;
        multipleAppsDetected = false;
    }

    private void resumeAppDetection(boolean isBlockedPageVisibleAfterBlocking, boolean useHandlerForBlocking) {
        // When nothing is blocked, or the keyguard is already locked, only the overlay is
        // restored.
        if (!isBlockedPageVisibleAfterBlocking || keyguardManager.isKeyguardLocked()) {
            hideOverlayBlockTouch(true);
            resetProtectedSettingsRetry();
            return;
        }

        Runnable blockingLoopHandlerRunnable = new Runnable() {
            @Override
            public void run() {
                // When locking, the overlay goes to false right away. Otherwise it is restored to
                // true one second after the password activity opens.
                if (DetectionAccessibilityService.this.lockScreenWhenBlocking) {
                    lockDevice();
                    openPasswordActivity();
                    hideOverlayBlockTouch(false);
                    resetProtectedSettingsRetry();
                } else {
                    openPasswordActivity();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideOverlayBlockTouch(true);
                            resetProtectedSettingsRetry();
                        }
                    }, 1000);

                }
            }
        };

        if (useHandlerForBlocking) {
            // Used when a page was just opened, giving it one second to appear before blocking.
            new Handler().postDelayed(blockingLoopHandlerRunnable, 1000);
        } else {
            blockingLoopHandlerRunnable.run();
        }
    }

    private boolean clickEditShortcutsDone(List<CharSequence> nodeInfoList, AccessibilityNodeInfo rootInActiveWindow) {
        if (!cameraTileAvailable) {
            return false;
        }
        List<String> strings = new ArrayList<>();

        if (locale.contains("en")) {
            // English
            strings.add("Done");
            // Tap on "Done" in English
            // Find Lock Me Out widget to make sure it's the right "Done" button
            if (matchNodeTexts(nodeInfoList, strings, null, true, true, false, false, false, false) && hasMatchingNodeInfo(rootInActiveWindow, Collections.singletonList("Lock Me Out"), true, true, false, true, false, false, true, true, false, 40)) {
                Utils.logDebug(TAG, "Tapped on Edit shortcuts!");
                return true;
            }
        }

        return false;
    }

    private void resetDetectionState() {
        updateInstalledLaunchers();
        updateBrowserPackageNames();
        checkNullNodeApps();
    }

    final boolean clickNodeInfo(AccessibilityNodeInfo nodeInfo, int countHowManyParentsToTry) {
        Utils.logDebug(TAG, "clickNodeInfo()");

        // This also ends the parent recursion when getParent() returns null at the root.
        if (nodeInfo == null) {
            return false;
        }

        Utils.logDebug(TAG, "Trying to click node with viewId [" + nodeInfo.getViewIdResourceName() + "]");

        boolean result;

        // Check if the node is available and clickable
        if (nodeInfo.isClickable()) {
            // Click the node
            result = nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else {
            Utils.logWarning(TAG, "Node is not clickable, requesting it shows on screen!");

            // The outcome is only logged. The refresh below decides what happens next.
            if (!nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId())) {
                Utils.logDebug(TAG, "Could not bring on screen");
            } else {
                Utils.logDebug(TAG, "Successfully brought on screen");
            }

            // Re-reads the node so isClickable reflects its state after the show-on-screen
            // request.
            nodeInfo.refresh();

            if (nodeInfo.isClickable()) {
                Utils.logDebug(TAG, "Node is now clickable");

                result = nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);

                if (result) {
                    Utils.logDebug(TAG, "Clicked node with viewId [" + nodeInfo.getViewIdResourceName() + "]");
                } else {
                    Utils.logDebug(TAG, "Could not click node with viewId [" + nodeInfo.getViewIdResourceName() + "]");
                }
            } else {
                // Recursion depth is bounded by the count. With 2, the node, its parent and its
                // grandparent are tried before falling back to a tap.
                if (countHowManyParentsToTry > 0) {
                    // Try to click the parent
                    Utils.logDebug(TAG, "Node is still not clickable, trying parent!");
                    result = clickNodeInfo(nodeInfo.getParent(), countHowManyParentsToTry - 1);
                } else {
                    Utils.logDebug(TAG, "Node is still not clickable after trying parents. Using tap gesture to click!");

                    final Rect bounds = new Rect();
                    nodeInfo.getBoundsInScreen(bounds);

                    // The overlay stops taking touches and focus so the tap gesture reaches the
                    // app below. Both are restored after the tap is dispatched.
                    updateOverlayFlags(false, false);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapPointOnScreen(bounds.centerX(), bounds.centerY(), true);
                            updateOverlayFlags(true, true);
                        }
                    }, 100);

                    // Reported as true before the tap runs. Success of the tap itself is never
                    // checked.
                    result = true;
                }
            }
        }

        return result;
    }

    final void onRecentAppRemovalFinished(boolean appRemoved) {
        Utils.logDebug(TAG, "Finished removing app from recents. Successful: " + appRemoved + ", after " + lockedAppCount + " retries");
        goHome();

        // Runs 1500 ms after going home, giving the launcher time to settle before the next step.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appRemoved && ignoreBlockedStatus && !newPackageNamesWhileNavigating.isEmpty()) {
                    Utils.logDebug(TAG, "Removing one more app from recent apps, listAllNewPackageNamesDetectedWhileNAFPS.size(): " + newPackageNamesWhileNavigating.size());
                    // Drops the last entry each pass, so the list shrinks by one for every extra
                    // removal started from here.
                    newPackageNamesWhileNavigating.remove(newPackageNamesWhileNavigating.size() - 1);

                    // An interrupted state goes to the retry path instead of starting a plain
                    // removal.
                    if (wasRemoveAppFromRecentAppsInterrupted(true, false, true, false, false, false, false, false)) {
                        retryRemoveAppFromRecentApps();
                    } else {
                        removeAppFromRecentApps(true, false);
                    }
                } else {
                    if (ignoreBlockedStatus) {
                        if (gestureDetected) {
                            // The gesture case sends this message and passes false below, so
                            // blocking is not resumed as if the page were still visible.
                            sendMessageToMonitor(17, null);
                        }

                        resumeAppDetection(!gestureDetected, false);
                    } else {
                        hideOverlayBlockTouch(true);
                    }

                    // Reset only once no further removal is started. A chained removal keeps the
                    // pending state and the count.
                    lockScreenPaused = false;
                    rafrPending = false;
                    blockedPackageName = null;
                    lockedAppCount = 0;
                }
            }
        }, 1500);
    }

    private boolean clickExternalDisplays(List<CharSequence> nodeInfoList) {
        List<String> strings = new ArrayList<>();

        if (locale.contains("en")) {
            // English
            strings.add("External displays");
            // Tap on "External displays" in English
            if (matchNodeTexts(nodeInfoList, strings, null, true, true, false, false, false, false)) {
                Utils.logDebug(TAG, "Tapped on \"External displays\"!");
                return true;
            }
        }

        return false;
    }

    private void delayAppDetection(long timeToWaitMS) {
        Utils.logDebug(TAG, "delayAppDetection(delayMS[" + timeToWaitMS + "])");
        appDetectionDelayActive = true;
        // Removing first makes repeated calls extend the delay instead of stacking runnables. A
        // call at 0 ms and another at 300 ms, both 500 ms, end the delay at 800 ms.
        delayHandler.removeCallbacks(appDetectionDelayRunnable);
        delayHandler.postDelayed(appDetectionDelayRunnable, timeToWaitMS);
    }

    private void goHomeIfIdle() {
        // Returns while either flag is set, so going home cannot cut into navigation away from
        // settings or removal from recents.
        if (ignoreBlockedStatus || lockScreenPaused) {
            Utils.logWarning(TAG, "Currently navigatingAwayFromSettings or removingAppFromRecents, not going home!");
            return;
        }

        goHome();
    }

    private boolean clickFactoryReset(List<CharSequence> nodeInfoList) {
        List<String> strings = new ArrayList<>();

        // The first locale check that matches wins, because contains is tested in order. Some
        // locales supply several fragments.
        if (locale.contains("en")) {
            // English
            strings.add("factory");
            strings.add("reset");
        } else if (locale.contains("ar")) {
            // Arabic
            strings.add("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0636\u0628\u0637 \u0639\u0644\u0649 \u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0623\u0635\u0644\u064a\u0629");
        } else if (locale.contains("es")) {
            // Spanish (Español)
            strings.add("borrar todo");
        } else if (locale.contains("fr")) {
            // French (Français)
            strings.add("rétablir la configuration d'usine");
        } else if (locale.contains("de")) {
            // German (Deutsch)
            strings.add("auf Werkseinstellungen zurücksetzen");
        } else if (locale.contains("it")) {
            // Italian (Italiano)
            strings.add("ripristino dei dati di fabbrica");
        } else if (locale.contains("pt_PT")) {
            // Portuguese European (Português europeu)
            strings.add("Apagar todos os dados");
        } else if (locale.contains("pt_BR")) {
            // Portuguese Brazilian (Português brasileiro)
            strings.add("redefinir para a configuração original");
        } else if (locale.contains("nl")) {
            // Dutch (Nederlands)
            strings.add("fabrieksinstellingen terugzetten");
        } else if (locale.contains("cs")) {
            // Czech (Čeština)
            strings.add("tovární reset");
        } else if (locale.contains("ja")) {
            // Japanese (日本語)
            strings.add("\u521d\u671f\u8a2d\u5b9a\u306b\u30ea\u30bb\u30c3\u30c8");
        } else if (locale.contains("zh_CN")) {
            // Chinese Simplified (简体中文)
            strings.add("\u6062\u590d\u51fa\u5382\u8bbe\u7f6e");
        } else if (locale.contains("zh_TW")) {
            // Chinese Traditional (繁體中文)
            strings.add("\u6062\u5fa9\u539f\u5ee0\u8a2d\u5b9a");
        } else if (locale.contains("ru")) {
            // Russian (русский)
            strings.add("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u0434\u0430\u043d\u043d\u044b\u0435");
        } else if (locale.contains("tr")) {
            // Turkish (Türkçe)
            strings.add("fabrika ayarlar\u0131na s\u0131f\u0131rla");
        } else if (locale.contains("bg")) {
            // Bulgarian (български)
            strings.add("\u0432\u044a\u0437\u0441\u0442\u0430\u043d\u043e\u0432\u044f\u0432\u0430\u043d\u0435 \u043d\u0430 \u0444\u0430\u0431\u0440\u0438\u0447\u043d\u0438\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        } else if (locale.contains("sv")) {
            // Swedish (Svenska)
            strings.add("återställ standardinst");
        } else if (locale.contains("ro")) {
            // Romanian (Română)
            strings.add("revi");
            strings.add("set\u0103rile");
            strings.add("fabric\u0103");
        } else if (locale.contains("hu")) {
            // Hungarian (Magyar)
            strings.add("gyári beállítások visszaállítása");
        } else if (locale.contains("pl")) {
            // Polish (Polski)
            strings.add("przywr\u00f3\u0107 dane fabryczne");
        } else {
            // An unsupported locale returns without scanning any nodes.
            return false;
        }

        if (matchNodeTexts(nodeInfoList, strings, null, true, false, false, true, false, false)) {
            Utils.logDebug(TAG, "Tapped on factory reset!");
            return true;
        }

        return false;
    }

    private void updateRealScreenSize(Display display) {
        // A new Point is made each time. getRealSize reports the full display, including areas
        // covered by system bars.
        screenSize = new Point();
        display.getRealSize(screenSize);

        Utils.logDebug(TAG, "realScreenSize x: " + screenSize.x + ", realScreenSize y: " + screenSize.y);
    }

    /**
     * One detection run. Unless runNow is set, runs are throttled to one per detectionIntervalMs
     * and a later run is posted instead. scheduleNextDetection also arranges the next periodic
     * run.
     */
    private void runDetection(boolean scheduleNextDetection, boolean runNow, int flags) {
        // With the screen off nothing is posted or scheduled, so the detection chain stops until
        // it is started again.
        if (!powerManager.isScreenOn()) {
            Utils.logDebug(TAG, "Screen no longer on, not running or scheduling next detection");
            return;
        }
        // With every feature off, the run returns before touching any state.
        if (!appDetectionActive && !appBlockingEnabled && !browserCheckEnabled && !detectionEnabled) {
            return;
        }
        // A pending recheck is consumed only when detection isn't paused. A delay is started only
        // if more than one app is currently listed.
        if (ignoreAppCountChange && !appDetectionDelayActive) {
            if (activeWindows.size() > 1) {
                delayAppDetection(500L);
            }
            ignoreAppCountChange = false;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        if (!runNow) {
            // Throttle detection runs to at most one per detection interval
            if (nextScheduledTime > uptimeMillis) {
                if (nextScheduledTime - uptimeMillis <= detectionIntervalMs) {
                    return;
                }
                detectionHandler.removeCallbacks(detectionRunnable);
            }
            // Example: interval 1000 ms, last run 300 ms ago. This gives delay 700, the runnable
            // is posted 700 ms out, and the periodic schedule is set to 1200 ms. At 1000 ms or
            // more the delay is 0 and detection runs now.
            long timeSinceLastDetection = uptimeMillis - lastDetectionTime;
            long delay;
            if (timeSinceLastDetection < detectionIntervalMs) {
                delay = detectionIntervalMs - timeSinceLastDetection;
            } else {
                delay = 0L;
            }
            if (scheduleNextDetection) {
                scheduleDelayedCheck(delay + 500L);
            }
            if (delay > 0L) {
                detectionHandler.postDelayed(detectionRunnable, delay);
                // nextScheduledTime lets the next call see that a delayed run is already posted,
                // so it doesn't post a second one.
                nextScheduledTime = uptimeMillis + delay;
                return;
            }
        }
        // Recorded only when detection actually runs, not when it is merely posted, so the
        // throttle measures from real runs.
        lastDetectionTime = uptimeMillis;
        List<AccessibilityNodeInfo> rootNodes = new ArrayList<>();
        ArrayList<String> packageNamesDetectedNow = new ArrayList<>();
        Rect bounds = new Rect();
        int windowCount = 0;
        String overlayPackageName = null;
        boolean tamperPackageDetected = false;
        boolean unidentifiedWindow = false;
        boolean detectedByWindowTitle = false;
        boolean detectedBySavedTaskId = false;
        for (AccessibilityWindowInfo window : getRelevantWindows(true, ignoreBlockedStatus || lockScreenPaused)) {
            windowCount++;
            AccessibilityNodeInfo rootNode = getWindowRoot(window);
            int windowType = window.getType();
            // A task id of -1 means the window has no task. Such windows are never stored by task
            // or treated as task windows.
            int taskId = parseTaskId(window);
            if (rootNode != null) {
                CharSequence packageNameText = rootNode.getPackageName();
                if (packageNameText != null) {
                    String packageName = packageNameText.toString();
                    window.getBoundsInScreen(bounds);
                    int windowWidth = bounds.width();
                    int windowHeight = bounds.height();
                    rootNode.getBoundsInScreen(bounds);
                    int rootWidth = bounds.width();
                    int rootHeight = bounds.height();
                    if (hasLargeWindow(window, rootNode)) {
                        // Normal detection applies when neither nafps nor rafr is active, or while
                        // navigating when shouldDetectAppsWhileNavigating() allows it. Otherwise
                        // visible windows are only classified below as shade, power menu, popup,
                        // overlay or task.
                        if (!ignoreBlockedStatus && !lockScreenPaused || isWindowClosed()) {
                            if (!tamperPackageDetected && detectionEnabled && !allowingPermissionGrant
                                    && pendingLaunchers.contains(packageName)) {
                                tamperPackageDetected = true;
                            }
                            rootNodes.add(rootNode);
                            if (taskId != -1) {
                                taskIdPackageNames.put(taskId, packageName);
                            }
                            // Tamper detection, rootNodes and the taskId map are already updated
                            // above. Only adding to the app list is skipped when no feature needs
                            // it. The same skip applies after the first unidentified window.
                            if (!appBlockingEnabled && !forceAppDetection && !allowingPermissionGrant
                                    && (!appDetectionActive || unidentifiedWindow || appDetectionPaused)) {
                                continue;
                            }
                            // Full screen means the root node bounds equal the screen size
                            // exactly. A window one pixel short does not count.
                            boolean fullScreen = rootWidth == screenSize.x && rootHeight == screenSize.y;
                            if (overlayPackageName == null && isObscuringNode(rootNode, fullScreen)) {
                                overlayPackageName = packageName;
                            }
                            // System UI and this biometrics package never enter the app list, but
                            // they can still be the overlay package.
                            if (!packageName.equals("com.android.systemui")
                                    && !packageName.equals("com.samsung.android.biometrics.app.setting")
                                    && shouldProcessPackage(packageNamesDetectedNow, packageName)) {
                                packageNamesDetectedNow.add(packageName);
                            }
                            continue;
                        }
                        if (packageName.equals("com.android.systemui")) {
                            float windowWidthFloat = windowWidth;
                            // Example on a 1080x2400 screen: wider than 864 px and taller than
                            // 1920 px counts as near full screen. A window wider than 324 px and
                            // taller than 360 px counts as a popup.
                            if (windowWidthFloat > screenSize.x * 0.8F && windowHeight > screenSize.y * 0.8F) {
                                int childCount = rootNode.getChildCount();
                                int descendantCount = countNodes(rootNode);
                                // A near full screen system UI window counts as the notification
                                // shade only with a low window id and more than 50 descendant
                                // nodes. Otherwise it counts as the power menu only when it has at
                                // most two children.
                                if (window.getId() < 20 && descendantCount > 50) {
                                    Utils.logDebug(TAG, "Detected notification shade while NAFPS or RAFR!");
                                    notificationShadeDetected = true;
                                } else if (childCount <= 2) {
                                    Utils.logDebug(TAG, "Detected power menu while NAFPS or RAFR!");
                                    powerMenuDetected = true;
                                }
                            } else if (windowWidthFloat > screenSize.x * 0.3F) {
                                float windowHeightFloat = windowHeight;
                                if (windowHeightFloat > screenSize.y * 0.15F) {
                                    Utils.logDebug(TAG, "system popup widthWindow: " + windowWidth + "px ("
                                            + Utils.pxToDp(windowWidthFloat) + "dp), heightWindow: " + windowHeight
                                            + "px (" + Utils.pxToDp(windowHeightFloat) + "dp)");
                                    Utils.logDebug(TAG, "Detected system popup while NAFPS or RAFR!");
                                    quickSettingsInterrupted = true;
                                }
                            }
                        } else if (!packageName.equals("android") && !packageName.equals("com.google.android.gms")) {
                            if (windowType == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) {
                                if (packageName.equals("com.android.systemui.accessibility.accessibilitymenu")) {
                                    accessibilityMenuDetected = true;
                                    Utils.logDebug(TAG, "Detected accessibility menu while NAFPS or RAFR!");
                                } else if (packageName.equals("com.google.android.marvin.talkback") && !findNodesByText(rootNode,
                                        Collections.singletonList("com.google.android.marvin.talkback:id/s2s_trigger_button"),
                                        false, true, false, false, false, false, 40).isEmpty()) {
                                    blockNotifications = true;
                                    Utils.logDebug(TAG, "Detected select to speak window while NAFPS or RAFR!");
                                }
                            } else if (taskId != -1) {
                                // Tasks opened within 1500 ms of navigationStartTime are recorded
                                // as starting tasks and never reported as new. Excluded packages
                                // are the exception.
                                taskWindowDetected = true;
                                // Tasks appearing right after navigation started are treated as part of that navigation
                                if (SystemClock.elapsedRealtime() - interruptCheckTime < 1500L
                                        && !startingTaskIds.contains(taskId)
                                        && !excludedTaskPackageNames.contains(packageName)
                                        && (!wasNavigateAwayFromProtectedSettingInterrupted(false, false, true, true, true, true, true)
                                        && !wasRemoveAppFromRecentAppsInterrupted(false, false, true, true, true, true, true, true))) {
                                    Utils.logDebug(TAG, "Adding starting taskId [" + taskId + "] for [" + packageName
                                            + "] while NAFPS or RAFR");
                                    startingTaskIds.add(taskId);
                                    continue;
                                }
                                // Each task id is reported at most once. Ids already in
                                // startingTaskIds or detectedTaskIds, and tasks of excluded
                                // packages, are ignored.
                                if (!startingTaskIds.contains(taskId) && !detectedTaskIds.contains(taskId)
                                        && !excludedTaskPackageNames.contains(packageName)) {
                                    // A task of the currently blocked package is not treated as
                                    // new. newPackageNamesWhileNavigating is only filled under
                                    // nafps, without duplicates.
                                    if (blockedPackageName == null || !blockedPackageName.equals(packageName)) {
                                        newTaskDetected = true;
                                        detectedTaskIds.add(taskId);
                                        if (ignoreBlockedStatus && !newPackageNamesWhileNavigating.contains(packageName)) {
                                            newPackageNamesWhileNavigating.add(packageName);
                                        }
                                        Utils.logDebug(TAG, "Detected new taskId [" + taskId + "] for [" + packageName
                                                + "] while NAFPS or RAFR");
                                    }
                                }
                            }
                        } else {
                            Utils.logDebug(TAG, "Detected android popup while NAFPS or RAFR!");
                            quickSettingsInterrupted = true;
                        }
                    }
                    // A visible or invisible window with a known package never marks the run as
                    // unidentified. Only windows without a root node or without a package name
                    // reach the line below.
                    continue;
                }
            } else {
                // A system window with no root node is ignored only when it is the first in the
                // list.
                if (windowType == AccessibilityWindowInfo.TYPE_SYSTEM && windowCount == 1) {
                    continue;
                }
                // A window without a root node is matched to the package last seen for its task
                // id. Id -1 is never stored, so it never matches.
                if (taskIdPackageNames.indexOfKey(taskId) >= 0) {
                    String savedPackageName = taskIdPackageNames.get(taskId);
                    // Both outcomes continue, so a window identified by a saved task id never
                    // counts as unidentified, even when its package is already listed.
                    if (shouldProcessPackage(packageNamesDetectedNow, savedPackageName)) {
                        packageNamesDetectedNow.add(savedPackageName);
                        detectedBySavedTaskId = true;
                        continue;
                    }
                    Utils.logDebug(TAG, "Detected app [" + savedPackageName
                            + "] from saved taskId but it was already in listPackageNamesDetected and not Google Play");
                    continue;
                }
                if (clickRecheckEnabled) {
                    // Some apps hide their window contents, so identify them by window title instead
                    CharSequence title = window.getTitle();
                    if (title != null) {
                        String windowTitle = title.toString().toLowerCase();
                        String titlePackageName;
                        if (windowTitle.contains("mullvad vpn")) {
                            titlePackageName = "net.mullvad.mullvadvpn";
                        } else if (windowTitle.contains("symphony")) {
                            titlePackageName = "com.symphony.android";
                        } else if (windowTitle.contains("prepladder")) {
                            titlePackageName = "com.prepladder.learningapp";
                        } else {
                            titlePackageName = null;
                        }
                        // A title match adds the package once. A title with no known substring
                        // leaves the window unidentified.
                        if (!packageNamesDetectedNow.contains(titlePackageName) && titlePackageName != null) {
                            packageNamesDetectedNow.add(titlePackageName);
                            detectedByWindowTitle = true;
                            continue;
                        }
                    }
                }
            }
            // Any window that reaches here makes the whole run unreliable. The full report is then
            // skipped and another run is scheduled.
            unidentifiedWindow = true;
        }
        // Tamper state is refreshed every run, active while nafps is set or a tamper target is
        // visible.
        if (detectionEnabled && !allowingPermissionGrant) {
            setOverlayDelay(ignoreBlockedStatus || tamperPackageDetected);
        }
        if (!ignoreBlockedStatus && !lockScreenPaused) {
            if (appBlockingEnabled || forceAppDetection || allowingPermissionGrant
                    || appDetectionActive && !unidentifiedWindow && !appDetectionPaused) {
                List<String> recentPackageNames = new ArrayList<>();
                // Usage history is consulted only when accessibility found no apps and app
                // blocking is on. recentUsagePackageNames accumulates what was already used, so
                // the same recent set is added only once. It is cleared as soon as accessibility
                // finds apps again.
                if (packageNamesDetectedNow.isEmpty()) {
                    if (appBlockingEnabled) {
                        recentPackageNames.addAll(Utils.getRecentPackageNames(this));
                        if (!recentPackageNames.isEmpty()) {
                            if (recentUsagePackageNames.containsAll(recentPackageNames)) {
                                recentPackageNames.clear();
                            } else {
                                recentUsagePackageNames.addAll(recentPackageNames);
                            }
                        }
                    }
                } else {
                    recentUsagePackageNames.clear();
                }
                if (!appDetectionPaused) {
                    // No root nodes and no app found by title or task id also means the screen
                    // could not be read.
                    if (rootNodes.isEmpty() && !detectedByWindowTitle && !detectedBySavedTaskId) {
                        unidentifiedWindow = true;
                    }
                    if (unidentifiedWindow) {
                        // An unreadable screen is retried after one interval instead of trusting a
                        // partial result.
                        scheduleDelayedCheck(detectionIntervalMs);
                    } else if (!ignoreBlockedStatus) {
                        // An overlay window stands in for the apps that were detected before it appeared
                        if (overlayPackageName != null && (!activeWindows.isEmpty() || !previousPackageNamesDetected.isEmpty())) {
                            packageNamesDetectedNow.remove(overlayPackageName);
                            for (String previousPackageName : activeWindows.isEmpty() ? previousPackageNamesDetected : activeWindows) {
                                if (!packageNamesDetectedNow.contains(previousPackageName)) {
                                    packageNamesDetectedNow.add(previousPackageName);
                                }
                            }
                        }
                        if (packageNamesDetectedNow.isEmpty()) {
                            if (allowingPermissionGrant) {
                                Utils.logDebug(TAG, "Un-pausing tamper protection after detecting no apps through accessibility!");
                                allowingPermissionGrant = false;
                            }
                            // Remembering that several apps were shown before none lets the next
                            // non-empty result start a delay even though the current list is
                            // empty.
                            if (packageNamesDetectedNow.isEmpty() && activeWindows.size() > 1) {
                                Utils.logDebug(TAG, "Multiple apps detected before none");
                                multipleAppsBeforeNone = true;
                            }
                            if (appDetectionDelayActive) {
                                endAppDetectionDelay(false);
                            }
                        } else if (!appDetectionDelayActive && packageNamesDetectedNow.size() != activeWindows.size()
                                && (multipleAppsBeforeNone || !activeWindows.isEmpty())) {
                            appDetectionDelayActive = true;
                            if (activeWindows.isEmpty()) {
                                delayAppDetection(800L);
                            } else {
                                delayAppDetection(500L);
                            }
                        } else if (appDetectionDelayActive) {
                            endAppDetectionDelay(false);
                            multipleAppsBeforeNone = false;
                        }
                    }
                }
                // Recent usage packages are appended only after the delay logic, so they never
                // start or end a delay.
                boolean noRecentPackageNames = recentPackageNames.isEmpty();
                if (!noRecentPackageNames) {
                    packageNamesDetectedNow.addAll(recentPackageNames);
                }
                // Iterates over a copy because entries are removed from the list inside the loop.
                // Each package is looked up in PackageManager at most once. The result is cached
                // in installedPackageNames or uninstalledPackageNames and never rechecked here.
                for (String detectedPackageName : new ArrayList<>(packageNamesDetectedNow)) {
                    if (uninstalledPackageNames.contains(detectedPackageName)) {
                        Utils.logDebug(TAG, "Detected app [" + detectedPackageName
                                + "] already not found by PackageManager! Removing from listPackageNamesDetected");
                        packageNamesDetectedNow.remove(detectedPackageName);
                        continue;
                    }
                    if (!installedPackageNames.contains(detectedPackageName)) {
                        try {
                            packageManager.getApplicationInfo(detectedPackageName, 0);
                            installedPackageNames.add(detectedPackageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            uninstalledPackageNames.add(detectedPackageName);
                            packageNamesDetectedNow.remove(detectedPackageName);
                            Utils.logDebug(TAG, "Detected app [" + detectedPackageName
                                    + "] not found by PackageManager! Removed from listPackageNamesDetected");
                        }
                    }
                }
                // An empty list is still processed while the keyguard is locked, so an app list
                // that has gone empty is also reported there.
                if (!packageNamesDetectedNow.isEmpty() || keyguardManager.isKeyguardLocked()) {
                    boolean settingsDetected = packageNamesDetectedNow.contains("com.android.settings");
                    // The full report and state update need a fully identified screen, no
                    // detection pause and no usage-history additions. Otherwise only the partial
                    // path below runs.
                    if (!unidentifiedWindow && !appDetectionPaused && noRecentPackageNames) {
                        // containsAll in both directions compares the lists as sets, ignoring
                        // order and duplicates. Example: [a, b] and [b, a] count as unchanged and
                        // are not reported again.
                        if (forceDetectWindows || ignoreBlockedStatus && settingsDetected
                                || !activeWindows.containsAll(packageNamesDetectedNow)
                                || !packageNamesDetectedNow.containsAll(activeWindows)) {
                            if (allowingPermissionGrant) {
                                // Seeing the first launcher package ends the tamper pause.
                                // Otherwise the pause ends only on an app that is not this app,
                                // not ignored and not a tamper target.
                                if (!packageNamesDetectedNow.contains(Utils.getLauncherPackageNames(this).get(0))) {
                                    for (String detectedPackageName : packageNamesDetectedNow) {
                                        if (!detectedPackageName.equals(getPackageName())
                                                && !tamperPauseIgnoredPackageNames.contains(detectedPackageName)
                                                && !pendingLaunchers.contains(detectedPackageName)) {
                                            Utils.logDebug(TAG, "Un-pausing tamper protection after detecting non-tampering app: ["
                                                    + detectedPackageName + "]");
                                            allowingPermissionGrant = false;
                                            break;
                                        }
                                    }
                                } else {
                                    Utils.logDebug(TAG, "Un-pausing tamper protection after detecting launcher app");
                                    allowingPermissionGrant = false;
                                }
                            }
                            if (appDetectionActive || appBlockingEnabled) {
                                sendDetectedPackageNamesToMonitorService(packageNamesDetectedNow, false);
                            }
                            // previousPackageNamesDetected keeps the last non-empty list across an
                            // empty result, for the overlay substitution above.
                            if (packageNamesDetectedNow.isEmpty()) {
                                if (!activeWindows.isEmpty()) {
                                    previousPackageNamesDetected.clear();
                                    previousPackageNamesDetected.addAll(activeWindows);
                                }
                            } else {
                                previousPackageNamesDetected.clear();
                            }
                            activeWindows.clear();
                            activeWindows.addAll(packageNamesDetectedNow);
                            // A full update makes the last partial set stale.
                            packageNamesDetectedWithoutUpdate.clear();
                            // Only the first browser in browsersNavigatingAway is checked. The
                            // held runnable is posted once, after the navigation delay, then
                            // dropped.
                            if (pendingRunnable != null && !monitoredPackages.isEmpty()
                                    && packageNamesDetectedNow.contains(monitoredPackages.get(0))) {
                                Utils.logDebug(TAG, "Detected browser again, resuming website blocking!");
                                int delay = showOverlayAndBlockTouch(false);
                                handler.postDelayed(pendingRunnable, delay);
                                pendingRunnable = null;
                            }
                        }
                    } else {
                        // A partial report is sent only for apps not already in the full list. The
                        // same partial set is not sent twice unless forced, or unless Settings is
                        // seen while navigating away.
                        if (appBlockingEnabled && !packageNamesDetectedNow.isEmpty()
                                && (forceDetectWindows || !activeWindows.containsAll(packageNamesDetectedNow))
                                && (forceDetectWindows || ignoreBlockedStatus && settingsDetected
                                || !packageNamesDetectedWithoutUpdate.containsAll(packageNamesDetectedNow))) {
                            sendDetectedPackageNamesToMonitorService(packageNamesDetectedNow, true);
                        }
                        // The partial set is remembered even when nothing was reported, so
                        // unchanged partial results aren't sent later.
                        packageNamesDetectedWithoutUpdate.clear();
                        packageNamesDetectedWithoutUpdate.addAll(packageNamesDetectedNow);
                    }
                }
            }
            // Screen actions run in a second pass, only when not navigating and detection is not
            // paused. A paused run still updates tamper state above.
            if (!ignoreBlockedStatus && !lockScreenPaused && !appDetectionDelayActive) {
                for (AccessibilityNodeInfo rootNode : rootNodes) {
                    String packageName = rootNode.getPackageName().toString();
                    // Roots of tamper target packages never reach the browser or recents checks,
                    // even when no prohibited screen matches.
                    if (detectionEnabled && !allowingPermissionGrant && pendingLaunchers.contains(packageName)) {
                        // Accessibility, device admin, app info and uninstall screens use one flag
                        // set. Date and time, developer, permissions, reset, accounts and usage
                        // access screens use another.
                        if (packageName.equals("com.android.settings") || packageName.equals("com.miui.securitycenter")) {
                            if (isOnDisplayOverOtherAppsPage(rootNode) || isOnDeviceAdminPage(rootNode)
                                    || isOnBlockedAppInfoPage(rootNode) || detectOnePlusUninstallDialog(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, true, false, false, false);
                            } else if (isTimeChangePage(rootNode) || isOnDeveloperOptionsPage(rootNode)
                                    || checkAppNotificationsPage(rootNode) || detectResetAppPreferencesDialog(rootNode)
                                    || isOnHuaweiPowerSavingDialog(rootNode) || isOnBatteryUsagePage(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, true,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (packageName.equals("com.android.permissioncontroller")
                                || packageName.equals("com.google.android.permissioncontroller")) {
                            handlePermissionControllerScreen(rootNode);
                        } else if (packageName.equals("com.google.android.packageinstaller")) {
                            if (isUpdateDialog(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (packageName.equals("com.google.android.apps.tips")) {
                            if (detectPixelSecurityPage(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (excludedTaskPackageNames.contains(packageName)) {
                            if (isProtectedSettingNode(rootNode)) {
                                navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                                        false, false, false, false, false, false, false, false, false);
                            }
                        } else if (packageName.equals("com.huawei.systemmanager") && handleHuaweiUltraPowerSaving(rootNode)) {
                            navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, true, false, false,
                                    false, false, false, false, false, false, false, false, false);
                        }
                        continue;
                    }
                    // This package is handled even when it isn't in the tamper target list.
                    if (detectionEnabled && !allowingPermissionGrant && packageName.equals("com.google.android.repairmode")) {
                        navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false, false,
                                false, false, false, false, false, false, false, false);
                        continue;
                    }
                    // Java precedence makes this (paused-off && no recents option applies) || not
                    // the recents screen. The recents check only runs when tamper protection is
                    // paused or some recents option applies. When it's the recents screen, the
                    // browser check is skipped and control goes to the recents handling below.
                    if (!allowingPermissionGrant && !blockRecentAppsScreen && (!appBlockingEnabled || !blockRecentAppsDuringAppLockout)
                            && (!hideFromRecents || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || !isOnRecentApps(rootNode)) {
                        // Browser pages are checked only when not navigating away and browser
                        // checking is on. The browser must also either be blocked entirely or not
                        // be in the lockout list.
                        if (!ignoreBlockedStatus && browserPackageNames.contains(packageName) && browserCheckEnabled
                                && (blockEntireBrowser || !Utils.isPackageInList(packageName, activeLockPackages, null, null,
                                false, false, false, false, false, false, false))) {
                            // Once a browser is being navigated away from, it is skipped until it
                            // is removed from browsersNavigatingAway.
                            if (monitoredPackages.contains(packageName)) {
                                Utils.logDebug(TAG, "Still navigating away from a blocked URL for [" + packageName
                                        + "], not checking for blocked URLs!");
                                continue;
                            }
                            long startTime = SystemClock.elapsedRealtime();
                            // lastDetectedUrls belongs to one browser. Switching browsers clears
                            // it, so one browser's URLs are never judged as another's.
                            if (!packageName.equals(lastBrowserPackage)) {
                                Utils.logDebug(TAG, "Browser has changed, clearing listLastDetectedURLs");
                                lastDetectedUrls.clear();
                            }
                            lastBrowserPackage = packageName;
                            // Nothing to look for: no texts to find and not detecting all URLs.
                            if (blockedUrlKeywords.isEmpty() && !hasAllowListLockout) {
                                continue;
                            }
                            List<String> prohibitedViewIds = new ArrayList<>();
                            List<String> viewIdsToIgnore = new ArrayList<>();
                            NodeIdentifier urlNodeIdentifier = null;
                            NodeIdentifier homeNodeIdentifier = null;
                            NodeIdentifier secondaryNodeIdentifier = null;
                            NodeIdentifier editUrlNodeIdentifier = null;
                            boolean urlViewIdRequired = false;
                            boolean focusedUrlNodeAllowed = false;
                            boolean urlsWithoutScheme = false;
                            String viewIdUrl = "";
                            // Per-browser settings: the view id holding the URL, the views that
                            // mean the page should not be scanned, prohibited views, and the nodes
                            // used to leave a blocked page. Packages not listed keep the defaults:
                            // no identifiers, nothing ignored or prohibited, and the URL view not
                            // required.
                            switch (packageName) {
                                case "com.kiwibrowser.browser":
                                    homeNodeIdentifier = new NodeIdentifier("com.kiwibrowser.browser:id/home_button", 1);
                                    viewIdsToIgnore.add("import-button");
                                    viewIdsToIgnore.add("com.kiwibrowser.browser:id/new_tab_button");
                                    viewIdsToIgnore.add("com.kiwibrowser.browser:id/clear_browsing_data_button");
                                    viewIdUrl = "com.kiwibrowser.browser:id/url_bar";
                                    break;
                                case "com.ecosia.android":
                                    homeNodeIdentifier = new NodeIdentifier("com.ecosia.android:id/home_button", 1);
                                    viewIdsToIgnore.add("com.ecosia.android:id/new_tab_button");
                                    viewIdsToIgnore.add("com.ecosia.android:id/clear_browsing_data_button");
                                    viewIdUrl = "com.ecosia.android:id/url_bar";
                                    break;
                                case "org.torproject.torbrowser_alpha":
                                    homeNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser_alpha:id/tabs", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser_alpha:id/add_tab", 1);
                                    viewIdsToIgnore.add("org.torproject.torbrowser_alpha:id/url_edit_text");
                                    viewIdsToIgnore.add(secondaryNodeIdentifier.getIdentifier());
                                    viewIdUrl = "org.torproject.torbrowser_alpha:id/url_bar_title";
                                    break;
                                case "org.adblockplus.browser":
                                    homeNodeIdentifier = new NodeIdentifier("org.adblockplus.browser:id/home_button", 1);
                                    viewIdsToIgnore.add("org.adblockplus.browser:id/clear_browsing_data_button");
                                    viewIdsToIgnore.add("org.adblockplus.browser:id/tile_view_icon");
                                    viewIdUrl = "org.adblockplus.browser:id/url_bar";
                                    break;
                                case "com.chrome.beta":
                                    prohibitedViewIds.add("com.chrome.beta:id/open_in_new_tab");
                                    viewIdUrl = "com.chrome.beta:id/url_bar";
                                    urlNodeIdentifier = new NodeIdentifier("com.chrome.beta:id/url_bar", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("com.chrome.beta:id/url_bar", 1);
                                    homeNodeIdentifier = new NodeIdentifier("com.chrome.beta:id/home_button", 1);
                                    viewIdsToIgnore.add("com.chrome.beta:id/tab_title");
                                    viewIdsToIgnore.add("com.chrome.beta:id/end_button");
                                    viewIdsToIgnore.add("com.chrome.beta:id/menu_header_url");
                                    break;
                                case "mark.via.gp":
                                    homeNodeIdentifier = new NodeIdentifier("Home", 2);
                                    viewIdsToIgnore.add("mark.via.gp:id/fe");
                                    viewIdUrl = "";
                                    break;
                                case "com.brave.browser":
                                    prohibitedViewIds.add("com.brave.browser:id/open_in_new_tab");
                                    homeNodeIdentifier = new NodeIdentifier("com.brave.browser:id/bottom_home_button", 1);
                                    viewIdUrl = "com.brave.browser:id/url_bar";
                                    urlViewIdRequired = true;
                                    break;
                                case "com.opera.mini.native":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.mini.native:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.mini.native:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.mini.native:id/history_time");
                                    viewIdUrl = "com.opera.mini.native:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                case "org.mozilla.fennec_fdroid":
                                case "org.mozilla.fenix":
                                case "org.mozilla.firefox":
                                case "org.mozilla.firefox_beta":
                                    urlNodeIdentifier = new NodeIdentifier("ADDRESSBAR_URL_BOX", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("ADDRESSBAR_SEARCH_BOX", 1);
                                    viewIdUrl = "ADDRESSBAR_URL_BOX";
                                    urlViewIdRequired = true;
                                    break;
                                case "sdm.apps.nobrowser":
                                    urlNodeIdentifier = new NodeIdentifier("sdm.apps.nobrowser:id/textViewUrl", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("sdm.apps.nobrowser:id/textViewUrl", 1);
                                    viewIdsToIgnore.add("sdm.apps.nobrowser:id/textViewHint");
                                    viewIdUrl = "sdm.apps.nobrowser:id/textViewUrl";
                                    focusedUrlNodeAllowed = true;
                                    break;
                                case "com.sec.android.app.sbrowser.beta":
                                    homeNodeIdentifier = new NodeIdentifier("com.sec.android.app.sbrowser.beta:id/action_home", 1);
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/title");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/description");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/tab_manager_bottom_newtab_button");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser.beta:id/history_url");
                                    viewIdUrl = "com.sec.android.app.sbrowser.beta:id/location_bar_edit_text";
                                    break;
                                case "com.microsoft.emmx":
                                    homeNodeIdentifier = new NodeIdentifier("com.microsoft.emmx:id/overflow_button_bottom", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("home", 3);
                                    viewIdsToIgnore.add("com.microsoft.emmx:id/new_tab_page_root_layout");
                                    viewIdUrl = "com.microsoft.emmx:id/url_bar";
                                    urlViewIdRequired = true;
                                    break;
                                case "com.microsoft.office.outlook":
                                    homeNodeIdentifier = new NodeIdentifier("com.microsoft.office.outlook:id/as_as_back", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("com.microsoft.office.outlook:id/browser_top_exit", 1);
                                    viewIdUrl = "com.microsoft.office.outlook:id/as_as_text";
                                    urlViewIdRequired = true;
                                    break;
                                case "org.mozilla.focus":
                                    homeNodeIdentifier = new NodeIdentifier("org.mozilla.focus:id/erase", 1);
                                    viewIdsToIgnore.add("org.mozilla.focus:id/urlView");
                                    viewIdUrl = "org.mozilla.focus:id/display_url";
                                    break;
                                case "com.opera.mini.native.beta":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.mini.native.beta:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.mini.native.beta:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.mini.native.beta:id/history_time");
                                    viewIdUrl = "com.opera.mini.native.beta:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                case "com.opera.browser":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.browser:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.browser:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.browser:id/history_item_url");
                                    viewIdUrl = "com.opera.browser:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                case "com.android.chrome":
                                    prohibitedViewIds.add("com.android.chrome:id/open_in_new_tab");
                                    viewIdUrl = "com.android.chrome:id/url_bar";
                                    urlNodeIdentifier = new NodeIdentifier("com.android.chrome:id/url_bar", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("com.android.chrome:id/url_bar", 1);
                                    homeNodeIdentifier = new NodeIdentifier("com.android.chrome:id/home_button", 1);
                                    viewIdsToIgnore.add("com.android.chrome:id/tab_title");
                                    viewIdsToIgnore.add("com.android.chrome:id/end_button");
                                    viewIdsToIgnore.add("com.android.chrome:id/menu_header_url");
                                    break;
                                case "com.microsoft.emmx.canary":
                                    homeNodeIdentifier = new NodeIdentifier("com.microsoft.emmx.canary:id/overflow_button_bottom", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("home", 3);
                                    viewIdsToIgnore.add("com.microsoft.emmx.canary:id/new_tab_page_root_layout");
                                    viewIdUrl = "com.microsoft.emmx.canary:id/url_bar";
                                    urlViewIdRequired = true;
                                    break;
                                case "acr.browser.lightning":
                                    homeNodeIdentifier = new NodeIdentifier("acr.browser.lightning:id/home_button", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("acr.browser.lightning:id/action_home", 1);
                                    viewIdsToIgnore.add("acr.browser.lightning:id/tabs_list");
                                    viewIdUrl = "acr.browser.lightning:id/search";
                                    break;
                                case "org.torproject.torbrowser":
                                    homeNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser:id/tabs", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("org.torproject.torbrowser:id/add_tab", 1);
                                    viewIdsToIgnore.add("org.torproject.torbrowser:id/url_edit_text");
                                    viewIdsToIgnore.add(secondaryNodeIdentifier.getIdentifier());
                                    viewIdUrl = "org.torproject.torbrowser:id/url_bar_title";
                                    break;
                                case "org.lineageos.jelly":
                                    viewIdUrl = "org.lineageos.jelly:id/url_bar";
                                    break;
                                case "com.sec.android.app.sbrowser":
                                    homeNodeIdentifier = new NodeIdentifier("com.sec.android.app.sbrowser:id/action_home", 1);
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/title");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/description");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/tab_manager_bottom_newtab_button");
                                    viewIdsToIgnore.add("com.sec.android.app.sbrowser:id/history_url");
                                    viewIdUrl = "com.sec.android.app.sbrowser:id/location_bar_edit_text";
                                    break;
                                case "com.opera.touch":
                                    viewIdsToIgnore.add("com.opera.touch:id/suggestionSelect");
                                    viewIdUrl = "com.opera.touch:id/addressbarEdit";
                                    urlsWithoutScheme = true;
                                    urlViewIdRequired = true;
                                    break;
                                case "com.hsv.freeadblockerbrowser":
                                    homeNodeIdentifier = new NodeIdentifier("com.hsv.freeadblockerbrowser:id/home_button", 1);
                                    viewIdsToIgnore.add("com.hsv.freeadblockerbrowser:id/clear_browsing_data_button");
                                    viewIdUrl = "com.hsv.freeadblockerbrowser:id/url_bar";
                                    break;
                                case "acr.browser.barebones":
                                    homeNodeIdentifier = new NodeIdentifier("acr.browser.barebones:id/home_button", 1);
                                    secondaryNodeIdentifier = new NodeIdentifier("acr.browser.barebones:id/action_home", 1);
                                    viewIdsToIgnore.add("acr.browser.barebones:id/tabs_list");
                                    viewIdUrl = "acr.browser.barebones:id/search";
                                    break;
                                case "com.kakao.talk":
                                    homeNodeIdentifier = new NodeIdentifier("com.kakao.talk:id/webview_navi_close_button", 1);
                                    viewIdsToIgnore.add("com.kakao.talk:id/select_url_btn");
                                    viewIdsToIgnore.add("com.kakao.talk:id/tab_top_line");
                                    viewIdUrl = "com.kakao.talk:id/webview_navi_address_bar";
                                    break;
                                case "com.vivaldi.browser":
                                    prohibitedViewIds.add("com.vivaldi.browser:id/open_in_new_tab");
                                    homeNodeIdentifier = new NodeIdentifier("com.vivaldi.browser:id/vivaldi_home_button", 1);
                                    viewIdsToIgnore.add("com.vivaldi.browser:id/close_toggle_tab_button");
                                    viewIdsToIgnore.add("com.vivaldi.browser:id/history_tab_button");
                                    viewIdsToIgnore.add("com.vivaldi.browser:id/location_permission");
                                    viewIdUrl = "com.vivaldi.browser:id/url_bar";
                                    break;
                                case "mobi.mgeek.TunnyBrowser":
                                    viewIdsToIgnore.add("mobi.mgeek.TunnyBrowser:id/browser_logo");
                                    viewIdUrl = "mobi.mgeek.TunnyBrowser:id/search_input";
                                    break;
                                case "com.duckduckgo.mobile.android":
                                    viewIdUrl = "com.duckduckgo.mobile.android:id/omnibarTextInput";
                                    urlNodeIdentifier = new NodeIdentifier("com.duckduckgo.mobile.android:id/omnibarTextInput", 1);
                                    editUrlNodeIdentifier = urlNodeIdentifier;
                                    urlViewIdRequired = true;
                                    break;
                                case "com.nationaledtech.spinbrowser":
                                    viewIdUrl = "com.nationaledtech.spinbrowser:id/mozac_browser_toolbar_url_view";
                                    urlNodeIdentifier = new NodeIdentifier("com.nationaledtech.spinbrowser:id/mozac_browser_toolbar_url_view", 1);
                                    editUrlNodeIdentifier = new NodeIdentifier("com.nationaledtech.spinbrowser:id/mozac_browser_toolbar_edit_url_view", 1);
                                    urlViewIdRequired = true;
                                    break;
                                case "com.opera.browser.beta":
                                    homeNodeIdentifier = new NodeIdentifier("com.opera.browser.beta:id/bottom_navigation_bar_home_button", 1);
                                    viewIdsToIgnore.add("com.opera.browser.beta:id/tab_menu_add_tab");
                                    viewIdsToIgnore.add("com.opera.browser.beta:id/history_item_url");
                                    viewIdUrl = "com.opera.browser.beta:id/url_field";
                                    urlsWithoutScheme = true;
                                    break;
                                default:
                                    break;
                            }
                            // When any ignore view is on screen, the page is neither scanned nor
                            // checked, and lastDetectedUrls stays as it was.
                            if (!hasMatchingNodesFiltered(rootNode, viewIdsToIgnore, true, false, false, 40)) {
                                Utils.logDebug(TAG, "Looking for URL in " + packageName + "!");
                                List<AccessibilityNodeInfo> urlNodes = new ArrayList<>();
                                AccessibilityNodeInfo urlNode = findNodeByViewId(viewIdUrl, rootNode);
                                if (urlNode != null) {
                                    urlNodes.add(urlNode);
                                }
                                // Fallback order: the browser's URL view first, then nodes that
                                // look like URLs. If there are none and no URLs are remembered,
                                // the whole page is searched for all URLs or only for the blocked
                                // texts. Browsers that require the URL view skip the fallbacks and
                                // use the remembered URLs.
                                if (urlNodes.isEmpty()) {
                                    Utils.logDebug(TAG, "Couldn't find node with provided viewID to get URL, or none provided!");
                                    if (urlViewIdRequired) {
                                        Utils.logDebug(TAG, "viewIDURL was not found but is required! Not looking further and relying on listLastDetectedURLs");
                                    } else {
                                        Utils.logDebug(TAG, "Trying to find other nodes likely to contain real URL!");
                                        urlNodes.addAll(findUrlNodes(rootNode, urlsWithoutScheme));
                                        if (urlNodes.isEmpty()) {
                                            Utils.logDebug(TAG, "Couldn't find any viewIDs likely to contain URL");
                                            if (lastDetectedUrls.isEmpty()) {
                                                Utils.logDebug(TAG, "listLastDetectedURLs is empty!");
                                                if (hasAllowListLockout) {
                                                    Utils.logDebug(TAG, "Searching entire page for all URLs");
                                                    urlNodes.addAll(findAllNodes(rootNode, urlsWithoutScheme));
                                                } else {
                                                    Utils.logDebug(TAG, "Searching entire page for blocked URLs");
                                                    if (!blockedUrlKeywords.isEmpty()) {
                                                        urlNodes.addAll(findNodesByTexts(rootNode, blockedUrlKeywords, true, false, urlsWithoutScheme));
                                                    }
                                                }
                                            } else {
                                                Utils.logDebug(TAG, "Relying on listLastDetectedURLs");
                                            }
                                        } else {
                                            Utils.logDebug(TAG, "Found nodes possibly containing real URL");
                                        }
                                    }
                                } else {
                                    Utils.logDebug(TAG, "Found nodes with provided viewIDURLs so using those to check for URLs");
                                }
                                boolean foundNewUrls = false;
                                for (AccessibilityNodeInfo node : urlNodes) {
                                    // Focused URL nodes are ignored unless the browser sets
                                    // focusedUrlNodeAllowed.
                                    if (!focusedUrlNodeAllowed && node.isFocused()) {
                                        Utils.logDebug(TAG, "URL node is focused, not considering it for URL detection");
                                        continue;
                                    }
                                    CharSequence text = node.getText();
                                    String nodeText;
                                    if (text == null) {
                                        nodeText = null;
                                    } else {
                                        nodeText = text.toString();
                                    }
                                    if (nodeText == null) {
                                        CharSequence contentDescription = node.getContentDescription();
                                        if (contentDescription != null) {
                                            Utils.logDebug(TAG, "Found text at contentDescription after text was null");
                                            nodeText = contentDescription.toString();
                                        }
                                    }
                                    // The first non-empty text replaces the remembered list. If no
                                    // node yields text, the old list is kept and still checked
                                    // below.
                                    if (nodeText != null && !nodeText.isEmpty()) {
                                        if (!foundNewUrls) {
                                            lastDetectedUrls.clear();
                                            foundNewUrls = true;
                                        }
                                        // Texts are trimmed and stored once each.
                                        String url = nodeText.trim();
                                        if (!lastDetectedUrls.contains(url)) {
                                            lastDetectedUrls.add(url);
                                            Utils.logDebug(TAG, "Found text considering as URL [" + url + "] at ["
                                                    + node.getViewIdResourceName() + "]");
                                        }
                                    }
                                }
                                Utils.logDebug(TAG, "Finished scanning for URLs in "
                                        + (SystemClock.elapsedRealtime() - startTime) + "ms");
                                if (foundNewUrls) {
                                    Utils.logDebug(TAG, "Using new list of detected URLs: " + lastDetectedUrls);
                                } else if (!lastDetectedUrls.isEmpty()) {
                                    Utils.logDebug(TAG, "Using old list of detected URLs: " + lastDetectedUrls);
                                } else {
                                    Utils.logDebug(TAG, "Haven't detected any URLs!");
                                }
                                // Site checks only happen when the browser isn't blocked as a
                                // whole and there is a blocked list or an active allow list.
                                if (!blockEntireBrowser && (!activeWebsitesToBlock.isEmpty() || allowListInitialized)) {
                                    // A prohibited view on screen skips URL matching and leads
                                    // straight to navigating away below.
                                    if (!hasMatchingNodesFiltered(rootNode, prohibitedViewIds, true, false, false, 40)) {
                                        // blockedUrl is a field kept between runs, so it is reset
                                        // here. Otherwise a URL found on an earlier run would
                                        // count as blocked on this one.
                                        blockedUrl = null;
                                        detectedUrlsLoop:
                                        for (String detectedUrl : lastDetectedUrls) {
                                            for (String blockedWebsite : activeWebsitesToBlock) {
                                                // An entry is a URL matched with urlMatches, a comma
                                                // list whose keywords must all occur, or a single
                                                // keyword that must occur in the lower-cased URL.
                                                if (Utils.isUrl(blockedWebsite, urlsWithoutScheme)) {
                                                    if (doHostsMatch(detectedUrl, blockedWebsite)) {
                                                        blockedUrl = detectedUrl;
                                                        Utils.logDebug(TAG, "Found blocked URL [" + blockedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]");
                                                        break detectedUrlsLoop;
                                                    }
                                                } else if (blockedWebsite.contains(",")) {
                                                    if (Utils.containsAllKeywords(detectedUrl, blockedWebsite)) {
                                                        blockedUrl = detectedUrl;
                                                        Utils.logDebug(TAG, "Found all blocked keywords [" + blockedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]");
                                                        break detectedUrlsLoop;
                                                    }
                                                } else if (detectedUrl.toLowerCase().contains(blockedWebsite)) {
                                                    blockedUrl = detectedUrl;
                                                    Utils.logDebug(TAG, "Found blocked keyword [" + blockedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                    break detectedUrlsLoop;
                                                }
                                            }
                                            // With an allow list, a URL is blocked unless it matches an allowed entry
                                            if (allowListInitialized && allowedUrlList.isEmpty()) {
                                                blockedUrl = detectedUrl;
                                            }
                                            for (String allowedWebsite : allowedUrlList) {
                                                if (Utils.isUrl(allowedWebsite, urlsWithoutScheme)) {
                                                    if (!doHostsMatch(detectedUrl, allowedWebsite)) {
                                                        Utils.logDebug(TAG, "Did not find allowed URL [" + allowedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]!");
                                                        blockedUrl = detectedUrl;
                                                        continue;
                                                    }
                                                    blockedUrl = null;
                                                    Utils.logDebug(TAG, "Found allowed URL [" + allowedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                } else if (allowedWebsite.contains(",")) {
                                                    if (!Utils.containsAllKeywords(detectedUrl, allowedWebsite)) {
                                                        blockedUrl = detectedUrl;
                                                        continue;
                                                    }
                                                    blockedUrl = null;
                                                    Utils.logDebug(TAG, "Found all allowed keywords [" + allowedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                } else {
                                                    if (!detectedUrl.toLowerCase().contains(allowedWebsite)) {
                                                        Utils.logDebug(TAG, "Did not find allowed keyword [" + allowedWebsite
                                                                + "] in detected URL: [" + detectedUrl + "]!");
                                                        blockedUrl = detectedUrl;
                                                        continue;
                                                    }
                                                    blockedUrl = null;
                                                    Utils.logDebug(TAG, "Found allowed keyword [" + allowedWebsite
                                                            + "] in detected URL: [" + detectedUrl + "]");
                                                }
                                                break;
                                            }
                                            // The first detected URL still marked after the
                                            // allowed check ends the scan. Later URLs in
                                            // lastDetectedUrls are not looked at.
                                            if (blockedUrl != null) {
                                                break;
                                            }
                                        }
                                        String detectedBlockedUrl = blockedUrl;
                                        if (detectedBlockedUrl != null) {
                                            // A URL containing this marker is never acted on. The
                                            // browser is not added to browsersNavigatingAway.
                                            if (detectedBlockedUrl.contains("blocked-page.example/lmo-blocked-website")) {
                                                Utils.logDebug(TAG, "Blocked URL is our safe URL, not blocking!");
                                                continue;
                                            }
                                            // The browser is added before the runnable is posted,
                                            // so runs within the delay skip it instead of posting
                                            // a second navigation.
                                            monitoredPackages.add(packageName);
                                            int delay = showOverlayAndBlockTouch(false);
                                            // Final copies let the runnable capture identifiers
                                            // that are reassigned in the switch above.
                                            final NodeIdentifier finalUrlNodeIdentifier = urlNodeIdentifier;
                                            final NodeIdentifier finalHomeNodeIdentifier = homeNodeIdentifier;
                                            final NodeIdentifier finalSecondaryNodeIdentifier = secondaryNodeIdentifier;
                                            final NodeIdentifier finalEditUrlNodeIdentifier = editUrlNodeIdentifier;
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On Android R and later, when a URL node identifier
                                                    // is known, the URL is replaced in the bar.
                                                    // Otherwise the browser is sent home with the home
                                                    // and secondary identifiers, which may be null.
                                                    if (finalUrlNodeIdentifier != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        DetectionAccessibilityService.this.navigateAwayFromBlockedUrlByEnteringSafeUrl(rootNode,
                                                                finalUrlNodeIdentifier, finalEditUrlNodeIdentifier, false, 0);
                                                    } else {
                                                        DetectionAccessibilityService.this.navigateAwayFromBlockedUrlByClicking(packageName,
                                                                rootNode, finalHomeNodeIdentifier, finalSecondaryNodeIdentifier, false);
                                                    }
                                                }
                                            }, delay);
                                        }
                                        // Whether or not a URL was blocked, this root is done and
                                        // the next root node is checked.
                                        continue;
                                    }
                                    Utils.logDebug(TAG, "Found prohibited view IDs!");
                                    monitoredPackages.add(packageName);
                                    int delay = showOverlayAndBlockTouch(false);
                                    handler.postDelayed(new OverlayRefreshTask(this, packageName), delay);
                                    continue;
                                }
                                Utils.logDebug(TAG, "No need to check if found URL is blocked due to no active website blocking");
                                continue;
                            }
                            Utils.logDebug(TAG, "Not looking for URL or checking if it's blocked b/c found viewIDURLs to ignore");
                        }
                        continue;
                    }
                    // Seeing the recents screen always ends the tamper pause, even if no action
                    // follows.
                    if (allowingPermissionGrant) {
                        Utils.logDebug(TAG, "Un-pausing tamper protection after detecting recent apps screen");
                        allowingPermissionGrant = false;
                    }
                    // Continues unless a recents option applies and the recents screen shows a
                    // node matching "Lock Me Out". An ordinary recents screen with no such node
                    // needs no action.
                    if (!blockRecentAppsScreen && (!appBlockingEnabled || !blockRecentAppsDuringAppLockout)
                            && (!hideFromRecents || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                            || !hasMatchingNodeInfo(rootNode, Collections.singletonList("Lock Me Out"), false, false, true,
                            false, false, false, true, true, true, 9)) {
                        continue;
                    }
                    // Only the blocking options notify the monitor. Hiding from recents on Android
                    // S and later also sends a local broadcast, independently.
                    if (blockRecentAppsScreen || appBlockingEnabled && blockRecentAppsDuringAppLockout) {
                        sendMessageToMonitor(14, null);
                    }
                    if (hideFromRecents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Utils.sendBroadcastWithExtras(this, "com.ralnora.lockmeout.RECENT_APPS_SCREEN_DETECTED", null);
                    }
                }
            }
        }
    }

    private void openPasswordActivity() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "openActivityForPassword()");
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        Utils.startActivitySafely(this,
                new Intent(getApplicationContext(), OptionsActivity.class)
                        .setAction("com.ralnora.lockmeout.requestUninstallPassword")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private boolean tapHuaweiAppLaunch(List<CharSequence> listCharSequence) {
        if (!huaweiMenuWorkaroundEnabled)
            return false;

        List<String> listNodeText = new ArrayList<>();

        // Any locale string containing "en" counts. Returns true when the menu text is found;
        // nothing is tapped here.
        if (locale.contains("en")) {
            listNodeText.add("App launch");
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Huawei's \"App launch\" menu!");
                return true;
            }
        }
        return false;
    }

    final boolean wasNavigateAwayFromProtectedSettingInterrupted(boolean autoRunDetection, boolean disableIgnoreScreenLocked, boolean disableIgnoreNotificationShade, boolean disableIgnorePowerMenu, boolean disableIgnorePopup, boolean disableIgnoreAccessibilityMenu, boolean disableIgnoreSelectToSpeak) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "wasNavigateAwayFromProtectedSettingInterrupted()");
        // Checks are ordered: the first matching reason wins and is the one logged. Only the
        // shade, power menu, popup, accessibility menu, select-to-speak and new task reasons set
        // navigateAwayInterrupted.
        boolean checkInterrupted = true;
        // Refreshes the detection flags before they are read below.
        if (autoRunDetection)
            runDetection(false, true, 8);

        if (gestureStarted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected touch start");
        } else if (gestureCompleted) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - did not detect a touch end for our gesture");
        } else if (launcherInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected touch end without a touch start");
        } else if (configChanged) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - config change");
        } else if (!disableIgnoreNotificationShade && notificationShadeDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - notification shade");
            navigateAwayInterrupted = true;
        } else if (!disableIgnorePowerMenu && powerMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - power menu");
            navigateAwayInterrupted = true;
        } else if (!disableIgnorePopup && quickSettingsInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected android or system popup");
            navigateAwayInterrupted = true;
        } else if (!disableIgnoreAccessibilityMenu && accessibilityMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - accessibility menu");
            navigateAwayInterrupted = true;
        } else if (!disableIgnoreSelectToSpeak && blockNotifications) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - select to speak active");
            navigateAwayInterrupted = true;
        } else if (newTaskDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - detected new taskId");
            navigateAwayInterrupted = true;
        } else if (quickSettingsTileTapped) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - screen was off");
        } else if (!disableIgnoreScreenLocked && isScreenLockedNow() && !hasStartingTaskId()) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - screen is locked");
        } else if (!powerManager.isScreenOn()) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "NAFPS interrupted - screen is off");
        } else {
            checkInterrupted = false;
        }

        // Any interruption resets interruptCheckTime to 0.
        if (checkInterrupted)
            interruptCheckTime = 0;

        return checkInterrupted;
    }

    final int dismissNotificationShade(boolean isFirefox) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "dismissNotificationShade()");
        // GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE exists only from API 31.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
            performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
        } else {
            Utils.dismissNotificationShadeOld(this);
        }

        if (isFirefox) {
            updateOverlayFlags(false, true);
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable unpauseRunnable = new Runnable() {
                @Override
                public void run() {
                    tapPointOnScreen(0, 0, true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateOverlayFlags(true, true);
                        }
                    }, 100);
                }
            };
            // The tap at (0, 0) runs after 300 ms and the flags are restored 100 ms after that;
            // the caller gets 300 + 1000 = 1300 ms to wait, and 1000 ms without this branch.
            final int delay = 300;
            handler.postDelayed(unpauseRunnable, Math.max(100, delay));
            return delay + 1000;
        }
        return 1000;
    }

    /**
     * Refresh list of which lockouts are active
     */
    private void refreshListCurrentLockouts() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "refreshListCurrentLockouts()");
        // Holds appBlockingEnabled from before this refresh, so detection below is started only
        // when app blocking goes from off to on, not on every refresh while it stays on.
        boolean lockScreenPausedEnabledTemp = appBlockingEnabled;
        // This list is computed without the location exclusions that are applied to activeLockouts
        // below.
        runningServiceApps = Utils.getActiveLockoutsAll(this.lockoutPeriods, allowUsageCheck);

        // Get list of lockout uuids that shouldn't be active at this location
        Type listType = new TypeToken<List<String>>(){}.getType();
        List listLockoutUUIDsAtAllowedLocation = new Gson().fromJson(preferences.getString("listLockoutUUIDsAtAllowedLocation", ""), listType);
        // When parsing yields null, no lockout is excluded by location.
        if (listLockoutUUIDsAtAllowedLocation == null) { listLockoutUUIDsAtAllowedLocation = new ArrayList<>(); }

        this.activeLockouts = Utils.getActiveLockouts(this.lockoutPeriods, allowUsageCheck, listLockoutUUIDsAtAllowedLocation);
        appBlockingEnabled = Utils.isAnyLockoutBlockingApps(this.activeLockouts);
        allCurrentLockoutsActive = Utils.hasLockScreenOnlyLockout(this.activeLockouts);
        anyCurrentLockoutsRestricted = Utils.isAnyLockoutBlockingDns(this.activeLockouts);

        // Start detecting apps when an active lockout now blocks apps
        if (!appDetectionActive && appBlockingEnabled && !lockScreenPausedEnabledTemp) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Calling detectWindows() b/c we weren't detecting apps previously but need to now");
            forceDetectWindows = true;
            runDetection(false, false, 7);
        }
    }

    private boolean tapHuaweiPrivateSpace(List<CharSequence> listCharSequence) {
        if (!huaweiMenuWorkaroundEnabled)
            return false;

        List<String> listNodeText = new ArrayList<>();

        // Any locale string containing "en" counts; other locales always return false.
        if (locale.contains("en")) {
            listNodeText.add("PrivateSpace");
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Huawei's PrivateSpace!");
                return true;
            }
        }
        return false;
    }

    // Check all the things that could interrupt removing an app from recent apps

    final boolean wasRemoveAppFromRecentAppsInterrupted(boolean autoRunDetection, boolean checkIfCurrentlyOnRecentApps, boolean ignoreConfigChangeTemp, boolean disableIgnoreNotificationShade, boolean disableIgnorePowerMenu, boolean disableIgnorePopup, boolean disableIgnoreAccessibilityMenu, boolean disableIgnoreSelectToSpeak) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "wasRemoveAppFromRecentAppsInterrupted(ignoreConfigChange[" + ignoreConfigChangeTemp + "], checkIfOnRecentApps[" + checkIfCurrentlyOnRecentApps + "])");
        // Same order as the navigate-away check, except that a config change comes after the
        // popups and can be skipped with ignoreConfigChangeTemp. Here the dialog-type reasons set
        // allowedUrlsChecked.
        boolean checkInterrupted = true;
        if (autoRunDetection)
            runDetection(false, true, 9);

        if (gestureStarted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected touch start");
        } else if (gestureCompleted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - did not detect a touch end for our gesture");
        } else if (launcherInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected touch end without a touch start");
        } else if (!disableIgnoreNotificationShade && notificationShadeDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - notification shade");
            allowedUrlsChecked = true;
        } else if (!disableIgnorePowerMenu && powerMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - power menu");
            allowedUrlsChecked = true;
        } else if (!disableIgnorePopup && quickSettingsInterrupted) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected android or system popup");
            allowedUrlsChecked = true;
        } else if (!disableIgnoreAccessibilityMenu && accessibilityMenuDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - accessibility menu");
            allowedUrlsChecked = true;
        } else if (!disableIgnoreSelectToSpeak && blockNotifications) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - select to speak active");
            allowedUrlsChecked = true;
        } else if (!ignoreConfigChangeTemp && configChanged) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - config change");
        } else if (newTaskDetected) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - detected new taskId");
            allowedUrlsChecked = true;
        } else if (quickSettingsTileTapped) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - screen was off");
        } else if (!powerManager.isScreenOn() || keyguardManager.isKeyguardLocked() && !hasStartingTaskId()) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - screen is off or locked");
        } else if (checkIfCurrentlyOnRecentApps && cameraTileAvailable) {
            List<AccessibilityNodeInfo> targetViewNodeInfos = findTargetViewNodes();
            boolean windowFound = false;
            for (AccessibilityNodeInfo nodeInfo : targetViewNodeInfos) {
                if (isOnRecentApps(nodeInfo)) {
                    windowFound = true;
                    break;
                }
            }

            if (!windowFound) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "RAFR interrupted - not on recent apps");
                allowedUrlsChecked = true;
            } else {
                checkInterrupted = false;
            }
        } else {
            checkInterrupted = false;
        }

        if (checkInterrupted)
            interruptCheckTime = 0;

        return checkInterrupted;
    }

    final boolean dismissPiP(String packageName, boolean notifyMonitor) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "dismissPiP()");
        boolean dismissed = true;
        // Iterate over all the relevant windows
        for (AccessibilityWindowInfo window : getRelevantWindows(true, false)) {
            AccessibilityNodeInfo nodeInfo = getWindowRoot(window);
            if (nodeInfo == null) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Window's nodeInfo is null!");
                continue;
            }
            // isInPictureInPictureMode() exists only from API 26, so on older devices no window
            // matches and the method ends with onPipDismissed(false).
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O && window.isInPictureInPictureMode()) {
                CharSequence packageNameTemp = nodeInfo.getPackageName();
                if (packageNameTemp == null) {
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "packageNameTemp is null!");
                    continue;
                }

                // A null packageName matches any picture-in-picture window.
                boolean correctPackage = packageName == null || packageNameTemp.equals(packageName);
                if (!correctPackage)
                    continue;

                // Prefer ACTION_DISMISS when the window supports it
                if (nodeInfo.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS)) {
                    dismissed = nodeInfo.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId());
                    if (dismissed) {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Dismissing PIP for " + packageNameTemp + " was successful by using ACTION_DISMISS");
                    } else {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Dismissing PIP for " + packageNameTemp + " was not successful by using ACTION_DISMISS");
                    }

                    onPipDismissed(dismissed, notifyMonitor);
                    return dismissed;
                }

                // Otherwise dismiss the PiP window from a runnable, pausing the overlay first if needed
                final Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new PipTapTask(this, window, handler, packageNameTemp, notifyMonitor);

                overlayDismissPending = true;

                // When the lock screen is paused, the overlay flags are changed first and the
                // runnable gets 100 ms before it runs; otherwise it runs right away on this
                // thread.
                if (lockScreenPaused) {
                    updateOverlayFlags(false, false);
                    handler.postDelayed(r, 100);
                } else {
                    r.run();
                }

                // Returns true here without waiting for the runnable, since dismissed is still at
                // its initial value on this path.
                return dismissed;
            }
        }
        // Reached when there is no picture-in-picture window, or none for packageName; windows
        // with a null root or package name are skipped.
        onPipDismissed(false, notifyMonitor);
        return false;
    }

    /**
     * Refresh list of lockouts, then refresh list of active lockouts
     */
    private void refreshListLockouts() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "refreshListLockouts()");
        // Get list of lockout periods
        Type listType = new TypeToken<List<Lockout>>(){}.getType();
        this.lockoutPeriods = new Gson().fromJson(preferences.getString("lockoutPeriods", ""), listType);

        // An unparsable or absent value leaves an empty list, so no lockout applies.
        if (this.lockoutPeriods == null) { this.lockoutPeriods = new ArrayList<>(); }

        // Must come after lockoutPeriods is loaded, since the active lockouts are computed from
        // it.
        refreshListCurrentLockouts();
    }

    private boolean tapHuaweiUltraBatterySaver(List<CharSequence> listCharSequence) {
        if (!huaweiMenuWorkaroundEnabled)
            return false;

        List<String> listNodeText = new ArrayList<>();

        // Any locale string containing "en" counts; other locales always return false.
        if (locale.contains("en")) {
            listNodeText.add("Ultra battery saver");
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Huawei's \"Ultra battery saver\" menu!");
                return true;
            }
        }
        return false;
    }

    /**
     * Do some matching on text nodes
     * @param listCharSequence The list of charSequences to search, from the accessibility service
     * @param listNodeText The list of nodeTexts to find
     * @param listNodeTextExclude If any of these excluded nodeTexts are found, return false
     * @param removeNodeTextFromListWhenMatch Whether to remove an item from the remaining nodeTexts when it is found instead of returning right away
     * @param lookForMatchWholeWord Whether a charSequence has to equal the whole nodeText
     * @param lookForMatchStartsWith Whether to see if any of the charSequences start with the listNodeText
     * @param onlyUpdateListNodeTextOnFirstCharSequence Whether to restore the full listNodeText before checking each charSequence
     * @param matchAllTexts Whether to decide after the first charSequence; with excluded nodeTexts, whether to stop matching after the first charSequence
     * @param blockForeignWindows Whether to skip charSequences that contain a space
     * @return true if specified nodeText are found before any excluded nodeText
     */
    private boolean matchNodeTexts(List<CharSequence> listCharSequence, List<String> listNodeText, List<String> listNodeTextExclude, boolean removeNodeTextFromListWhenMatch, boolean lookForMatchWholeWord, boolean lookForMatchStartsWith, boolean onlyUpdateListNodeTextOnFirstCharSequence, boolean matchAllTexts, boolean blockForeignWindows) {
        // A null or empty list of texts never matches.
        if (listNodeText == null || listNodeText.isEmpty()) {
            return false;
        }

        List<String> listNodeTextRemaining = new ArrayList<>(listNodeText);
        boolean doMatch = true;

        for (CharSequence charSequence : listCharSequence) {
            if (charSequence == null) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "charSequence in listCharSequence is null!");
                continue;
            }
            String nodeText = charSequence.toString().toLowerCase();

            if (listNodeTextExclude != null && !listNodeTextExclude.isEmpty()) {
                for (String nodeTextExclude : listNodeTextExclude) {
                    // Excluded texts are checked before any matching, so an excluded text in a
                    // charSequence returns false even if that same charSequence would match.
                    if (nodeText.contains(nodeTextExclude.toLowerCase())) {
                        return false;
                    }
                }
            }

            // Check to see if the nodeText we want is in the current charSequence's nodeText
            if (doMatch && !listNodeTextRemaining.isEmpty()) {
                // Restoring the full list before each charSequence means that, with removal on,
                // one charSequence has to hold every text; matches spread over several
                // charSequences don't add up.
                if (onlyUpdateListNodeTextOnFirstCharSequence) {
                    listNodeTextRemaining.clear();
                    listNodeTextRemaining.addAll(listNodeText);
                }

                // Iterate over a copy because matches are removed from listNodeTextRemaining
                // inside the loop.
                List<String> listNodeTextRemainingCopy = new ArrayList<>(listNodeTextRemaining);

                for (String nodeTextRemaining : listNodeTextRemainingCopy) {
                    // A charSequence containing a space is skipped for every remaining text, so it
                    // can never match when blockForeignWindows is set.
                    if (blockForeignWindows && nodeText.contains(" "))
                        continue;

                    boolean match = false;
                    if (lookForMatchWholeWord && nodeText.equalsIgnoreCase(nodeTextRemaining))
                        match = true;
                    else if (!lookForMatchWholeWord && lookForMatchStartsWith && nodeText.startsWith(nodeTextRemaining.toLowerCase()))
                        match = true;
                    else if (!lookForMatchWholeWord && !lookForMatchStartsWith && nodeText.contains(nodeTextRemaining.toLowerCase()))
                        match = true;

                    if (match) {
                        if (removeNodeTextFromListWhenMatch) {
                            listNodeTextRemaining.remove(nodeTextRemaining);
                        } else {
                            // With excluded texts, a match only empties the remaining list and
                            // stops further matching; true is returned at the end, after every
                            // later charSequence has also been scanned for excluded text, so an
                            // excluded text after the match still yields false.
                            if (listNodeTextExclude != null && !listNodeTextExclude.isEmpty()) {
                                // Clear this listNodeTextRemaining so we don't return true, skip remaining nodeText
                                listNodeTextRemaining.clear();
                                break;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }

            if (listNodeTextExclude != null && !listNodeTextExclude.isEmpty()) {
                // With excluded texts and matchAllTexts, only the first non-null charSequence is
                // matched, but all of them are still scanned for excluded texts.
                doMatch = !matchAllTexts;
                continue;
            }

            // Without excluded texts, matchAllTexts decides on the first non-null charSequence
            // alone. Example: texts ["a", "b"] with removal on succeed only if that first
            // charSequence contains both.
            if (matchAllTexts) {
                return listNodeTextRemaining.isEmpty();
            } else if (listNodeTextRemaining.isEmpty()) {
                return true;
            }
        }

        // Reached when listCharSequence is empty, all null, or never satisfied the texts. An empty
        // listCharSequence returns false because the remaining list still holds every text.
        return listNodeTextRemaining.isEmpty();
    }

    /**
     * Refresh list of usage rules
     */
    private void refreshListUsageRules() {
        Type listType = new TypeToken<List<UsageRule>>(){}.getType();
        this.usageRules = new Gson().fromJson(preferences.getString("listUsageRules", ""), listType);

        // When parsing yields null, the rules become an empty list.
        if (this.usageRules == null) { this.usageRules = new ArrayList<>(); }
    }

    /**
     * Long-tap LMO notification
     */
    private boolean tapLongLmoNotification(List<CharSequence> listCharSequence) {
        List<String> listNodeText = new ArrayList<>();
        listNodeText.add(getString(2131886542));
        listNodeText.add(getString(2131886544));
        listNodeText.add(getString(2131886543));
        listNodeText.add(getString(2131886545));

        // Starts-with matching without removal: any one of these strings at the start of a text is
        // enough.
        if (matchNodeTexts(listCharSequence, listNodeText, null, false, false, true, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Long-tapped LMO notification!");
            return true;
        }
        return false;
    }

    /**
     * Finds whether any node matches
     *
     * @param nodeInfo The nodeInfo to check
     * @return true if it has a match
     */
    private boolean hasMatchingNodeInfo(AccessibilityNodeInfo nodeInfo, List<String> listNodeText, boolean shouldEqualNodeText, boolean includeInvisibleNodes, boolean includeNonClickableNodes, boolean includeNonActionableNodes, boolean searchNodeInfoChildren, boolean findAllChildren, boolean findAllChildrenName, boolean findAllChildrenViewId, boolean findAllChildrenClassName, int maxDepth) {
        // True when at least one matching node is found.
        List searchText = findNodesMatching(nodeInfo, listNodeText, shouldEqualNodeText, includeInvisibleNodes, true, includeNonClickableNodes, false, includeNonActionableNodes, searchNodeInfoChildren, findAllChildren, findAllChildrenName, findAllChildrenViewId, findAllChildrenClassName, true, false, false, maxDepth);
        return !searchText.isEmpty();
    }

    /**
     * Remove the blocked app from recent apps
     */
    final void removeAppFromRecentApps(boolean ignoreIfAppNoLongerBlocked, boolean showSnackbarOnFailure) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "removeAppFromRecentApps()");

        // Below API 26 and in lock task mode the removal is reported as failed through
        // onRecentAppRemovalFinished(false).
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "SDK is too low for removeAppFromRecentApps()!");
            onRecentAppRemovalFinished(false);
            return;
        }

        if (Utils.isLockTaskModeActive(activityManager)) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "An app is pinned or locked, removeAppFromRecentApps() won't work");
            onRecentAppRemovalFinished(false);
            return;
        }

        // A second call while a removal is in progress returns without calling
        // onRecentAppRemovalFinished; passing ignoreIfAppNoLongerBlocked lets it go through
        // anyway.
        if (lockScreenPaused && !ignoreIfAppNoLongerBlocked) {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService", "Already removing app from recents!");
            return;
        }

        if (ignoreBlockedStatus || Utils.isPackageBlockedByAnyLockout(blockedPackageName, activeLockouts, null, null, false, false, false, false, false, false, false)) {
            // Set before the flags are reset and the overlay is shown, so calls made meanwhile see
            // a removal in progress.
            lockScreenPaused = true;
            resetRemoveAppInterruptionFlags(ignoreIfAppNoLongerBlocked);
            int millisecondsMax = showOverlayAndBlockTouch(false);

            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable relaunchPackageRunnable = new RelaunchPackageRunnable(this, handler, showSnackbarOnFailure);

            // The relaunch waits for the number of milliseconds returned by
            // showOverlayAndBlockTouch().
            handler.postDelayed(relaunchPackageRunnable, millisecondsMax);
        } else {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Package name is no longer blocked, not removing app from recents!");
            // An app that is no longer blocked counts as success, so the callback gets true.
            onRecentAppRemovalFinished(true);
        }
    }

    /**
     * Tap on the dialog requesting location access
     */
    private boolean tapLocationAccessPopup(List<CharSequence> listCharSequence) {
        List<String> listNodeText = new ArrayList<>();
        listNodeText.add("Lock Me Out");

        // Both the literal name and the localized label must each appear in some charSequence;
        // locales other than these three always return false.
        if (locale.contains("en")) {
            listNodeText.add("Manage access");
        } else if (locale.contains("ja")) {
            listNodeText.add("アクセスを管理");
        } else if (locale.contains("zh_TW")) {
            listNodeText.add("管理存取權");
        } else {
            return false;
        }

        if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on LMO's location access popup");
            return true;
        }
        return false;
    }

    /**
     * Finds the nodes matching by text
     *
     * @param nodeInfo The nodeInfo to check
     * @return true if any node matches
     */
    private boolean hasMatchingNodesFiltered(AccessibilityNodeInfo nodeInfo, List<String> listNodeText, boolean includeNonClickableNodes, boolean includeNonActionableNodes, boolean includeInvisibleWindow, int maxNodes) {
        // True when at least one node matches, limited to maxNodes results.
        return !findNodesByText(nodeInfo, listNodeText, false, true, includeNonClickableNodes, includeNonActionableNodes, includeInvisibleWindow, false, maxNodes).isEmpty();
    }

    /**
     * Remove the overlayView from windowManager, or set removeOverlayPending if currently adding
     * the view so that it gets removed after addView
     */
    private void removeOverlayViewFromWindowManager() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "removeOverlayViewFromWindowManager()");
        // While the view is being added it can't be removed yet; removeOverlayPending marks it for removal
        // once adding is done.
        if (overlayBeingAdded) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Currently adding view, will remove after done adding");
            removeOverlayPending = true;
        } else if (overlayAttached && !overlayBeingRemoved) {
            // Set before removeView so a second call can't remove the same view twice.
            overlayBeingRemoved = true;
            windowManager.removeView(overlayView);
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Removing overlayView from window manager!");
        }
    }

    private boolean tapLocationPermissionManager(List<CharSequence> listCharSequence) {
        // Applies only from API 34 and only while android14Unlocked is false.
        if (android14Unlocked || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { return false; }
        List<String> listNodeText = new ArrayList<>();

        if (locale.contains("en")) {
            listNodeText.add("location");
            listNodeText.add("permission manager");
            // Whole-word matching: one charSequence must equal "location" and another "permission
            // manager", ignoring case, in any order.
            if (matchNodeTexts(listCharSequence, listNodeText, null, true, true, false, false, false, false)) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"Location Permission manager\"");
                return true;
            }
        }
        return false;
    }

    /**
     * Hide overlayView
     */
    private void hideOverlay() {
        // The flags are updated and touch exploration is turned off before the view becomes
        // invisible.
        updateOverlayFlags(true, true);
        toggleTouchExploration(false);
        overlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reset ignoreCheckForNumberOfAppsChangedOnNextAppDetection variable
     */
    private void resetIgnoreAppCountChange(boolean shouldLog) {
        if (shouldLog) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Resetting ignoreCheckForNumberOfAppsChangedOnNextAppDetection");
        }
        ignoreAppCountChange = false;
    }

    /**
     * Tap on Lock Me Out
     */
    private boolean tapLockMeOut(List<CharSequence> listCharSequence) {
        List<String> listNodeText = new ArrayList<>();
        listNodeText.add("Lock Me Out");

        if (matchNodeTexts(listCharSequence, listNodeText, null, true, false, false, false, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped Lock Me Out!");
            return true;
        }

        return false;
    }

    /**
     * Finish navigating away from a blocked url for the browser with package name packageNameBrowser
     * <p>
     * packageNameBrowser should only be empty if there's an error due to unhandled scenario
     */
    final void finishNavigatingAwayFromUrl(final String packageNameBrowser, boolean delayedCollapseNotificationPanel, boolean tryTwice) {
        Utils.logDebug(TAG, "finishNavigatingAwayFromURL()");

        final Runnable finishNAFRRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.logDebug(TAG, "Done navigating away for [" + packageNameBrowser + "]");
                Bundle bundle = new Bundle();

                // Message 12 carries either the blocked URL or, when there is none, a preview-page
                // flag.
                if (blockedUrl != null && !blockedUrl.isEmpty()) {
                    bundle.putString("blockedWebsite", blockedUrl);
                } else {
                    bundle.putBoolean("blockedPreviewPage", true);
                }
                sendMessageToMonitor(12, bundle);

                // An empty name stops monitoring every browser.
                if (packageNameBrowser.isEmpty()) {
                    Utils.logWarning(TAG, "Empty packageNameBrowser, this shouldn't happen!");
                    monitoredPackages.clear();
                } else {
                    monitoredPackages.remove(packageNameBrowser);
                }

                // The blocked URL and pending runnable are dropped only once no monitored browser
                // remains.
                if (monitoredPackages.isEmpty()) {
                    blockedUrl = null;
                    pendingRunnable = null;
                }

                runDetection(true, false, 12);
            }
        };

        // Timing: the first refresh comes after 100 ms. With tryTwice a second refresh follows 500
        // ms later, so finishing starts after 1350 ms instead of 850 ms. Without the collapse it
        // starts after 750 ms.
        if (delayedCollapseNotificationPanel) {
            updateOverlayFlags(true, false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goBack();

                    if (tryTwice) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goBack();
                                handler.postDelayed(finishNAFRRunnable, 750);
                            }
                        }, 500);
                    } else {
                        handler.postDelayed(finishNAFRRunnable, 750);
                    }
                }
            }, 100);
        } else {
            handler.postDelayed(finishNAFRRunnable, 750);
        }
    }

    private void resetNavigateAwayInterruptionFlags(boolean retry, int pinnedTaskId) {
        Utils.logDebug(TAG, "resetNAFPSInterruptionFlags(retrying[" + retry + "])");
        // A retry keeps the check time, task ids and new package names of the first attempt. A
        // pinnedTaskId of -1 means no starting task to record.
        if (!retry) {
            interruptCheckTime = SystemClock.elapsedRealtime();
            startingTaskIds.clear();
            detectedTaskIds.clear();
            newPackageNamesWhileNavigating.clear();
            if (pinnedTaskId != -1) {
                Utils.logDebug(TAG, "Adding starting taskId from starting window: " + pinnedTaskId);
                startingTaskIds.add(pinnedTaskId);
            }
        }

        gestureStarted = false;
        launcherInterrupted = false;
        homeScreenInterrupted = false;
        gestureCompleted = false;
        notificationShadeDetected = false;
        powerMenuDetected = false;
        quickSettingsInterrupted = false;
        accessibilityMenuDetected = false;
        blockNotifications = false;
        newTaskDetected = false;
        configChanged = false;
        quickSettingsTileTapped = false;
        // This is cleared after callers have read it, so the retry counter sees the interruption
        // first.
        navigateAwayInterrupted = false;
    }

    private void resetProtectedSettingsRetry() {
        // The state is kept only while a continuation waits and the screen is off or locked.
        // Otherwise, clearing it lets the next navigate-away start from zero.
        if (pendingContinuation == null || powerManager.isScreenOn() && !isScreenLockedNow()) {
            ignoreBlockedStatus = false;
            navigateAwayRetryCount = 0;
            pendingContinuation = null;
            gestureDetected = false;
        }
    }

    private void resetRemoveAppInterruptionFlags(boolean retry) {
        Utils.logDebug(TAG, "resetRAFRInterruptionFlags(retrying[" + retry + "])");

        // With ignoreBlockedStatus set, even a first call keeps the earlier check time and task
        // ids. Unlike the navigate-away reset, new package names are kept here, and
        // allowedUrlsChecked is cleared.
        if (!retry && !ignoreBlockedStatus) {
            interruptCheckTime = SystemClock.elapsedRealtime();
            startingTaskIds.clear();
            detectedTaskIds.clear();
        }

        gestureStarted = false;
        launcherInterrupted = false;
        homeScreenInterrupted = false;
        gestureCompleted = false;
        notificationShadeDetected = false;
        powerMenuDetected = false;
        quickSettingsInterrupted = false;
        accessibilityMenuDetected = false;
        blockNotifications = false;
        newTaskDetected = false;
        configChanged = false;
        quickSettingsTileTapped = false;
        allowedUrlsChecked = false;
    }

    /**
     * Returns true if the tapped node looks like this app's icon in recent apps
     */
    private boolean detectLockMeOutIconTap(List nodeInfos, AccessibilityNodeInfo event) {
        if (event == null) {
            return false;
        }

        // A tap counts only when nodeInfos is empty and the tapped node's view id contains "icon".
        if (!nodeInfos.isEmpty()) {
            return false;
        }

        String viewId = event.getViewIdResourceName();
        if (viewId != null && viewId.contains("icon")
                && hasMatchingNodeInfo(event, Collections.singletonList("Lock Me Out"), false, false, true, false, false, false, true, true, true, NODE_SEARCH_MAX_DEPTH)) {
            Utils.logDebug(TAG, "Likely tapped Lock Me Out's icon in recent apps!");
            return true;
        }

        return false;
    }

    /**
     * Recursively collects nodes whose text, content description or view id matches the given texts,
     * searching children and/or parents as requested. Nodes already in visitedNodes are not matched again.
     */
    private List<AccessibilityNodeInfo> collectMatchingNodes(AccessibilityNodeInfo info, boolean isTopLevel, List<String> texts,
                                                             boolean searchChildren, boolean searchParent, boolean searchRootChildren,
                                                             boolean stopAtFirstMatch, boolean matchViewId, boolean matchContentDescription,
                                                             boolean fallbackToContentDescription, boolean exactMatch, boolean looseMatch,
                                                             boolean requireStartsWith, boolean ignoreCase, boolean requireAllTexts,
                                                             boolean requireAllInSameNode, boolean onlyVisible, boolean onlyInvisible,
                                                             boolean includeOnScreen, boolean matchAnyText, boolean strictTextCheck,
                                                             List<AccessibilityNodeInfo> visitedNodes, List<String> foundTexts, int depth) {
        List<AccessibilityNodeInfo> result = new ArrayList<>();
        if (info == null) {
            return result;
        }
        // With no targets, matching is skipped unless matchAnyText is set.
        if (!matchAnyText && texts.isEmpty()) {
            return result;
        }

        List<String> found;
        if (foundTexts == null) {
            found = new ArrayList<>();
        } else {
            found = foundTexts;
        }

        // When stopping at the first match, targets already found elsewhere in this search are
        // dropped, so a node is kept only for a target that is new.
        List<String> remainingTexts = new ArrayList<>(texts);
        if (stopAtFirstMatch) {
            for (String target : texts) {
                if (found.contains(target)) {
                    remainingTexts.remove(target);
                }
            }
        }
        // Compared with the size after matching to tell whether this node matched anything.
        int remainingBefore = remainingTexts.size();

        List<AccessibilityNodeInfo> visited;
        if (visitedNodes == null) {
            visited = new ArrayList<>();
        } else {
            visited = visitedNodes;
        }

        // The visited list is shared through recursion, so walking up to a parent and back down
        // does not re-check a node. The visitedNodeCount field is never reset here.
        if (!visited.contains(info)) {
            visitedNodeCount++;
            // With neither visibility flag set, every node is checked. With includeOnScreen,
            // onlyVisible also accepts nodes that report invisible but lie on screen.
            if (!onlyVisible && !onlyInvisible
                    || onlyVisible && (info.isVisibleToUser() || includeOnScreen && isNodeOnScreen(info))
                    || onlyInvisible && !info.isVisibleToUser()) {
                CharSequence nodeText;
                // Only one source of text is read, in this priority: view id, then content
                // description, then text.
                if (matchViewId) {
                    nodeText = info.getViewIdResourceName();
                } else if (matchContentDescription) {
                    nodeText = info.getContentDescription();
                } else {
                    nodeText = info.getText();
                    if (fallbackToContentDescription && nodeText == null) {
                        Utils.logDebug(TAG, "Checking content description because text was null");
                        nodeText = info.getContentDescription();
                    }
                }

                if (nodeText != null) {
                    String text = nodeText.toString();
                    if (ignoreCase) {
                        text = text.toLowerCase();
                    }
                    if (!matchAnyText || Utils.isSearchableText(text, strictTextCheck)) {
                        // A copy is iterated because matched targets are removed from
                        // remainingTexts inside the loop.
                        for (String target : new ArrayList<>(remainingTexts)) {
                            String comparedTarget;
                            if (ignoreCase) {
                                comparedTarget = target.toLowerCase();
                            } else {
                                comparedTarget = target;
                            }
                            // With exactMatch the target must equal the node text. Otherwise the
                            // text must contain it, or loosely match it when looseMatch is set,
                            // and with requireStartsWith it must also start with it. An empty
                            // target is never skipped, so it counts as found in any node that has
                            // text.
                            if (!comparedTarget.isEmpty() && (!exactMatch || !text.equals(comparedTarget)) && (exactMatch
                                    || (!looseMatch || !Utils.looselyMatches(text, comparedTarget, ignoreCase)) && (looseMatch || !text.contains(comparedTarget))
                                    || requireStartsWith && !text.startsWith(comparedTarget))) {
                                continue;
                            }
                            remainingTexts.remove(target);
                            if (!found.contains(target)) {
                                found.add(target);
                            }
                        }
                    }
                }
            }

            // The node is kept only if it matched something new. With requireAllInSameNode, a
            // partial match clears the shared found list, so targets matched earlier elsewhere in
            // the search no longer count.
            if (remainingTexts.size() < remainingBefore) {
                if (remainingTexts.isEmpty() || !requireAllInSameNode) {
                    result.add(info);
                } else {
                    found.clear();
                }
            }
            visited.add(info);
        }

        // Return without searching further once all targets are found, or once any one is found
        // when not all are required.
        if (stopAtFirstMatch && (remainingTexts.isEmpty() || !requireAllTexts && remainingTexts.size() < remainingBefore)) {
            return result;
        }

        // A negative depth means no limit: children keep getting -1. Zero stops the descent. For
        // example, depth 2 reaches children at 1 and grandchildren at 0, which do not go deeper.
        if (searchChildren && depth != 0) {
            int childDepth = depth < 0 ? -1 : depth - 1;
            if (info.getChildCount() > 0) {
                for (int index = 0; index < info.getChildCount(); index++) {
                    AccessibilityNodeInfo child = info.getChild(index);
                    if (child != null) {
                        // Children never climb back to their parent and never fall back to content
                        // description. The shared visited and found lists stop nodes from being
                        // matched twice.
                        result.addAll(collectMatchingNodes(child, false, texts, true, false, false, stopAtFirstMatch,
                                matchViewId, matchContentDescription, false, exactMatch, looseMatch, requireStartsWith,
                                ignoreCase, requireAllTexts, requireAllInSameNode, onlyVisible, onlyInvisible,
                                includeOnScreen, matchAnyText, strictTextCheck, visited, found, childDepth));
                        // Stop scanning siblings once a child matched. Under requireAllTexts, also
                        // wait until every target has been found.
                        if (stopAtFirstMatch && !result.isEmpty() && (!requireAllTexts || found.size() == texts.size())) {
                            return result;
                        }
                    }
                }
            }
        }

        if (searchParent) {
            AccessibilityNodeInfo parent = info.getParent();
            if (parent != null) {
                // The walk up passes depth unchanged. A parent searches its own children only when
                // it is the root and searchRootChildren is set.
                result.addAll(collectMatchingNodes(parent, false, texts, searchRootChildren && parent.getParent() == null,
                        true, searchRootChildren, stopAtFirstMatch, matchViewId, matchContentDescription, false,
                        exactMatch, looseMatch, requireStartsWith, ignoreCase, requireAllTexts, requireAllInSameNode,
                        onlyVisible, onlyInvisible, includeOnScreen, matchAnyText, strictTextCheck, visited, found, depth));
            }
        }

        // Only the outermost call enforces requireAllTexts over the whole search. The found list
        // holds each target once, so any target never matched empties the result.
        if (isTopLevel && requireAllTexts && found.size() != texts.size()) {
            result.clear();
        }
        return result;
    }

    private boolean tapManageDeviceAdminNotification(List nodeInfos) {
        boolean retryClicked = false;

        // This runs only on API 34 and above, and only while android14Unlocked is false.
        if (android14Unlocked || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }

        List<String> list = new ArrayList<>();
        if (locale.contains("en")) {
            list.add("Manage device admin apps");
            retryClicked = matchNodeTexts(nodeInfos, list, null, true, true, false, false, false, false);
        }

        if (retryClicked) {
            Utils.logDebug(TAG, "Tapped on manage device admin apps notification!");
        }

        return retryClicked;
    }

    final List<AccessibilityNodeInfo> findWindowNodesForPackage(String packageName, boolean checkStartingWindows) {
        List<AccessibilityNodeInfo> result = new ArrayList<>();
        List<AccessibilityWindowInfo> allWindows = getRelevantWindows(true, checkStartingWindows);

        for (AccessibilityWindowInfo window : allWindows) {
            AccessibilityNodeInfo root = getWindowRoot(window);
            // A null or empty package name accepts the root of every relevant window. Only large
            // windows are returned.
            if (root != null && (packageName == null || packageName.isEmpty() || (root.getPackageName() != null && packageName.equalsIgnoreCase(root.getPackageName().toString())))) {
                root.getBoundsInScreen(new Rect());

                if (hasLargeWindow(window, root)) {
                    result.add(root);
                }
            }
        }
        return result;
    }

    private boolean tapManageNotifications(List nodeInfos) {
        List<String> list = new ArrayList<>();
        boolean retryClicked = false;

        if (locale.contains("en")) {
            list.add("Manage notifications");
            retryClicked = matchNodeTexts(nodeInfos, list, null, false, true, false, false, false, false);
        }

        if (retryClicked) {
            Utils.logDebug(TAG, "Tapped on \"Manage notifications\" from Digital Wellbeing settings");
        }

        return retryClicked;
    }

    final AccessibilityNodeInfo findNodeByContentDescription(String contentDescriptionToSearch, AccessibilityNodeInfo event) {
        // A null or empty search string returns null without searching. Otherwise the first match,
        // or null.
        if (contentDescriptionToSearch == null || contentDescriptionToSearch.isEmpty()) {
            Utils.logWarning(TAG, "contentDescription to search is empty!");
            return null;
        }

        List<AccessibilityNodeInfo> result = findNodesMatching(event, Collections.singletonList(contentDescriptionToSearch), false, false, true, true, false, true, true, false, true, true, false, false, false, false, NODE_SEARCH_MAX_DEPTH);

        if (result.isEmpty()) {
            Utils.logWarning(TAG, "Couldn't find specified contentDescription: " + contentDescriptionToSearch);
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Returns true when the retry is postponed until the screen is on and unlocked again.
     */
    final boolean retryNavigateAwayFromProtectedSettings(boolean checkShade, final boolean checkPowerMenu, boolean checkQuickSettings,
                                                          boolean checkAccessibilityMenu, boolean checkNotificationShade, boolean checkMainScreen,
                                                          boolean lockDeviceWhenDone, boolean stopRetryingAfterSuccess, boolean ignoreScreenOn,
                                                          boolean resetRetryCountIfTimedOut, boolean ignoreScreenOff, final boolean fromLockscreen) {
        Utils.logDebug(TAG, "retryNavigateAwayFromProtectedSettings()");

        // Both retry paths share the cap of 45 attempts. Past it, detection resumes instead of
        // retrying.
        if (navigateAwayRetryCount >= RAFR_MAX_RETRIES) {
            Utils.logWarning(TAG, "Already tried to navigate away from protected settings the maximum number of times!");
            resumeAppDetection(!stopRetryingAfterSuccess, false);
            return false;
        }

        if (!powerManager.isScreenOn()) {
            if (!ignoreScreenOff) {
                Utils.logDebug(TAG, "Screen off and not ignoring screen off interruption, retrying navigating away from protected setting when screen unlocked");
                // The continuation reruns this call with the same arguments once the screen is
                // usable. It clears itself unless the rerun postpones again and so installs a new
                // one.
                pendingContinuation = new Runnable() {
                    @Override
                    public void run() {
                        if (!retryNavigateAwayFromProtectedSettings(checkShade, checkPowerMenu, checkQuickSettings, checkAccessibilityMenu, checkNotificationShade, checkMainScreen, lockDeviceWhenDone, stopRetryingAfterSuccess, ignoreScreenOn, resetRetryCountIfTimedOut, ignoreScreenOff, fromLockscreen)) {
                            pendingContinuation = null;
                        }
                    }
                };
                runDetection(true, false, 12);
                return true;
            } else {
                Utils.logDebug(TAG, "Screen no longer on and ignoring screen off interruption, not retrying");
                resumeAppDetection(true, false);
                return false;
            }
        }
        // When the keyguard is up, the retry still runs if a starting task id was recorded.
        if (!ignoreScreenOff && isScreenLockedNow() && !hasStartingTaskId()) {
            Utils.logDebug(TAG, "Screen locked and not pinned, and not ignoring screen locked interruption, retrying navigating away from protected setting when screen unlocked");
            pendingContinuation = new Runnable() {
                @Override
                public void run() {
                    if (!retryNavigateAwayFromProtectedSettings(checkShade, checkPowerMenu, checkQuickSettings, checkAccessibilityMenu, checkNotificationShade, checkMainScreen, lockDeviceWhenDone, stopRetryingAfterSuccess, ignoreScreenOn, resetRetryCountIfTimedOut, ignoreScreenOff, fromLockscreen)) {
                        pendingContinuation = null;
                    }
                }
            };
            runDetection(true, false, 12);
            return true;
        }

        ignoreBlockedStatus = true;
        // Only an interrupted attempt uses up a retry, so uninterrupted passes do not move toward
        // the cap.
        if (navigateAwayInterrupted) {
            navigateAwayRetryCount++;
            Utils.logDebug(TAG, "Incremented countRetriedNavigateAwayFromSettings to " + navigateAwayRetryCount);
            navigateAwayInterrupted = false;
        }

        // These flags are copied before the reset below clears them, so the next step still sees
        // what interrupted the last attempt.
        boolean notificationShadeDetected = this.notificationShadeDetected;
        boolean powerMenuDetected = this.powerMenuDetected;
        boolean quickSettingsOpened = this.quickSettingsInterrupted;
        boolean accessibilityMenuDetected = this.accessibilityMenuDetected;
        boolean blockNotifications = this.blockNotifications;

        // Passing retry=true keeps the interrupt check time and the recorded task ids from the
        // first attempt.
        resetNavigateAwayInterruptionFlags(true, -1);

        int delay = showOverlayAndBlockTouch(true);
        // A new main-looper handler is used for this step, not the handler field.
        Handler handler = new Handler(Looper.getMainLooper());

        StateMachineStep stateMachineStep = new StateMachineStep(this, ignoreScreenOff, resetRetryCountIfTimedOut, notificationShadeDetected, powerMenuDetected, fromLockscreen, quickSettingsOpened, accessibilityMenuDetected, blockNotifications, checkShade, checkPowerMenu, checkQuickSettings, checkAccessibilityMenu, checkNotificationShade, checkMainScreen, lockDeviceWhenDone, stopRetryingAfterSuccess, ignoreScreenOn, handler);

        // The step waits at least 100 ms, or longer if the overlay asks for more time.
        handler.postDelayed(stateMachineStep, Math.max(GO_HOME_WAIT_TIME, delay));
        // A false result means the retry was not postponed, even though a step is now scheduled.
        return false;
    }

    final AccessibilityNodeInfo findNodeByText(String textToSearch, AccessibilityNodeInfo event) {
        if (textToSearch == null || textToSearch.isEmpty()) {
            Utils.logWarning(TAG, "text to search is empty!");
            return null;
        }

        List<AccessibilityNodeInfo> result = findNodesMatching(event, Collections.singletonList(textToSearch), false, false, true, false, false, true, true, false, true, true, false, false, false, false, NODE_SEARCH_MAX_DEPTH);

        if (result.isEmpty()) {
            Utils.logWarning(TAG, "Couldn't find specified text: " + textToSearch);
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Retry to remove app from recent apps
     */
    final void retryRemoveAppFromRecentApps() {

        Utils.logDebug(TAG, "retryRemoveAppFromRecentApps()");

        if (lockedAppCount >= RAFR_MAX_RETRIES) {
            Utils.logWarning(TAG, "Already tried to remove app from recents the maximum number of times!");
            onRecentAppRemovalFinished(false);
            return;
        }

        // While ignoreBlockedStatus is set, the retry goes on even if the package is no longer
        // blocked.
        if (!ignoreBlockedStatus && !Utils.isPackageBlockedByAnyLockout(blockedPackageName, activeLockouts, null, null, false, false, false, false, false, false, false)) {
            Utils.logDebug(TAG, "Package name is no longer blocked, not retrying to remove app from recents!");
            onRecentAppRemovalFinished(true);
            return;
        }

        if (Utils.isLockTaskModeActive(activityManager)) {//app locked or pinned
            Utils.logWarning(TAG, "An app is pinned or locked, removeAppFromRecentApps() won't work");
            onRecentAppRemovalFinished(false);
            return;
        }

        // With the screen off, or the keyguard locked and no starting task id, the work is
        // deferred through rafrPending instead of being counted as an attempt.
        if (!powerManager.isScreenOn() || (keyguardManager.isKeyguardLocked() && !hasStartingTaskId())) {
            Utils.logDebug(TAG, "Screen no longer on or locked, will retry to remove app from recents when screen unlocked");
            rafrPending = true;
            runDetection(true, false, 12);
            return;
        }

        // The counter grows only when the last attempt set allowedUrlsChecked, and that flag is
        // cleared so each attempt counts at most once.
        if (allowedUrlsChecked) {
            lockedAppCount++;
            Utils.logDebug(TAG, "Incremented countRetriedRemoveAppFromRecentApps to " + lockedAppCount);
            allowedUrlsChecked = false;
        }

        rafrPending = false;
        lockScreenPaused = true;

        boolean notificationShadeDetected = this.notificationShadeDetected;
        boolean powerMenuDetected = this.powerMenuDetected;
        boolean quickSettingsOpened = this.quickSettingsInterrupted;
        boolean accessibilityMenuDetected = this.accessibilityMenuDetected;
        boolean blockNotifications = this.blockNotifications;

        resetRemoveAppInterruptionFlags(true);

        int delay = showOverlayAndBlockTouch(true);
        Handler handler = new Handler(Looper.getMainLooper());
        // For example, an overlay delay of 300 ms gives 1500 ms while ignoreBlockedStatus is set,
        // and 300 ms otherwise.
        delay = Math.max(ignoreBlockedStatus ? 1500 : GO_HOME_WAIT_TIME, delay);
        handler.postDelayed(new GoHomeWaitRunnable(this, notificationShadeDetected, powerMenuDetected, quickSettingsOpened, accessibilityMenuDetected, blockNotifications, handler), delay);
    }

    private boolean tapBackgroundAutostart(List nodeInfos) {
        List<String> list = new ArrayList<>();
        boolean success;

        // Only English and French locales are handled. Others return false without searching.
        if (locale.contains("en")) {
            list.add("Background autostart");
        } else if (locale.contains("fr")) {
            list.add("Démarrage automatique");
        } else {
            return false;
        }
        success = matchNodeTexts(nodeInfos, list, null, true, false, false, true, false, false);

        if (success) {
            Utils.logDebug(TAG, "Tapped on MIUI's background autostart!");
        }

        return success;
    }

    /**
     *
     * @return true if setting was tapped
     */
    private boolean tapMicAccessTile(List nodeInfos, CharSequence className) {
        List<String> list = new ArrayList<>();
        boolean success;

        // This runs only on API 33 with the camera tile available and a class name other than
        // FrameLayout.
        if (cameraTileAvailable && Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU && className != null && !className.equals("android.widget.FrameLayout")) {
            // The first locale code contained in the locale string wins, so the order of these
            // checks matters.
            if (locale.contains("en")) {
                list.add("Mic access");
            } else if (locale.contains("ar")) {
                list.add("\u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646");
            } else if (locale.contains("es")) {
                list.add("Acceso al micro");
            } else if (locale.contains("fr")) {
                list.add("Accès au micro");
            } else if (locale.contains("de")) {
                list.add("Mikrofonzugriff");
            } else if (locale.contains("it")) {
                list.add("Accesso al microfono");
            } else if (locale.contains("pt_PT")) {
                list.add("Ac. microfone");
            } else if (locale.contains("pt_BR")) {
                list.add("Acesso ao microfone");
            } else if (locale.contains("nl")) {
                list.add("Microfoontoegang");
            } else if (locale.contains("cs")) {
                list.add("P\u0159\u00edstup k\u00a0mikrofonu");
            } else if (locale.contains("ja")) {
                list.add("マイクへのアクセス");
            } else if (locale.contains("zh_CN")) {
                list.add("麦克风使用权限");
            } else if (locale.contains("zh_TW")) {
                list.add("麥克風存取權");
            } else if (locale.contains("ru")) {
                list.add("Доступ к микрофону");
            } else if (locale.contains("tr")) {
                list.add("Mikrofon erişimi");
            } else if (locale.contains("bg")) {
                list.add("Достъп до микрофона");
            } else if (locale.contains("sv")) {
                list.add("Mikrofonåtkomst");
            } else if (locale.contains("ro")) {
                list.add("Acces la microfon");
            } else if (locale.contains("hu")) {
                list.add("Mikrofonelérés");
            } else if (locale.contains("pl")) {
                list.add("Dostęp do mikrofonu");
            } else {
                return false;
            }
            success = matchNodeTexts(nodeInfos, list, null, true, false, false, false, false, false);
        } else {
            return false;
        }

        if (success) {
            Utils.logDebug(TAG, "Tapped on mic access from quick settings tile!");
        }

        return success;
    }

    /**
     * Returns only the first match, or null when the id is null, empty or not found. Callers must
     * handle null in all three cases.
     */
    final AccessibilityNodeInfo findNodeByViewId(String nodeViewId, AccessibilityNodeInfo rootNodeInfo) {
        if (nodeViewId == null || nodeViewId.isEmpty()) {
            Utils.logWarning(TAG, "viewID to search is empty!");
            return null;
        }
        List<AccessibilityNodeInfo> foundNodes = findNodesByText(rootNodeInfo, Collections.singletonList(nodeViewId), false,
                true, true, false, false, false, NODE_SEARCH_MAX_DEPTH);

        if (foundNodes.isEmpty()) {
            Utils.logWarning(TAG, "Couldn't find specified viewID: [" + nodeViewId + "]");
            return null;
        }
        return foundNodes.get(0);
    }

    /**
     * Needs both the app's name and the English page label to match. Any non-English locale always
     * returns false.
     */
    private boolean checkAppNotificationsPage(AccessibilityNodeInfo rootNode) {
        List<String> identifierTexts = new ArrayList<>();
        identifierTexts.add("Lock Me Out");
        if (locale.contains("en")) {
            identifierTexts.add("App notifications");
            if (hasMatchingNodeInfo(rootNode, identifierTexts, false, false, false, true, false, false, true, false, false, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(TAG, "On App Notifications settings page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Locale branches use substring checks and the first hit wins, so a locale string containing
     * several listed codes takes the earliest one. Keep pt_PT/pt_BR and zh_CN/zh_TW as separate
     * branches, because each region has its own wording. An unlisted locale returns false without
     * searching the nodes.
     */
    private boolean tapMockLocationApp(List<CharSequence> pickerNodes) {
        List<String> mockLocationMenuTexts = new ArrayList<>();
        if (locale.contains("en")) {
            mockLocationMenuTexts.add("mock location");
        } else if (locale.contains("ar")) {
            mockLocationMenuTexts.add("الموقع الجغرافي الوهمي");
        } else if (locale.contains("es")) {
            mockLocationMenuTexts.add("simular ubicación");
        } else if (locale.contains("fr")) {
            mockLocationMenuTexts.add("position fictive");
        } else if (locale.contains("de")) {
            mockLocationMenuTexts.add("simulierte Standorte");
        } else if (locale.contains("it")) {
            mockLocationMenuTexts.add("posizione fittizia");
        } else if (locale.contains("pt_PT")) {
            mockLocationMenuTexts.add("localização fictícia");
        } else if (locale.contains("pt_BR")) {
            mockLocationMenuTexts.add("local fictício");
        } else if (locale.contains("nl")) {
            mockLocationMenuTexts.add("neplocatie");
        } else if (locale.contains("cs")) {
            mockLocationMenuTexts.add("simulování polohy");
        } else if (locale.contains("ja")) {
            mockLocationMenuTexts.add("地情報の強制");
        } else if (locale.contains("zh_CN")) {
            mockLocationMenuTexts.add("模拟位置");
        } else if (locale.contains("zh_TW")) {
            mockLocationMenuTexts.add("模擬位置");
        } else if (locale.contains("ru")) {
            mockLocationMenuTexts.add("фиктивных местоположений");
        } else if (locale.contains("tr")) {
            mockLocationMenuTexts.add("Sahte konum");
        } else if (locale.contains("bg")) {
            mockLocationMenuTexts.add("мнимо местоположение");
        } else if (locale.contains("sv")) {
            mockLocationMenuTexts.add("påhittad plats");
        } else if (locale.contains("ro")) {
            mockLocationMenuTexts.add("loca\u021bia de testare");
        } else if (locale.contains("hu")) {
            mockLocationMenuTexts.add("Helyimitáló");
        } else if (locale.contains("pl")) {
            mockLocationMenuTexts.add("pozorowania lokalizacji");
        } else {
            return false;
        }
        if (matchNodeTexts(pickerNodes, mockLocationMenuTexts, null, true, false, false, false, false, false)) {
            Utils.logDebug(TAG, "Tapped on Select mock location app!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * All the find* wrappers forward long positional boolean lists to findMatchingNodes. Arguments
     * are bound by position only, so inserting or reordering a parameter here silently changes
     * what every caller matches.
     */
    private List<AccessibilityNodeInfo> findNodesMatching(AccessibilityNodeInfo rootNode, List<String> searchKeywords,
                                                          boolean matchViewId, boolean matchTooltip, boolean matchClassName, boolean checkClickable, boolean checkScrollable,
                                                          boolean checkEnabled, boolean checkFocused, boolean checkSelected, boolean checkChecked, boolean checkFocusable,
                                                          boolean checkVisible, boolean checkHint, boolean includeContentDescription, boolean excludeViewsWithin, int maxDepth) {
        return collectMatchingNodes(rootNode, true, searchKeywords, true, matchViewId, matchTooltip,
                matchClassName, false, checkClickable, checkScrollable, checkEnabled, checkFocused,
                checkSelected, true, checkChecked, checkFocusable, checkVisible, false,
                checkHint, includeContentDescription, excludeViewsWithin, null,
                null, maxDepth);
    }

    /**
     * English-only. Other locales always return false.
     */
    private boolean isOnBatteryUsagePage(AccessibilityNodeInfo rootNode) {
        List<String> checkedTexts = new ArrayList<>();
        checkedTexts.add("Lock Me Out");
        if (locale.contains("en")) {
            checkedTexts.add("Allow background usage");
            if (hasMatchingNodeInfo(rootNode, checkedTexts, false, false, false, false, false, false, true, false, false, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(TAG, "On LMO's battery usage page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Null root is rejected up front because the parent lookup and the follow-up search both
     * dereference it.
     */
    private boolean tapMoreOptionsInFilesApp(List<CharSequence> pickerNodes, AccessibilityNodeInfo rootNode) {
        if (rootNode == null) {
            return false;
        }
        List<String> moreOptionsIdentifierTexts = new ArrayList<>();
        if (locale.contains("en")) {
            moreOptionsIdentifierTexts.add("Show app actions");
        } else if (locale.contains("es")) {
            moreOptionsIdentifierTexts.add("Mostrar acciones de la app");
        } else {
            return false;
        }
        if (matchNodeTexts(pickerNodes, moreOptionsIdentifierTexts, null, true, false, false, false, false, false)) {
            // A root without a parent gets a single 50 ms pause. The check below then runs once
            // either way; there is no retry loop.
            if (rootNode.getParent() == null) {
                Utils.logDebug(TAG, "Can't find parent node, waiting a bit and trying again!");
                sleepFor(50L);
            }
            // The tap alone is not enough. It only counts once the app's own name is also found
            // under the root.
            if (hasMatchingNodeInfo(rootNode, Collections.singletonList("Lock Me Out"), true,
                    false, true, false, false, false,
                    true, true, false, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(TAG, "Tapped on more options in Files app!");
                return true;
            }
        }
        return false;
    }

    /**
     * Thin wrapper that fixes every other flag of findMatchingNodes. Only the named flags and the
     * depth vary per caller.
     */
    final List<AccessibilityNodeInfo> findNodesByText(AccessibilityNodeInfo rootNode,
                                                      List<String> searchTexts, boolean matchViewId, boolean matchContentDescription, boolean matchText, boolean matchHint, boolean matchTooltip, boolean includeWindowTitle, int maxDepth) {
        return collectMatchingNodes(rootNode, true, searchTexts, true, matchViewId, false, matchContentDescription, true, false, false, matchText, false, false, true, false, false, matchHint, matchTooltip, includeWindowTitle, false, false, null,
                null, maxDepth);
    }

    /**
     * Three gates run in order, and each can end the check early. First, a visible "All apps"
     * entry (checked only when cameraTileAvailable) means this is the app list, not a single app's
     * page. Second, the app name plus "Settings" must appear, with "Google Play" as a fallback.
     * Third, "Notifications" and the app info labels must both appear.
     */
    private boolean isOnBlockedAppInfoPage(AccessibilityNodeInfo rootNode) {
        List<String> appInfoNavigationTexts = new ArrayList<>();
        if (cameraTileAvailable) {
            if (locale.contains("en")) {
                appInfoNavigationTexts.add("All apps");
            } else if (locale.contains("ar")) {
                appInfoNavigationTexts.add("جميع التطبيقات");
            } else if (locale.contains("es")) {
                appInfoNavigationTexts.add("Todas las apps");
            } else if (locale.contains("fr")) {
                appInfoNavigationTexts.add("Toutes les applis");
            } else if (locale.contains("de")) {
                appInfoNavigationTexts.add("Alle Apps");
            } else if (locale.contains("it")) {
                appInfoNavigationTexts.add("Tutte le app");
            } else if (locale.contains("pt_PT")) {
                appInfoNavigationTexts.add("Todas as apps");
            } else if (locale.contains("pt_BR")) {
                appInfoNavigationTexts.add("Todos os apps");
            } else if (locale.contains("nl")) {
                appInfoNavigationTexts.add("Alle apps");
            } else if (locale.contains("cs")) {
                appInfoNavigationTexts.add("Všechny aplikace");
            } else if (locale.contains("ja")) {
                appInfoNavigationTexts.add("すべてのアプリ");
            } else if (locale.contains("zh_CN")) {
                appInfoNavigationTexts.add("所有应用");
            } else if (locale.contains("zh_TW")) {
                appInfoNavigationTexts.add("所有應用程式");
            } else if (locale.contains("ru")) {
                appInfoNavigationTexts.add("Все приложения");
            } else if (locale.contains("tr")) {
                appInfoNavigationTexts.add("Tüm uygulamalar");
            } else if (locale.contains("bg")) {
                appInfoNavigationTexts.add("Всички приложения");
            } else if (locale.contains("sv")) {
                appInfoNavigationTexts.add("Alla appar");
            } else if (locale.contains("ro")) {
                appInfoNavigationTexts.add("Toate aplica\u021biile");
            } else if (locale.contains("hu")) {
                appInfoNavigationTexts.add("Az összes alkalmazás");
            } else if (locale.contains("pl")) {
                appInfoNavigationTexts.add("Wszystkie aplikacje");
            }
            if (hasMatchingNodeInfo(rootNode, appInfoNavigationTexts, false, false, false, true, false, false, false, false, false, NODE_SEARCH_MAX_DEPTH)) {
                return false;
            }
        }

        // The same list is reused across stages, so it must be cleared before each new set of
        // texts. In an unlisted locale this stage searches with only the app name.
        appInfoNavigationTexts.clear();
        appInfoNavigationTexts.add("Lock Me Out");
        if (locale.contains("en")) {
            appInfoNavigationTexts.add("Settings");
        } else if (locale.contains("ar")) {
            appInfoNavigationTexts.add("الإعدادات");
        } else if (locale.contains("es")) {
            appInfoNavigationTexts.add("Configuración");
        } else if (locale.contains("fr")) {
            appInfoNavigationTexts.add("Paramètres");
        } else if (locale.contains("de")) {
            appInfoNavigationTexts.add("Einstellungen");
        } else if (locale.contains("it")) {
            appInfoNavigationTexts.add("Impostazioni");
        } else if (locale.contains("pt_PT")) {
            appInfoNavigationTexts.add("Definições");
        } else if (locale.contains("pt_BR")) {
            appInfoNavigationTexts.add("Configurações");
        } else if (locale.contains("nl")) {
            appInfoNavigationTexts.add("Instellingen");
        } else if (locale.contains("cs")) {
            appInfoNavigationTexts.add("Nastavení");
        } else if (locale.contains("ja")) {
            appInfoNavigationTexts.add("設定");
        } else if (locale.contains("zh_CN")) {
            appInfoNavigationTexts.add("设置");
        } else if (locale.contains("zh_TW")) {
            appInfoNavigationTexts.add("設定");
        } else if (locale.contains("ru")) {
            appInfoNavigationTexts.add("Настройки");
        } else if (locale.contains("tr")) {
            appInfoNavigationTexts.add("Ayarlar");
        } else if (locale.contains("bg")) {
            appInfoNavigationTexts.add("Настройки");
        } else if (locale.contains("sv")) {
            appInfoNavigationTexts.add("Inställningar");
        } else if (locale.contains("ro")) {
            appInfoNavigationTexts.add("Set\u0103ri");
        } else if (locale.contains("hu")) {
            appInfoNavigationTexts.add("Beállítások");
        } else if (locale.contains("pl")) {
            appInfoNavigationTexts.add("Ustawienia");
        }
        // If the settings label is missing, the list is replaced by the Google Play text alone,
        // searched with different flags.
        if (!hasMatchingNodeInfo(rootNode, appInfoNavigationTexts, false, false, false, true, false, false, false, false, false, NODE_SEARCH_MAX_DEPTH)) {
            appInfoNavigationTexts.clear();
            appInfoNavigationTexts.add("Google Play");
            if (!hasMatchingNodeInfo(rootNode, appInfoNavigationTexts, false, false, false, false, false, true, false, false, false, NODE_SEARCH_MAX_DEPTH)) {
                return false;
            }
        }
        appInfoNavigationTexts.clear();
        if (locale.contains("en")) {
            appInfoNavigationTexts.add("Notifications");
        } else if (locale.contains("ar")) {
            appInfoNavigationTexts.add("الإشعارات");
        } else if (locale.contains("es")) {
            appInfoNavigationTexts.add("Notificaciones");
        } else if (locale.contains("fr")) {
            appInfoNavigationTexts.add("Notifications");
        } else if (locale.contains("de")) {
            appInfoNavigationTexts.add("Benachrichtigungen");
        } else if (locale.contains("it")) {
            appInfoNavigationTexts.add("Notifiche");
        } else if (locale.contains("pt_PT")) {
            appInfoNavigationTexts.add("Notificações");
        } else if (locale.contains("pt_BR")) {
            appInfoNavigationTexts.add("Notificações");
        } else if (locale.contains("nl")) {
            appInfoNavigationTexts.add("Meldingen");
        } else if (locale.contains("cs")) {
            appInfoNavigationTexts.add("Oznámení");
        } else if (locale.contains("ja")) {
            appInfoNavigationTexts.add("通知");
        } else if (locale.contains("zh_CN")) {
            appInfoNavigationTexts.add("通知");
        } else if (locale.contains("zh_TW")) {
            appInfoNavigationTexts.add("通知");
        } else if (locale.contains("ru")) {
            appInfoNavigationTexts.add("Уведомления");
        } else if (locale.contains("tr")) {
            appInfoNavigationTexts.add("Bildirimler");
        } else if (locale.contains("bg")) {
            appInfoNavigationTexts.add("Известия");
        } else if (locale.contains("sv")) {
            appInfoNavigationTexts.add("Aviseringar");
        } else if (locale.contains("ro")) {
            appInfoNavigationTexts.add("Notific\u0103ri");
        } else if (locale.contains("hu")) {
            appInfoNavigationTexts.add("Értesítések");
        } else if (locale.contains("pl")) {
            appInfoNavigationTexts.add("Powiadomienia");
        }
        // Both the notifications entry and the app info labels are required. Either one alone
        // returns false.
        if (hasMatchingNodeInfo(rootNode, appInfoNavigationTexts, false, false, false, true, false, false, true, true, false, NODE_SEARCH_MAX_DEPTH)) {
            if (hasMatchingNodeInfo(rootNode,
                    getAppInfoLabels(),
                    false, false, false, false, false,
                    false, true, true, false,
                    NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(TAG, "On blocked app info page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Several entries are lowercase or partial words, such as "nutzer" and "usuarios". This lets
     * them match inside longer labels like a count followed by the word, provided the matcher
     * compares substrings. An unlisted locale returns false.
     */
    private boolean tapMultipleUsers(List<CharSequence> users) {
        List<String> drawerItemDescriptions = new ArrayList<>();
        if (locale.contains("en")) {
            drawerItemDescriptions.add("Users");
        } else if (locale.contains("ar")) {
            drawerItemDescriptions.add("مستخدمون");
        } else if (locale.contains("es")) {
            drawerItemDescriptions.add("usuarios");
        } else if (locale.contains("fr")) {
            drawerItemDescriptions.add("Utilisateurs");
        } else if (locale.contains("de")) {
            drawerItemDescriptions.add("nutzer");
        } else if (locale.contains("it")) {
            drawerItemDescriptions.add("Utenti");
        } else if (locale.contains("pt_PT")) {
            drawerItemDescriptions.add("utilizadores");
        } else if (locale.contains("pt_BR")) {
            drawerItemDescriptions.add("usuários");
        } else if (locale.contains("nl")) {
            drawerItemDescriptions.add("gebruikers");
        } else if (locale.contains("cs")) {
            drawerItemDescriptions.add("uživatelů");
        } else if (locale.contains("ja")) {
            drawerItemDescriptions.add("ユーザー");
        } else if (locale.contains("zh_CN")) {
            drawerItemDescriptions.add("用户");
        } else if (locale.contains("zh_TW")) {
            drawerItemDescriptions.add("位使用者");
        } else if (locale.contains("ru")) {
            drawerItemDescriptions.add("Пользователи");
        } else if (locale.contains("tr")) {
            drawerItemDescriptions.add("kullan\u0131c\u0131");
        } else if (locale.contains("bg")) {
            drawerItemDescriptions.add("потребители");
        } else if (locale.contains("sv")) {
            drawerItemDescriptions.add("användare");
        } else if (locale.contains("ro")) {
            drawerItemDescriptions.add("Utilizatori");
        } else if (locale.contains("hu")) {
            drawerItemDescriptions.add("felhasználó");
        } else if (locale.contains("pl")) {
            drawerItemDescriptions.add("użytkowników");
        } else {
            return false;
        }
        if (matchNodeTexts(users, drawerItemDescriptions, null, true, false, false, false, false, false)) {
            Utils.logDebug(TAG, "Tapped on multiple users!");
            return true;
        } else {
            return false;
        }
    }

    private List<AccessibilityNodeInfo> findAllNodes(AccessibilityNodeInfo rootNode, boolean includeWindowTitles) {
        return findNodesByTexts(rootNode, Collections.singletonList(""), false, true, includeWindowTitles);
    }

    /**
     * Only applies on Android 14 (UPSIDE_DOWN_CAKE) or later, on non-Samsung devices, while
     * android14Unlocked is false, and only in English. Everywhere else it returns false.
     */
    private boolean isOnDeveloperOptionsPage(AccessibilityNodeInfo rootNode) {
        if (!android14Unlocked && !isSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            List<String> devOptionsIdentifierTexts = new ArrayList<>();
            if (locale.contains("en")) {
                devOptionsIdentifierTexts.add("Use developer options");
                if (hasMatchingNodeInfo(rootNode, devOptionsIdentifierTexts, false, false, false, false, false, false, true, true, false, NODE_SEARCH_MAX_DEPTH)) {
                    Utils.logDebug(TAG, "On developer options page!");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any one of the four English texts counts as a match. Non-Samsung devices and other locales
     * return false without searching.
     */
    private boolean tapSamsungShortcutPicker(List<CharSequence> pickerNodes) {
        if (isSamsung) {
            List<String> samsungShortcutIdentifierTexts = new ArrayList<>();
            boolean found = false;
            if (locale.contains("en")) {
                samsungShortcutIdentifierTexts.add("Select actions");
                samsungShortcutIdentifierTexts.add("Side and Volume up buttons");
                samsungShortcutIdentifierTexts.add("Volume up and down buttons");
                samsungShortcutIdentifierTexts.add("Edit shortcuts");
                found = matchNodeTexts(pickerNodes, samsungShortcutIdentifierTexts, null, false, false, false, false, false, false);
            }
            if (found) {
                Utils.logDebug(TAG, "Tapped on one of Samsung's accessibility shortcut pickers!");
                return true;
            }
        }
        return false;
    }

    private List<AccessibilityNodeInfo> findNodesByTexts(AccessibilityNodeInfo rootNode,
                                                         List<String> searchTexts, boolean matchTooltip, boolean matchClassName, boolean includeWindowTitle) {
        return findNodesMatching(rootNode, searchTexts, false, false, matchTooltip, false, true, false, false, false, matchClassName, false, false, false, true, includeWindowTitle, NODE_SEARCH_MAX_DEPTH);
    }

    /**
     * Requires the app name together with both the "Deactivate" and "uninstall" texts to be
     * present on the same screen. English-only.
     */
    private boolean isOnDeviceAdminPage(AccessibilityNodeInfo rootNode) {
        List<String> appInfoNavigationTexts = new ArrayList<>();
        appInfoNavigationTexts.add("Lock Me Out");
        if (locale.contains("en")) {
            appInfoNavigationTexts.add("Deactivate");
            appInfoNavigationTexts.add("uninstall");
            if (hasMatchingNodeInfo(rootNode, appInfoNavigationTexts, false, false, false, false, false, false, true, false, false, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(TAG, "On LMO's device admin deactivate & uninstall page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Limited to OnePlus and Oppo devices in English. Everything else returns false.
     */
    private boolean tapActiveApps(List<CharSequence> pickerNodes) {
        if (isOnePlus || isOppo) {
            List<String> activeAppsTextList = new ArrayList<>();
            if (locale.contains("en")) {
                activeAppsTextList.add("Active apps");
                if (matchNodeTexts(pickerNodes, activeAppsTextList, null, true, false, false, false, false, false)) {
                    Utils.logDebug(TAG, "Tapped on Active apps!");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches for the keywords "url" and "address" and logs each candidate's view id so that
     * matches can be traced in the logs. The list is returned unfiltered, so some entries may not
     * be URL fields.
     */
    private List<AccessibilityNodeInfo> findUrlNodes(AccessibilityNodeInfo rootNode, boolean includeWindowTitles) {
        List<String> urlViewIdKeywords = new ArrayList<>();
        urlViewIdKeywords.add("url");
        urlViewIdKeywords.add("address");
        List<AccessibilityNodeInfo> urlNodes = findNodesByText(rootNode, urlViewIdKeywords, false, false, false, false, false, false, NODE_SEARCH_MAX_DEPTH);
        for (AccessibilityNodeInfo node : urlNodes) {
            Utils.logDebug(TAG, "nodeInfo viewID that might be URL: " + node.getViewIdResourceName());
        }
        return urlNodes;
    }

    /**
     * The label comes from the app's own string resources, so it follows the app's resource
     * localization rather than the locale branches used elsewhere.
     */
    private boolean isOnDisplayOverOtherAppsPage(AccessibilityNodeInfo rootNode) {
        List<String> displayOverOtherAppsTextList = new ArrayList<>();
        displayOverOtherAppsTextList.add("Lock Me Out");
        displayOverOtherAppsTextList.add(this.getString(R.string.displayOverAppsAccessibilityService));
        if (hasMatchingNodeInfo(rootNode, displayOverOtherAppsTextList, false, false, false, false, true, false, true, false, false, NODE_SEARCH_MAX_DEPTH)) {
            Utils.logDebug(TAG, "On Lock Me Out's \"Display over other apps\" page!");
            return true;
        }
        return false;
    }

    /**
     * Both spellings are listed, with and without the hyphen, because either may appear as the
     * menu label.
     */
    private boolean tapAutoLaunch(List<CharSequence> pickerNodes) {
        if (isOnePlus || isOppo) {
            List<String> autoLaunchTextList = new ArrayList<>();
            if (locale.contains("en")) {
                autoLaunchTextList.add("Auto launch");
                autoLaunchTextList.add("Auto-launch");
                if (matchNodeTexts(pickerNodes, autoLaunchTextList, null, true, true, false, false, false, false)) {
                    Utils.logDebug(TAG, "Tapped on One Plus or Oppo's Auto launch menu!");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception from getRoot is swallowed and turned into null. Callers must treat null as
     * "window unavailable" rather than as an empty tree.
     */
    private AccessibilityNodeInfo getWindowRoot(AccessibilityWindowInfo window) {
        try {
            return window.getRoot();
        } catch (Exception e) {
            Utils.logError(TAG, "Error in internal getRoot call!");
            return null;
        }
    }

    /**
     * Gated on isHonor and English. It matches the text "Remove account?", which is what the
     * dialog is identified by here.
     */
    private boolean isOnHuaweiPowerSavingDialog(AccessibilityNodeInfo rootNode) {
        if (!isHonor) {
            return false;
        }
        ArrayList<String> identifierTexts = new ArrayList<>();
        if (locale.contains("en")) {
            identifierTexts.add("Remove account?");
            if (hasMatchingNodeInfo(rootNode, identifierTexts, false, false, false, false, false, false, true, false, false, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(TAG, "On Huawei's ultra power saving enable dialog!");
                return true;
            }
        }
        return false;
    }

    private boolean tapPerformanceOptimization(List<CharSequence> pickerNodes) {
        List<String> performanceOptimizationTextList = new ArrayList<>();
        if (locale.contains("en")) {
            // Both "optimization" and "optimisation" contain this stem.
            performanceOptimizationTextList.add("Performance optimi");
            if (matchNodeTexts(pickerNodes, performanceOptimizationTextList, null, true, false, false, false, false, false)) {
                Utils.logDebug(TAG, "Tapped on Motorola's performance optimization page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Searches windows of the default launcher's package, so defaultLauncher must be set before
     * this is called.
     */
    final List<AccessibilityNodeInfo> findTargetViewNodes() {
        return findWindowNodesForPackage(defaultLauncher, false);
    }
	
	/**
	 * Only detects the dialog and logs it; nothing is tapped here. Always false when the
	 * workaround flag is off or the locale is not English.
	 */
	private boolean handleHuaweiUltraPowerSaving(AccessibilityNodeInfo rootNodeInfo) {
		if(!huaweiMenuWorkaroundEnabled)
			return false;
		
		final int maxDepth = 40;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("Ultra power saving");
			keywords.add("enable");
			
			if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, false, false,
				true, false, false, maxDepth)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On Huawei's ultra power saving enable dialog!");
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Always false unless cameraTileAvailable is set. Only the English text is checked.
	 */
	private boolean tapPermissionReminder(List<CharSequence> rootNodeInfos) {
		if(!cameraTileAvailable)
			return false;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("Review app with");
			
			if(matchNodeTexts(rootNodeInfos, keywords, null, true, false, false, false, false, false)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on permission controller reminder warning notification!");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null, not an empty list, when the locale matches no branch, so callers must check
	 * for null. Some locales give two separate fragments instead of one phrase.
	 */
	private List<String> getAppInfoLabels() {
		List<String> labels = null;
		
		// Each locale test is a substring match and the first matching branch wins. A locale
		// string containing more than one of these codes always takes the earlier branch, so
		// reorder the branches with care.
		if(locale.contains("en")) {
			labels = new ArrayList<>(Collections.singletonList("App info"));
		}
		else if(locale.contains("ar")) {
			labels = new ArrayList<>();
			labels.add("التطبيق");
			labels.add("معلوم");
		}
		else if(locale.contains("es")) {
			labels = new ArrayList<>();
			labels.add("info");
			labels.add("ap");
		}
		else if(locale.contains("fr")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("de")) {
			labels = new ArrayList<>();
			labels.add("App");
			labels.add("Info");
		}
		else if(locale.contains("it")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("pt_PT")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("pt_BR")) {
			labels = new ArrayList<>();
			labels.add("Info");
			labels.add("app");
		}
		else if(locale.contains("nl")) {
			labels = new ArrayList<>();
			labels.add("App");
			labels.add("Info");
		}
		else if(locale.contains("cs")) {
			labels = new ArrayList<>(Collections.singletonList("O aplikaci"));
		}
		else if(locale.contains("ja")) {
			labels = new ArrayList<>(Collections.singletonList("アプリ情報"));
		}
		else if(locale.contains("zh_CN")) {
			labels = new ArrayList<>(Collections.singletonList("应用信息"));
		}
		else if(locale.contains("zh_TW")) {
			labels = new ArrayList<>(Collections.singletonList("應用程式資訊"));
		}
		else if(locale.contains("ru")) {
			labels = new ArrayList<>(Collections.singletonList("О приложении"));
		}
		else if(locale.contains("tr")) {
			labels = new ArrayList<>(Collections.singletonList("Uygulama bilgileri"));
		}
		else if(locale.contains("bg")) {
			labels = new ArrayList<>(Collections.singletonList("Информация за прилож"));
		}
		else if(locale.contains("sv")) {
			labels = new ArrayList<>();
			labels.add("info");
			labels.add("app");
		}
		else if(locale.contains("ro")) {
			labels = new ArrayList<>(Collections.singletonList("Informații despre aplicații"));
		}
		else if(locale.contains("hu")) {
			labels = new ArrayList<>(Collections.singletonList("Alkalmazásinfó"));
		}
		else if(locale.contains("pl")) {
			labels = new ArrayList<>(Collections.singletonList("aplikacji"));
		}
		
		return labels;
	}
	
	/**
	 * Every node matching "Lock Me Out" is treated as a card. The dismiss control is searched for
	 * under that node's parent, not under the node itself.
	 */
	private void dismissLmoCard(AccessibilityNodeInfo rootNodeInfo) {
		Utils.logDebug("LockMeOut.DetectionAccessibilityService", "scanForLMOCardOnSecurityAndPrivacyAndDismissIfNecessary()");
		
		List<String> keywords = Collections.singletonList("Lock Me Out");
		List<AccessibilityNodeInfo> matchingNodeInfos=findNodesMatching(rootNodeInfo, keywords, false, false, false, false, false, false, false, false, true, true, false, false, false, false, 40);
		
		if(matchingNodeInfos.isEmpty())
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Did not find LMO card");
		else {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Found "+matchingNodeInfos.size()+" LMO cards");

			List<AccessibilityNodeInfo> dismissButtons=new ArrayList<>();
			
			for(AccessibilityNodeInfo matchingNodeInfo : matchingNodeInfos) {
				AccessibilityNodeInfo parent=matchingNodeInfo.getParent();
				
				// A match with no parent has no card to search and is skipped.
				if(parent!=null)
					dismissButtons.addAll(findNodesByText(parent, Collections.singletonList("issue_card_dismiss"), true, true, false, false, false, false, 40));
			}
			
			if(dismissButtons.isEmpty())
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Could not find dismiss button!");
			else {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Found "+dismissButtons.size()+" dismiss buttons for LMO cards");
				
				// Every button found is clicked, and the click result is only logged, not checked.
				for(AccessibilityNodeInfo dismissButton : dismissButtons)
					Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Clicked dismiss button on LMO card: "+dismissButton.performAction(AccessibilityNodeInfo.ACTION_CLICK));
			}
		}
	}
	
	/**
	 * Returns false without scanning any window when the locale has no entry. Dutch gets two
	 * alternative labels.
	 */
	private boolean tapPowerOff(List<CharSequence> rootNodeInfos) {
		List<String> keywords = new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("Power off");
		}
		else if(locale.contains("ar")) {
			keywords.add("إطفاء");
		}
		else if(locale.contains("es")) {
			keywords.add("Apagar");
		}
		else if(locale.contains("fr")) {
			keywords.add("Éteindre");
		}
		else if(locale.contains("de")) {
			keywords.add("Ausschalten");
		}
		else if(locale.contains("it")) {
			keywords.add("Spegni");
		}
		else if(locale.contains("pt_PT"))
			keywords.add("Desligar");
		else if(locale.contains("pt_BR"))
			keywords.add("Desligar");
		else if(locale.contains("nl")) {
			keywords.add("Uitzetten");
			keywords.add("Uitschakelen");
		}
		else if(locale.contains("cs"))
			keywords.add("Vypnout");
		else if(locale.contains("ja"))
			keywords.add("電源を切る");
		else if(locale.contains("zh_CN"))
			keywords.add("关机");
		else if(locale.contains("zh_TW"))
			keywords.add("關機");
		else if(locale.contains("ru"))
			keywords.add("Выключить");
		else if(locale.contains("tr"))
			keywords.add("Kapat");
		else if(locale.contains("bg"))
			keywords.add("Изключване");
		else if(locale.contains("sv"))
			keywords.add("Stäng av");
		else if(locale.contains("ro"))
			keywords.add("Oprește");
		else if(locale.contains("hu"))
			keywords.add("Kikapcsolás");
		else if(locale.contains("pl"))
			keywords.add("Wyłącz");
		else
			return false;
		
		// Called with different flags than tapRestart and the other tap methods; keep the flag
		// order exactly as the helper expects.
		if(matchNodeTexts(rootNodeInfos, keywords, null, false, false, false, false, false, false)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Power off!");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns -1 when the event is null, when no current window has the event's window id, or when
	 * that window's task id cannot be parsed.
	 */
	private int getTaskIdFromEvent(AccessibilityEvent event) {
		if(event==null)
			return -1;
		
		int windowId=event.getWindowId();
		
		for(AccessibilityWindowInfo window : getWindows()) {
			if(window.getId()==windowId)
				return parseTaskId(window);
		}
		
		return -1;
	}
	
	/**
	 * Returns false without scanning for unsupported locales. Some locales give one phrase and
	 * others give two separate words.
	 */
	private boolean detectLanguagesPage(AccessibilityNodeInfo rootNodeInfo) {
		final int maxDepth=40;
		
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("add");
			keywords.add("language");
		}
		else if(locale.contains("ar"))
			keywords.add("إضافة لغة");
		else if(locale.contains("es")) {
			keywords.add("Agregar");
			keywords.add("idioma");
		}
		else if(locale.contains("fr")) {
			keywords.add("Ajouter");
			keywords.add("langue");
		}
		else if(locale.contains("de"))
			keywords.add("Sprache hinzufügen");
		else if(locale.contains("it")) {
			keywords.add("Aggiungi");
			keywords.add("lingua");
		}
		else if(locale.contains("pt_PT")) {
			keywords.add("Adicionar");
			keywords.add("idioma");
		}
		else if(locale.contains("pt_BR")) {
			keywords.add("Adicionar");
			keywords.add("idioma");
		}
		else if(locale.contains("nl"))
			keywords.add("Taal toevoegen");
		else if(locale.contains("cs"))
			keywords.add("Přidat jazyk");
		else if(locale.contains("ja"))
			keywords.add("言語を追加");
		else if(locale.contains("zh_CN"))
			keywords.add("添加语言");
		else if(locale.contains("zh_TW"))
			keywords.add("新增語言");
		else if(locale.contains("ru"))
			keywords.add("Добавить язык");
		else if(locale.contains("tr"))
			keywords.add("Dil ekle");
		else if(locale.contains("bg")) {
			keywords.add("Добавяне");
			keywords.add("език");
		}
		else if(locale.contains("sv")) {
			keywords.add("Lägg");
			keywords.add("språk");
		}
		else if(locale.contains("ro")) {
			keywords.add("Adaugă");
			keywords.add("limbă");
		}
		else if(locale.contains("hu"))
			keywords.add("Nyelv hozzáadása");
		else if(locale.contains("pl"))
			keywords.add("Dodaj język");
		else
			return false;
		
		if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, true, false, true, true, false, maxDepth)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On languages page!");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Only English is handled; every other locale returns false.
	 */
	private boolean tapPrivateDns(List<CharSequence> rootNodeInfos) {
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("Private DNS");
			
			if(matchNodeTexts(rootNodeInfos, keywords, null, true, true, false, false, false, false)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on \"Private DNS\"!");
				
				return true;
			}
		}
		
		return false;
	}
	
	// The task id is not exposed publicly, so it is read from the window's string form
	private int parseTaskId(AccessibilityWindowInfo window) {
		if(window==null)
			return -1;
		
		// The pattern accepts an optional minus sign and needs a word boundary before "taskId", so
		// "taskId=42" gives 42 and "taskId=-1" gives -1, while a longer key ending in "taskId"
		// does not match. A digit run too large for an int throws NumberFormatException and also
		// yields -1.
		Matcher matcher=Pattern.compile("\\btaskId=(-?\\d+)").matcher(window.toString());
		
		if(matcher.find()) {
			try {
				String taskIdString=matcher.group(1);
				
				if(taskIdString==null)
					return -1;
				
				return Integer.parseInt(taskIdString);
			}
			catch(NumberFormatException e) {
				return -1;
			}
		}
		
		return -1;
	}
	
	/**
	 * Runs only on OnePlus or Oppo devices, and only for English.
	 */
	private boolean detectOnePlusUninstallDialog(AccessibilityNodeInfo rootNodeInfo) {
		if (!isOnePlus && !isOppo)
			return false;
		
		final int maxDepth=40;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("uninstall");
			keywords.add("Lock Me Out");
			
			if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, false, false,
				true, true, false, maxDepth)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On OnePlus' uninstall dialog!");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only English is handled; every other locale returns false.
	 */
	private boolean tapRemoveAccount(List<CharSequence> rootNodeInfos) {
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("Remove account");
			
			if(matchNodeTexts(rootNodeInfos, keywords, null, true, true, false, false, false, false)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Remove account!");
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Counts descendants only: the node passed in is not counted, so a root with two leaf children
	 * returns 2. Null children are skipped and not counted. Each child is recycled here, but the
	 * caller keeps ownership of the node it passed in.
	 */
	private int countNodes(AccessibilityNodeInfo nodeInfo) {
		if(nodeInfo==null)
			return 0;
		
		int count=0;
		
		for(int i=0, childCount=nodeInfo.getChildCount(); i<childCount; i++) {
			AccessibilityNodeInfo childNodeInfo=nodeInfo.getChild(i);
			
			if(childNodeInfo!=null) {
				count++;
				count+=countNodes(childNodeInfo);
				// Recycle only after the recursive call has finished walking this child's subtree.
				childNodeInfo.recycle();
			}
		}
		
		return count;
	}

	/**
	 * Always false once android14Unlocked is set. Only English is checked.
	 */
	private boolean detectPixelSecurityPage(AccessibilityNodeInfo rootNodeInfo) {
		if(android14Unlocked)
			return false;
			
		final int maxDepth=40;
		
		List<String> keywords = new ArrayList<>();

		if(locale.contains("en")) {
			keywords.add("Go to settings");
			keywords.add("Set up");

			if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, true, false, false,
				false, false, false, maxDepth)) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On My Pixel page that can take us to S&P!");

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Unsupported locales return false before any window is scanned.
	 */
	private boolean tapRestart(List<CharSequence> rootNodeInfos) {
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en"))
			keywords.add("Restart");
		else if(locale.contains("ar"))
			keywords.add("إعادة التشغيل");
		else if(locale.contains("es"))
			keywords.add("Reiniciar");
		else if(locale.contains("fr"))
			keywords.add("Redémarrer");
		else if(locale.contains("de"))
			keywords.add("Neustart");
		else if(locale.contains("it"))
			keywords.add("Riavvia");
		else if(locale.contains("pt_PT"))
			keywords.add("Reiniciar");
		else if(locale.contains("pt_BR"))
			keywords.add("Reiniciar");
		else if(locale.contains("nl"))
			keywords.add("Opnieuw opstarten");
		else if(locale.contains("cs"))
			keywords.add("Restartovat");
		else if(locale.contains("ja"))
			keywords.add("再起動");
		else if(locale.contains("zh_CN"))
			keywords.add("重启");
		else if(locale.contains("zh_TW"))
			keywords.add("重新啟動");
		else if(locale.contains("ru"))
			keywords.add("Перезапустить");
		else if(locale.contains("tr"))
			keywords.add("Yeniden başlat");
		else if(locale.contains("bg"))
			keywords.add("Рестартиране");
		else if(locale.contains("sv"))
			keywords.add("Starta om");
		else if(locale.contains("ro"))
			keywords.add("Repornește");
		else if(locale.contains("hu"))
			keywords.add("Újraindítás");
		else if(locale.contains("pl"))
			keywords.add("Uruchom ponownie");
		else
			return false;
		
		if(matchNodeTexts(rootNodeInfos, keywords, null, true, false, false, false, false, false)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on Restart!");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Application windows and windows of type -1 are always kept. System windows are kept only
	 * with the first flag and accessibility overlays only with the second. The result is a new
	 * list and is empty when there are no windows.
	 */
	private List<AccessibilityWindowInfo> getRelevantWindows(boolean includeSpecificSystemWindows, boolean includeSpecificTouchExplorationWindows) {
		List<AccessibilityWindowInfo> result=new ArrayList<>();
		
		for(AccessibilityWindowInfo window : getWindows()) {
			int type=window.getType();
			
			// -1 is an undefined window type
			if(type==AccessibilityWindowInfo.TYPE_APPLICATION
			   || (includeSpecificSystemWindows && type==AccessibilityWindowInfo.TYPE_SYSTEM)
			   || type==-1
			   || (includeSpecificTouchExplorationWindows && type==AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY))
				result.add(window);
		}
		
		return result;
	}
	
	/**
	 * Keywords are word fragments, not whole phrases, so inflected forms still match. Japanese
	 * gives two fragments where most locales give three. Unsupported locales return false without
	 * scanning.
	 */
	private boolean detectResetAppPreferencesDialog(AccessibilityNodeInfo rootNodeInfo) {
		final int maxDepth=40;
		
		List<String> keywords=new ArrayList<>();
		
		if(locale.contains("en")) {
			keywords.add("reset");
			keywords.add("preferences");
			keywords.add("disabled");
		}
		else if(locale.contains("ar")) {
			keywords.add("إعادة ضب");
			keywords.add("عدادات المفضّلة");
			keywords.add("غير المفعّلة");
		}
		else if(locale.contains("es")) {
			keywords.add("recuperarán");
			keywords.add("preferencias");
			keywords.add("inhabilitadas");
		}
		else if(locale.contains("fr")) {
			keywords.add("réinitialis");
			keywords.add("préférences");
			keywords.add("désactivées");
		}
		else if(locale.contains("de")) {
			keywords.add("zurückgesetzt");
			keywords.add("Einstellungen");
			keywords.add("Deaktivierung");
		}
		else if(locale.contains("it")) {
			keywords.add("reimpostate");
			keywords.add("preferenze");
			keywords.add("disattivate");
		}
		else if(locale.contains("pt_PT")) {
			keywords.add("repor");
			keywords.add("preferências");
			keywords.add("desativadas");
		}
		else if(locale.contains("pt_BR")) {
			keywords.add("redefinir");
			keywords.add("preferências");
			keywords.add("desativados");
		}
		else if(locale.contains("nl")) {
			keywords.add("gereset");
			keywords.add("voorkeuren");
			keywords.add("Uitgezette");
		}
		else if(locale.contains("cs")) {
			keywords.add("resetujete");
			keywords.add("předvolby");
			keywords.add("deaktivované");
		}
		else if(locale.contains("ja")) {
			keywords.add("設定がすべてリセ");
			keywords.add("無効化さ");
		}
		else if(locale.contains("zh_CN")) {
			keywords.add("重置");
			keywords.add("偏好设");
			keywords.add("已停用的");
		}
		else if(locale.contains("zh_TW")) {
			keywords.add("重設");
			keywords.add("有偏好");
			keywords.add("已停用的");
		}
		else if(locale.contains("ru")) {
			keywords.add("сброшены");
			keywords.add("настройки");
			keywords.add("отключенные");
		}
		else if(locale.contains("tr")) {
			keywords.add("sıfırlayacaktır");
			keywords.add("tercihleri");
			keywords.add("Devre dışı bırakılan");
		}
		else if(locale.contains("bg")) {
			keywords.add("нулира");
			keywords.add("предпочитания");
			keywords.add("деактивираните");
		}
		else if(locale.contains("sv")) {
			keywords.add("återställer");
			keywords.add("inställningar");
			keywords.add("inaktiverade");
		}
		else if(locale.contains("ro")) {
			keywords.add("reset");
			keywords.add("preferințele");
			keywords.add("dezactivate");
		}
		else if(locale.contains("hu")) {
			keywords.add("visszaállítja");
			keywords.add("beállítást");
			keywords.add("Letiltott");
		}
		else if(locale.contains("pl")) {
			keywords.add("zresetuje");
			keywords.add("ustawienia");
			keywords.add("wyłączonych");
		}
		else
			return false;
		
		if(hasMatchingNodeInfo(rootNodeInfo, keywords, false, false, false, false, true, false, true, false, false, maxDepth)) {
			Utils.logDebug("LockMeOut.DetectionAccessibilityService", "On \"Reset app preferences\" dialog!");
			
			return true;
		}
		
		return false;
	}


    /**
     * Returns true only on Samsung devices when the clicked text matches the localized "Appear on
     * top" label. Locale matching is a substring test, checked for "en" first and then "de". Any
     * other locale returns false without inspecting the text.
     */
    private boolean clickSamsungAppearOnTop(List listEventText) {
        if (!isSamsung) {
            return false;
        }

        List includedTexts = new ArrayList();
        if (locale.contains("en"))
            includedTexts.add("Appear on top");
        else if (locale.contains("de"))
            includedTexts.add("Am Anfang anzeigen");
        else
            return false;

        if (matchNodeTexts(listEventText, includedTexts, null, true, false, false, false, false, false)) {
            Utils.logDebug(TAG, "Tapped on Samsung's \"Appear on top\"!");
            return true;
        }

        return false;
    }

    /**
     * Applies the result of an online check carried in the bundle. Missing keys read as false.
     */
    public void applyOnlineState(Bundle bundle) {
        Utils.logDebug(TAG, "UPPS()");

        // Unbinding happens first, before the activation state is recomputed.
        unbindIabService();

        boolean wasActive = areActive;
        areActive = Utils.isBillingUnlocked(this, true, bundle.getBoolean("onlineCSuccessful"), bundle.getBoolean("a_des_cuiat"), preferences, preferenceGroup);

        // The uninstall flag update and the broadcast happen only when the activation state
        // actually changes, so repeated identical results send nothing.
        if (areActive != wasActive) {
            updatePasswordProtectUninstallFlag();
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("areP", areActive);
            Utils.sendBroadcastWithExtras(this, "com.ralnora.lockmeout.are", bundle2);
        }

        // The alarm is rescheduled on every active result, even when the state did not change.
        if (areActive) {
            scheduleCheckPAlarm();
        }
    }

    /**
     * Handles every accessibility event in a fixed order. First a deferred continuation, then
     * touch tracking, then click interception by package, and finally detection. The order matters
     * because the null-package return sits between those stages.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        // A pending continuation takes priority over rafrPending, and at most one of them runs per
        // event. Either runs only while the screen is on and the keyguard is gone, unless
        // hasStartingTaskId() reports a task. This is how work deferred at the lock screen resumes
        // on the first event after unlocking.
        if ((pendingContinuation != null || rafrPending) && powerManager.isScreenOn() && (!isScreenLockedNow() || hasStartingTaskId())) {
            if (pendingContinuation != null) {
                Utils.logDebug(TAG, "Accessibility event fired to continue NAFPS");
                pendingContinuation.run();
            } else if (rafrPending) {
                Utils.logDebug(TAG, "Accessibility event fired to continue RAFR");
                retryRemoveAppFromRecentApps();
            }
        }

        int eventType = event.getEventType();

        // Touch tracking only runs while ignoreBlockedStatus or lockScreenPaused is set.
        // 0x00100000 and 0x00200000 are AccessibilityEvent.TYPE_TOUCH_INTERACTION_START and _END.
        // A start after homeScreenInterrupted, or an end after gestureCompleted, clears that flag
        // instead of recording a user touch. Any other end marks the launcher as interrupted.
        if (powerManager.isScreenOn() && (ignoreBlockedStatus || lockScreenPaused)) {
            if (eventType == 0x00100000) {
                Utils.logDebug(TAG, "Touch event - start");

                if (homeScreenInterrupted) {
                    Utils.logDebug(TAG, "Ignoring touch start, likely our gesture");
                    homeScreenInterrupted = false;
                } else {
                    gestureStarted = true;
                }
            } else if (eventType == 0x00200000) {
                Utils.logDebug(TAG, "Touch event - end");

                if (gestureCompleted && !homeScreenInterrupted) {
                    Utils.logDebug(TAG, "Ignoring touch end, likely our gesture");
                    gestureCompleted = false;
                } else {
                    launcherInterrupted = true;
                }
            }
        }

        CharSequence eventPackageName = event.getPackageName();

        // Events without a package stop here. They still reach the continuation and touch tracking
        // above, but never the click handling or detection below.
        if (eventPackageName == null) {
            return;
        }

        String evPkgStr = eventPackageName.toString();

        // This applies to every event type, not only clicks, for packages in pendingLaunchers.
        if (powerManager.isScreenOn() && detectionEnabled && !allowingPermissionGrant && pendingLaunchers.contains(evPkgStr)) {
            setOverlayDelay(true);
        }


        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {

            Utils.logDebug(TAG, "Click or long-click event in pkg: [" + evPkgStr + "], listEventText: "
                    + event.getText() + ", contentDescription: " + event.getContentDescription());

            // Precedence: (detectionEnabled && !allowingPermissionGrant) ||
            // anyCurrentLockoutsRestricted. A restricted lockout enables click handling even while
            // detection is off or a permission grant is being allowed. In every case the package
            // must be in allLaunchers.
            if ((detectionEnabled && !allowingPermissionGrant || anyCurrentLockoutsRestricted) && allLaunchers.contains(evPkgStr)) {
                List listEventText = event.getText();

                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {

                    Utils.logDebug(TAG, "View clicked within tampering package: [" + evPkgStr + "], listEventText: [" + listEventText + "]");

                    // Settings, settings search and the Pixel launcher share one set of checks.
                    if (evPkgStr.equals("com.android.settings")
                            || evPkgStr.equals("com.google.android.settings.intelligence")
                            || evPkgStr.equals("com.android.settings.intelligence")
                            || evPkgStr.equals("com.google.android.apps.nexuslauncher")
                            || evPkgStr.equals("com.amazon.settings")) {

                        if (clickSecurityAndPrivacy(listEventText, event.getClassName())) {
                            // SDK 34 is Android 14. Until android14Unlocked is set, the Android 14
                            // path uses a different set of navigateAwayFromSettings flags from
                            // older releases.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !android14Unlocked) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, evPkgStr.equals("com.google.android.settings.intelligence") || evPkgStr.equals("com.android.settings.intelligence"), false, false, false, false, false, false, false, false);
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (!evPkgStr.equals("com.google.android.apps.nexuslauncher") && tapLockMeOut(listEventText)
                                || tapMultipleUsers(listEventText) || tapDateTime(listEventText) || tapAccessibilityUsage(listEventText)
                                || clickDeviceAdmin(listEventText)
                                || tapDeactivateDeviceAdmin(listEventText, event.getSource())
                                || tapAppLocationPermissions(listEventText) || tapLocationPermissionManager(listEventText)
                                || tapAppNotifications(listEventText)
                                || clickFactoryReset(listEventText)
                                || tapDeveloperOptions(listEventText) || clickUsbDebugging(listEventText)
                                || tapWirelessDebugging(listEventText, event.getContentDescription())
                                || tapMockLocationApp(listEventText) || tapRemoveAccount(listEventText)
                                || clickExternalDisplays(listEventText)
                                || clickResetAccessibility(listEventText)
                                || clickResetAllSettings(listEventText)
                                || tapSamsungShortcutPicker(listEventText) || clickSamsungNotificationAccess(listEventText) || clickSamsungAppearOnTop(listEventText)
                                || clickSamsungCoverApps(listEventText, event.getContentDescription())
                                || clickSamsungConnectedDisplay(listEventText) || tapPerformanceOptimization(listEventText)
                                || tapAutoLaunch(listEventText)) {

                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);

                        } else if (anyCurrentLockoutsRestricted && (tapPrivateDns(listEventText))) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);
                            gestureDetected = true;
                        }

                    } else if (evPkgStr.equals("com.google.android.apps.tips")) {
                        if (clickPixelTipsSetUp(listEventText)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !android14Unlocked) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }
                        }

                    } else if (evPkgStr.equals("com.google.android.permissioncontroller")
                            || evPkgStr.equals("com.android.permissioncontroller")
                            || evPkgStr.equals("com.samsung.accessibility")
                            || evPkgStr.equals("com.android.settingsaccessibility")
                            || evPkgStr.equals("com.miui.securitycenter")) {

                        if (tapLockMeOut(listEventText) || tapSamsungShortcutPicker(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);

                        } else if (evPkgStr.equals("com.miui.securitycenter") && tapBackgroundAutostart(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.android.systemui")) {
                        // These are read once and reused across the checks below.
                        CharSequence contentDescription = event.getContentDescription();
                        CharSequence className = event.getClassName();

                        if (clickSecurityAndPrivacy(listEventText, className)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !android14Unlocked) {
                                // Locked keyguard on Android 14 and up: nothing happens now. The
                                // runnable is run by a later event, once the screen is on and
                                // unlocked, with no extra delay (0).
                                if (keyguardManager.isKeyguardLocked()) {
                                    // Wait for the next event after unlocking before leaving the screen
                                    pendingContinuation = new Runnable() {
                                        @Override
                                        public void run() {
                                            int taskId = getTaskIdFromEvent(event);
                                            navigateAwayFromSettings(taskId, false, 0, true, false, false, false, false, false, false, false, false, false, false, false, false);
                                        }
                                    };
                                } else {
                                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);
                                }
                            } else if (!keyguardManager.isKeyguardLocked()) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (tapPermissionReminder(listEventText)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !android14Unlocked) {
                                if (keyguardManager.isKeyguardLocked()) {
                                    pendingContinuation = new Runnable() {
                                        @Override
                                        public void run() {
                                            int taskId = getTaskIdFromEvent(event);
                                            navigateAwayFromSettings(taskId, false, 0, true, false, false, false, false, false, false, false, false, true, false, false, false);
                                        }
                                    };
                                } else {
                                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);
                                }
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (clickDisplayOverOtherAppsWarning(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, true, true, false, false, false, false, false, false, false, false, false);

                        } else if (tapCameraMicInUseBubble(contentDescription)) {
                            if (!keyguardManager.isKeyguardLocked()) {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (keyguardManager.isKeyguardLocked() && clickFactoryReset(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, true, false, false);

                        } else if (tapLocationAccessPopup(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, true, true, false);

                        } else if (tapActiveApps(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, true, false, false, false, false, true, false, false);

                        } else if (tapHuaweiUltraBatterySaver(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);

                        } else if (clickPowerModeTile(contentDescription)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.google.android.apps.nbu.files")) {
                        if (tapLockMeOut(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, false, false, false, false);

                        } else if (tapMoreOptionsInFilesApp(listEventText, event.getSource())) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.google.android.packageinstaller") && tapManageDeviceAdminNotification(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, false, false, false, false, false, false, true, false, false, false);

                    } else if (evPkgStr.equals("android")) {
                        // The edit shortcuts Done button is the only case that sets the last
                        // navigateAwayFromSettings flag.
                        if (clickEditShortcutsDone(listEventText, event.getSource())) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, false, false, true);

                        } else if (tapSamsungShortcutPicker(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, false, false, false, true, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.google.android.apps.wellbeing") && tapManageNotifications(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                    }

                    // This is a separate if, not part of the else-if chain above. It is checked
                    // for every click in a launcher package, so a package that also matched an
                    // earlier branch can trigger a second navigateAwayFromSettings call for the
                    // same event.
                    if (installedLaunchers.contains(evPkgStr)) {
                        if (tapAppInfo(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, false, true, false, false, false, false, false);
                        } else if (detectLockMeOutIconTap(listEventText, event.getSource())) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, true, false, false, false, false, false, false, false, false, false, false);
                        } else if (clickSamsungDisableButton(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, false, false, false, false, false, false, false, false, true, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.samsung.android.lool")) {
                        if (tapLockMeOut(listEventText) || clickSamsungMaintenanceMode(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.huawei.systemmanager")) {
                        if (tapLockMeOut(listEventText) || tapHuaweiPrivateSpace(listEventText) || tapHuaweiAppLaunch(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.vivo.abe")) {
                        if (tapLockMeOut(listEventText) || tapVivoBackgroundPower(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, false, false, true, false, false, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.vivo.systemuiplugin")) {
                        if (tapVivoMiniScreen(listEventText)) {
                            // Uses a 4000 ms delay, four times the usual 1000 ms.
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 4000, true, false, false, false, false, true, false, false, false, false, false, false, false);
                        }

                    } else if (evPkgStr.equals("com.oplus.battery") && tapLockMeOut(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, true, false, false, false, false, false, false, false, false, false);
                    }

                } else if (installedLaunchers.contains(evPkgStr)) {
                    // This only fires when the event carries at most two text entries, and it
                    // navigates with no delay.
                    if (listEventText.size() <= 2 && tapLockMeOut(listEventText)) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 0, false, false, false, false, false, false, false, false, false, false, false, false, false);

                    } else if (detectLockMeOutIconTap(listEventText, event.getSource())) {
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, true, false, false, false, false, false, false, false, false, false, false);
                    }

                } else if (evPkgStr.equals("com.android.systemui") || evPkgStr.equals("android")) {
                    if (tapRestart(listEventText) || tapPowerOff(listEventText)) {
                        // The fifth argument depends on the device, true only on Samsung.
                        navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, true, isSamsung, false, false, false, false, false, false, false, false, true, true, false);

                    } else if (evPkgStr.equals("com.android.systemui")) {
                        if (clickSecurityAndPrivacy(listEventText, event.getClassName())
                                || tapCameraAccess(listEventText, event.getClassName()) || tapMicAccessTile(listEventText, event.getClassName())) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !android14Unlocked) {
                                if (keyguardManager.isKeyguardLocked()) {
                                    pendingContinuation = new Runnable() {
                                        @Override
                                        public void run() {
                                            int taskId = getTaskIdFromEvent(event);
                                            navigateAwayFromSettings(taskId, false, 0, false, false, false, false, false, false, false, false, false, true, false, false, false);
                                        }
                                    };
                                } else {
                                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, false, false, false, true, false, false, false);
                                }
                            } else {
                                navigateAwayFromSettings(getTaskIdFromEvent(event), false, 1000, false, false, false, false, false, false, true, false, false, false, false, false, false);
                            }

                        } else if (tapLongLmoNotification(listEventText)) {
                            navigateAwayFromSettings(getTaskIdFromEvent(event), false, 500, true, false, false, false, false, false, false, false, false, false, true, true, false);
                        }
                    }

                } else if (evPkgStr.equals("com.google.android.apps.nbu.files") && tapLockMeOut(listEventText)) {
                    navigateAwayFromSettings(getTaskIdFromEvent(event), false, 0, true, false, false, false, false, false, false, false, false, false, false, false, false);
                }
            }
        }

        if (powerManager.isScreenOn()) {
            // Precedence splits this into three cases. A window state change runs detection if any
            // detection mode is on. A content change runs it in three situations: app detection or
            // blocking is on, more than one window is active and the package is not systemui; or
            // the package is a pending launcher; or it is a watched browser. A click or long click
            // runs it only when clickRecheckEnabled and app detection or blocking is on.
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && (appDetectionActive || detectionEnabled || appBlockingEnabled || browserCheckEnabled)
                    || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && ((appDetectionActive || appBlockingEnabled) && activeWindows.size() > 1 && !evPkgStr.equals("com.android.systemui") || detectionEnabled && !allowingPermissionGrant && pendingLaunchers.contains(evPkgStr) || browserCheckEnabled && browserPackageNames.contains(evPkgStr))
                    || (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) && clickRecheckEnabled && (appDetectionActive || appBlockingEnabled)) {

                // Content changes never request the early exit check; window state changes always
                // do, and clicks do when clickRecheckEnabled.
                boolean doEarlyExitCheck = (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) || clickRecheckEnabled && (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
                runDetection(doEarlyExitCheck, false, 6);
            }
        }
    }

    /**
     * Runs on rotation and other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.logDebug(TAG, "onConfigurationChanged()");
        Utils.logDebug(TAG, "Orientation: " + ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape"));

        // configChanged is recorded only while RAFR or NAFPS state is active. Changes at other
        // times leave it untouched.
        if (lockScreenPaused || ignoreBlockedStatus) {
            Utils.logDebug(TAG, "Detected config change while RAFR or NAFPS!");
            configChanged = true;
        }

        // The screen size must be refreshed before the overlay is resized, because
        // updateOverlayDimensions reads screenSize. For example, after a rotation the x and y
        // values swap.
        updateRealScreenSize(windowManager.getDefaultDisplay());
        updateOverlayDimensions(screenSize.x, screenSize.y);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onCreate()");

        preferences = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        preferenceGroup = preferences.createEditor("LockMeOut.DetectionAccessibilityService");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            shortcutManager = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
        }

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(getApplicationContext(), AdminReceiver.class);
        packageManager = getPackageManager();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        isSamsung = android.os.Build.MANUFACTURER.toLowerCase().contains("samsung");

        isOnePlus = android.os.Build.MANUFACTURER.toLowerCase().contains("oneplus");

        isOppo = android.os.Build.MANUFACTURER.toLowerCase().contains("oppo");

        huaweiMenuWorkaroundEnabled = android.os.Build.MANUFACTURER.toLowerCase().contains("huawei");

        isVivo = android.os.Build.MANUFACTURER.toLowerCase().contains("vivo");

        isHonor = android.os.Build.MANUFACTURER.toLowerCase().contains("honor");

        cameraTileAvailable = android.os.Build.MANUFACTURER.toLowerCase().contains("google");

        locale = Resources.getSystem().getConfiguration().getLocales().get(0).toString();

        detectionIntervalMs = 250;

        ignoreAppCountChange = true;

        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent("com.ralnora.lockmeout.ALARM_CHECK_P"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // main thread handler
        handler = new Handler(Looper.getMainLooper());

        detectionHandler = new Handler(Looper.getMainLooper());
        detectionRunnable = new Runnable() {
            @Override
            public void run() {
                runDetection(false, false, 1);
            }
        };

        backgroundHandler = new Handler();

        delayHandler = new Handler(Looper.getMainLooper());
        appDetectionDelayRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "App detection delay is over");
                appDetectionDelayActive = false;
                runDetection(false, true, 2);
            }
        };

        activeLockPackages = new ArrayList();
        monitoredPackages = new ArrayList();
        activeWindows = new ArrayList();
        previousPackageNamesDetected = new ArrayList();
        packageNamesDetectedWithoutUpdate = new ArrayList();
        recentUsagePackageNames = new ArrayList();
        startingTaskIds = new ArrayList();
        newPackageNamesWhileNavigating = new ArrayList();
        detectedTaskIds = new ArrayList();

        prefsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (uri == null || uri.getPathSegments().get(0).equals("LockMeOut.DetectionAccessibilityService")) return;
                String type = uri.getPathSegments().get(1);
                List<String> prefKeys = new Gson().fromJson(type, new TypeToken<List<String>>(){}.getType());
                prefKeys = prefKeys == null ? new ArrayList<>() : prefKeys;
                for (String prefKey : prefKeys) {
                    if (accessibilityEnabled) {
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Restoring from backup, ignoring pref change");
                        return;
                    }
                    switch (prefKey) {
                        case "dailyLocking": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            allowUsageCheck = preferences.getBoolean(prefKey, true);
                            refreshListCurrentLockouts();
                            updateWebsitesToBlock();
                            break;
                        }
                        case "usageBasedLockoutsEnabled": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            usageBasedLockoutsEnabled = preferences.getBoolean(prefKey, true);
                            updateWebsitesToBlock();
                            break;
                        }
                        case "lockoutPeriods": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            refreshListLockouts();
                            updateWebsitesToBlock();
                            break;
                        }
                        case "lockScreenWhenBlocking": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            lockScreenWhenBlocking = preferences.getBoolean(prefKey, false);
                            break;
                        }
                        case "hideFromRecents": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            hideFromRecents = preferences.getBoolean(prefKey, false);
                            break;
                        }
                        case "removeBlockedAppsFromRecents": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            removeBlockedAppsFromRecents = preferences.getBoolean(prefKey, false);
                            break;
                        }
                        case "monitorUsage": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            appDetectionActive = preferences.getBoolean(prefKey, true);

                            if ((!appBlockingEnabled) && (appDetectionActive)) {
                                forceDetectWindows = true;
                                runDetection(false, false, 3);
                            }

                            break;
                        }
                        case "listUsageRules": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            refreshListUsageRules();
                            updateWebsitesToBlock();
                            break;
                        }
                        case "passwordProtectUninstall": {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "prefKey [" + prefKey + "] was changed");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updatePasswordProtectUninstallFlag();
                                }
                            }, 1000);
                            break;
                        }
                    }
                }
            }
        };

        // detect screen off, screen on, user unlock, user present and language change
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that screen turned off");
                        if (activeWindows.size() > 1) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Multiple apps detected when screen turned off");
                            multipleAppsDetected = true;
                        }
                        if (ignoreBlockedStatus || lockScreenPaused) {
                            quickSettingsTileTapped = true;
                            if (skipNextScreenOffCheck) {
                                skipNextScreenOffCheck = false;
                            } else {
                                Utils.logWarning("LockMeOut.DetectionAccessibilityService","Did not get a chance to detect windows while screen was on. A task may have been launched without us detecting it");
                                newPackageNamesWhileNavigating.add("undetectedPackage_" + newPackageNamesWhileNavigating.size());
                            }
                        }
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that screen turned on");
                        forceDetectWindows = true;
                        runDetection(false, false, 4);
                        if (pendingContinuation != null && Utils.isLockTaskModeActive(activityManager)) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Accessibility event didn't fire to continue NAFPS!");
                            pendingContinuation.run();
                        }
                        break;
                    case Intent.ACTION_USER_UNLOCKED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that user unlocked encrypted storage");
                        removeAppInfoProtectionShortcut();
                        updateInstalledLaunchers();
                        updateBrowserPackageNames();
                        checkNullNodeApps();
                        bindIabService();
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that screen was unlocked");
                        if (pendingContinuation != null) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Accessibility event didn't fire to continue NAFPS!");
                            pendingContinuation.run();
                        }
                        if (rafrPending) {
                            Utils.logDebug("LockMeOut.DetectionAccessibilityService","Accessibility event didn't fire to continue RAFR!");
                            retryRemoveAppFromRecentApps();
                        }
                        break;
                    case Intent.ACTION_LOCALE_CHANGED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Locale changed");
                        locale = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","localeString: " + locale);
                        break;
                }
            }
        };

        // detect package changes
        packageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that a package was added!");
                        resetDetectionState();
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that a package was removed!");
                        resetDetectionState();
                        break;
                    case Intent.ACTION_PACKAGE_CHANGED:
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that a package was changed!");
                        resetDetectionState();
                        break;
                }
            }
        };

        // receive p check alarm
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                if (action.equals("com.ralnora.lockmeout.ALARM_CHECK_P")) {
                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving alarm intent to check p");
                    if (areActive && isLicenseStale() && (userManager == null || userManager.isUserUnlocked())) {
                        bindIabService();
                    } else if (!areActive) {
                        scheduleCheckPAlarm();
                    }
                }
            }
        };

        // receive control intents
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BaseBundle extras = intent.getExtras();
                if (action == null) return;
                switch (action) {
                    case "com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent to bind or unbind MonitorService");
                        if (extras != null) {
                            if (extras.getBoolean("running")) {
                                bindMonitorService();
                                if ((appDetectionActive || appBlockingEnabled) && (powerManager.isScreenOn()) && (!activeWindows.isEmpty())) {
                                    Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Sending apps already detected before MS asked to bind");
                                    sendDetectedPackageNamesToMonitorService(activeWindows, false);
                                }
                            } else {
                                unbindMonitorService();
                            }
                        }
                        break;
                    case "com.ralnora.lockmeout.are":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent that p changed");
                        if (extras != null) {
                            boolean areChanged = areActive != (areActive = extras.getBoolean("areP"));
                            if (areChanged) {
                                updatePasswordProtectUninstallFlag();
                                if (areActive) {
                                    scheduleCheckPAlarm();
                                }
                            }
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED":
                        if (extras != null) {
                            accessibilityEnabled = extras.getBoolean("sharedPrefsBeingAltered");
                            if (accessibilityEnabled) {
                                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent that shared prefs are being altered");
                            } else {
                                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Receiving intent that shared prefs are done being altered");
                                areActive = Utils.isBillingUnlocked(DetectionAccessibilityService.this, false, false, false, preferences, preferenceGroup);
                                initializeFromSharedPrefs();
                            }
                        }
                        break;
                    case "com.ralnora.lockmeout.INTENT_ALLOW_GETTING_PERMISSION":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent to allow getting permission");
                        allowingPermissionGrant = true;
                        break;
                    case "com.ralnora.lockmeout.TRYING_TO_DISABLE_DEVICE_ADMIN":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent that device admin is trying to be disabled!");
                        if (detectionEnabled && !allowingPermissionGrant) {
                            navigateAwayFromSettings(-1, false, 500, true, false, false, false, false, false, false, false, false, true, false, false, false);
                        }
                        break;
                    case "com.ralnora.lockmeout.GO_HOME":
                        Utils.logDebug("LockMeOut.DetectionAccessibilityService","Receiving intent to go home!");
                        goHomeIfIdle();
                        break;
                }
            }
        };

        allLaunchers = Utils.getSystemPackageNames();

        // settings, permission and installer packages
        pendingLaunchers = new ArrayList();
        pendingLaunchers.add("com.android.settings");
        pendingLaunchers.add("com.miui.securitycenter");
        pendingLaunchers.add("com.google.android.permissioncontroller");
        pendingLaunchers.add("com.android.permissioncontroller");
        pendingLaunchers.add("com.huawei.systemmanager");
        pendingLaunchers.add("com.google.android.apps.tips");
        pendingLaunchers.add("com.google.android.packageinstaller");

        nullNodePackages = new ArrayList();
        nullNodePackages.add("net.mullvad.mullvadvpn");
        nullNodePackages.add("com.symphony.android");
        nullNodePackages.add("com.prepladder.learningapp");

        installedLaunchers = new ArrayList();
        browserPackageNames = new ArrayList();
        installedPackageNames = new ArrayList();
        uninstalledPackageNames = new ArrayList();
        lastDetectedUrls = new ArrayList<>();
        tamperPauseIgnoredPackageNames = new ArrayList<>();
        excludedTaskPackageNames = new ArrayList<>();
        taskIdPackageNames = new SparseArray();

        if ((userManager == null) || (userManager.isUserUnlocked())) {
            updateInstalledLaunchers();
            updateBrowserPackageNames();
            checkNullNodeApps();
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                //network connected to the internet is available
                super.onAvailable(network);
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onAvailable() - Network connected to the internet is available");
                if (areActive && isLicenseStale() && (userManager == null || userManager.isUserUnlocked())) {
                    bindIabService();
                }
            }
        };

        if (connectivityManager != null) {
            final NetworkRequest request = builder.build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }

        IntentFilter userPresentFilter = new IntentFilter();
        userPresentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        userPresentFilter.addAction(Intent.ACTION_SCREEN_ON);
        userPresentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        userPresentFilter.addAction(Intent.ACTION_USER_PRESENT);
        userPresentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(screenReceiver, userPresentFilter);

        IntentFilter packageModifiedFilter = new IntentFilter();
        packageModifiedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageModifiedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageModifiedFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageModifiedFilter.addDataScheme("package");
        registerReceiver(packageChangeReceiver, packageModifiedFilter);

        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.ralnora.lockmeout.ALARM_CHECK_P");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(alarmReceiver, alarmFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(alarmReceiver, alarmFilter);
        }

        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND");
        controlFilter.addAction("com.ralnora.lockmeout.are");
        controlFilter.addAction("com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED");
        controlFilter.addAction("com.ralnora.lockmeout.INTENT_ALLOW_GETTING_PERMISSION");
        controlFilter.addAction("com.ralnora.lockmeout.TRYING_TO_DISABLE_DEVICE_ADMIN");
        controlFilter.addAction("com.ralnora.lockmeout.GO_HOME");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, controlFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, controlFilter, "com.ralnora.lockmeout.permission.INTERNAL_BROADCAST", null);
        }

        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onCreate() finished");
    }

    @Override
    public void onDestroy() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onDestroy()");

        // detectionRunnable is removed from both detection and background handlers because either
        // may hold it. Pending work is cleared before the state below is reset, so nothing runs
        // against the reset state.
        detectionHandler.removeCallbacks(detectionRunnable);
        backgroundHandler.removeCallbacks(detectionRunnable);
        handler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacks(appDetectionDelayRunnable);
        pendingContinuation = null;

        alarmManager.cancel(alarmIntent);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageChangeReceiver);
        unregisterReceiver(alarmReceiver);
        unregisterReceiver(controlReceiver);
        // Unregister only what onServiceConnected registered. Clearing the flag lets a later
        // connection register the observer again.
        if (observerRegistered) {
            getContentResolver().unregisterContentObserver(prefsObserver);
            observerRegistered = false;
        }
        // The network callback is unregistered only when a ConnectivityManager was obtained.
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }

        serviceActive = false;
        monitoredPackages.clear();
        activeLockPackages.clear();
        ignoreBlockedStatus = false;
        accessibilityEnabled = false;
        lockScreenPaused = false;
        lockedAppCount = 0;
        navigateAwayRetryCount = 0;
        rafrPending = false;
        allowingPermissionGrant = false;
        multipleAppsDetected = false;
        appDetectionDelayActive = false;
        ignoreAppCountChange = false;
        allowedUrlsChecked = false;
        navigateAwayInterrupted = false;
        overlayDismissPending = false;
        lastDetectionTime = 0;
        // An overlay still being added is not removed here. The flag is set instead, and only an
        // overlay not in the middle of an add is removed directly.
        if (overlayBeingAdded) removeOverlayPending = true;
        else removeOverlayViewFromWindowManager();
        overlayBeingAdded = false;
        overlayBeingRemoved = false;
        addOverlayPending = false;
        overlayAttached = false;
        toggleTouchExploration(false);
        sendMessageToMonitor(15, null);
        unbindIabService();
        unbindMonitorService();

        // The superclass teardown runs last, after every receiver, handler and binding of this
        // service is released.
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onInterrupt()");
    }

    @Override
    protected void onServiceConnected() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onServiceConnected()");

        // The flag keeps a repeated connection from registering the same observer twice. It
        // watches the whole preferences authority, including descendant URIs.
        if (!observerRegistered) {
            getContentResolver().registerContentObserver(Uri.parse("content://" + getString(R.string.sharedprefsprovider_authorities)), true, prefsObserver);
            observerRegistered = true;
        }

        areActive = Utils.isBillingUnlocked(this, false, false, false, preferences, preferenceGroup);

        // Overlay flags from an earlier connection are cleared first so they cannot block or skew
        // the fresh add below.
        overlayBeingAdded = false;
        overlayBeingRemoved = false;
        addOverlayPending = false;
        removeOverlayPending = false;
        overlayAttached = false;
        initializeOverlayViews();
        addOverlayView();

        initializeFromSharedPrefs();

        // isAccessibilityTool() exists only from API 31. On older versions the flag keeps its
        // default of false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android14Unlocked = getServiceInfo().isAccessibilityTool();

        // With no UserManager the user is treated as unlocked. Otherwise binding waits until the
        // user's storage is unlocked.
        if (userManager == null || userManager.isUserUnlocked()) bindIabService();

        // Bind only to an already running MonitorService, and only when app detection or a
        // running-service app list gives it something to track.
        if (Utils.isServiceRunning(this, MonitorService.class) && (appDetectionActive || !runningServiceApps.isEmpty())) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Binding to MonitorService because it's already running!");
            bindMonitorService();
        }

        removeAppInfoProtectionShortcut();

        runDetection(false, false, 5);

        Utils.getInstalledApplications(this, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Ends the app detection delay before its runnable fires. With runDetectionNow, the detection
     * that the runnable would have started runs at once.
     */
    private void endAppDetectionDelay(boolean runDetectionNow) {
        Utils.logDebug(TAG, "endAppDetectionDelay()");
        delayHandler.removeCallbacks(appDetectionDelayRunnable);
        appDetectionDelayActive = false;
        if (runDetectionNow) {
            runDetection(false, true, 2);
        }
    }

    /**
     * True when the root shows one of the protected screens that runDetection navigates away
     * from in Settings.
     */
    private boolean isProtectedSettingNode(AccessibilityNodeInfo rootNode) {
        return isOnDisplayOverOtherAppsPage(rootNode) || isOnDeviceAdminPage(rootNode)
                || isOnBlockedAppInfoPage(rootNode) || detectOnePlusUninstallDialog(rootNode)
                || isTimeChangePage(rootNode) || isOnDeveloperOptionsPage(rootNode)
                || checkAppNotificationsPage(rootNode) || detectResetAppPreferencesDialog(rootNode)
                || isOnHuaweiPowerSavingDialog(rootNode) || isOnBatteryUsagePage(rootNode);
    }

    /**
     * A protected screen in the permission controller is navigated away from like one in Settings.
     */
    private void handlePermissionControllerScreen(AccessibilityNodeInfo rootNode) {
        if (isProtectedSettingNode(rootNode)) {
            navigateAwayFromSettings(parseTaskId(rootNode.getWindow()), false, 0, true, false, false, false,
                    false, false, false, false, false, true, false, false, false);
        }
    }
}
