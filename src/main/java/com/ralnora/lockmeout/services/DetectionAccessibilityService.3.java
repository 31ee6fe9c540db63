package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import com.ralnora.lockmeout.models.NodeIdentifier;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService {

    private AccessibilityManager accessibilityManager;
    private boolean isVivo;
    boolean isSamsung;
    private boolean allCurrentLockoutsActive;
    /**
     * Closed means the screen is locked and no relevant windows remain.
     */
    private boolean isWindowClosed() {
        return isScreenLockedNow() && getRelevantWindows(false, false).isEmpty();
    }

    private BroadcastReceiver screenReceiver;
    private boolean monitorServiceStarted;
    private boolean monitorBindRequested;
    private Messenger monitorMessenger;
    private List monitorList;
    private Messenger iabMessenger;
    private boolean iabServiceReady;
    private boolean iabBinding;

    private PreferencesProvider.PreferencesReader preferences;
    private String locale;
    private boolean gestureDetected;
    private String defaultLauncher;
    private boolean android14Unlocked;

    private List startingTaskIds;

    // Touch exploration gesture state, reset when touch exploration is turned off
    boolean gestureStarted;
    boolean launcherInterrupted;
    boolean homeScreenInterrupted;
    boolean gestureCompleted;
    boolean gestureHandled;

    boolean cameraTileAvailable;
    Handler handler;

    private final ServiceConnection monitorConnection;

    private final ServiceConnection iabConnection;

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
    final boolean tapPointOnScreen2(float x, float y, boolean delete) {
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
                boolean success = clickNodeInfo2((AccessibilityNodeInfo) list2.get(0), 0);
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
        List vi = new ArrayList();
        vi.add("task");
        vi.add("snapshot");
        vi.add("overview_panel");
        int depth = 8;
        // Node IDs for task, snapshot or overview_panel are searched to depth 8 as markers of the
        // overview screen.
        if (hasMatchingNodesFiltered(accessibilityNodeInfo, vi, false, true, false, depth)) {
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

    private boolean tapAccessibilityUsage(List<AccessibilityWindowInfo> windows) {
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

    private boolean tapAppNotifications(List<AccessibilityWindowInfo> windows) {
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
    private boolean tapAppLocationPermissions(List<AccessibilityWindowInfo> windows) {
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

    private boolean tapAppInfo(List<AccessibilityWindowInfo> windows) {
        // Labels come from getAppInfoLabels, so unlike the other tap helpers this one has no
        // per-locale branch.
        if (matchNodeTexts(windows, getAppInfoLabels(), null, true, false, false, true, false, false)) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Tapped on App info!");
            return true;
        } else {
            return false;
        }
    }

    private boolean tapCameraAccess(List<AccessibilityWindowInfo> windows, CharSequence className) {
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

    private void unbindIabService2() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "unbindIabService()");
        if (iabMessenger != null) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Unbinding IabService");
            unbindService(iabConnection);
            iabBinding = false;
            iabServiceReady = false;
            iabMessenger = null;
        } else {
            // While a bind is still pending, unbindService is not called here. Only the flag is
            // set, per the log text, so the unbind can happen once binding finishes.
            if (iabBinding) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "We are not yet bound, will unbind after finished binding");
                iabServiceReady = true;
            } else {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "IabService not bound");
            }
        }
    }

    private void unbindMonitorService2() {
        Utils.logDebug("LockMeOut.DetectionAccessibilityService", "unbindMonitorService()");
        if (monitorMessenger != null) {
            Utils.logDebug("LockMeOut.DetectionAccessibilityService", "Unbinding MonitorService");
            unbindService(monitorConnection);
            monitorBindRequested = false;
            monitorServiceStarted = false;
            monitorMessenger = null;
            // monitorList is cleared together with the messenger, so it is null whenever the
            // service is unbound.
            monitorList = null;
        } else {
            // Same pending-bind handling as unbindIabService2, keyed on monitorBindRequested.
            if (monitorBindRequested) {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService", "We are not yet bound, will unbind after finished binding");
                monitorServiceStarted = true;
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

    private boolean tapVivoMiniScreen(List<AccessibilityWindowInfo> windows) {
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

    private boolean tapVivoBackgroundPower(List<AccessibilityWindowInfo> windows) {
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

    final void scheduleNodeAction(String action, AccessibilityNodeInfo accessibilityNodeInfo, NodeIdentifier nodeIdentifier, NodeIdentifier fallbackNodeIdentifier, int wait) {
        // The task is always posted after a fixed 1000 ms delay. The wait value is only handed to
        // BrowserWatchTask. The handler must be set before this is called.
        this.handler.postDelayed(new BrowserWatchTask(this, action, accessibilityNodeInfo, nodeIdentifier, fallbackNodeIdentifier, wait), 1000L);
    }
}
