package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.NodeIdentifier;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DetectionAccessibilityService extends AccessibilityService {
    static final String TAG = "LockMeOut.DetectionAccessibilityService";
    private DevicePolicyManager devicePolicyManager;
    PackageManager packageManager;
    private View overlayView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayLayoutParams;
    private boolean hasAllowListLockout, isOnePlus, allowListInitialized,
            browserCheckEnabled, hasActiveWebsiteLockout, allowUsageCheck,
            addOverlayPending, overlayAttached, overlayBeingAdded, overlayReady,
            clickRecheckEnabled, usageBasedLockoutsEnabled, android14Unlocked;
    boolean isSamsung, cameraTileAvailable;
    private String defaultLauncher, locale;
    private List allowedUrlList, blockedUrlKeywords, activeWebsitesToBlock,
            browserPackageNames, installedLaunchers, allLaunchers, pendingLaunchers,
            nullNodePackages;
    private List usageRules, lockoutPeriods, activeLockouts;
    Handler handler;
    Runnable pendingRunnable;
    boolean accessibilityMenuDetected;

    // Only on Android 13: detects a tap on the "apps are using your camera/mic" privacy bubble
    private boolean tapCameraMicInUseBubble(CharSequence text) {
        // This check only runs on API level 33 with the camera tile available. Every other case
        // returns false.
        if (cameraTileAvailable && Build.VERSION.SDK_INT == 33) {
            if (text == null) {
                return false;
            }
            List<String> textToMatch2 = new ArrayList<>();

            // The locale is matched with contains and the first hit wins, so the order of these
            // branches decides which phrase is used. pt_PT is tested before pt_BR. An unlisted
            // locale returns false without matching.
            if (locale.contains("en")) {
                textToMatch2.add("applications are using your");
            } else if (locale.contains("ar")) {
                textToMatch2.add("تستخدم التطبيقات ال");
            } else if (locale.contains("es")) {
                textToMatch2.add("aplicaciones que usan tu");
            } else if (locale.contains("fr")) {
                textToMatch2.add("applications utilisent votre");
            } else if (locale.contains("de")) {
                textToMatch2.add("Apps verwenden gerade");
            } else if (locale.contains("it")) {
                textToMatch2.add("app stanno usando");
            } else if (locale.contains("pt_PT")) {
                textToMatch2.add("aplicações estão a utilizar");
            } else if (locale.contains("pt_BR")) {
                textToMatch2.add("Aplicativos estão usando");
            } else if (locale.contains("nl")) {
                textToMatch2.add("Apps gebruiken je");
            } else if (locale.contains("cs")) {
                textToMatch2.add("Aplikace využívají tato oprávnění");
            } else if (locale.contains("ja")) {
                // Japanese uses two fragments because the phrase is split around the permission
                // name.
                textToMatch2.add("アプリは");
                textToMatch2.add("を使用しています");
            } else if (locale.contains("zh_CN")) {
                textToMatch2.add("有多个应用正在使用您的");
            } else if (locale.contains("zh_TW")) {
                textToMatch2.add("有多個應用程式正在使用");
            } else if (locale.contains("ru")) {
                textToMatch2.add("приложениях используется");
            } else if (locale.contains("tr")) {
                textToMatch2.add("Uygulamalar şunları kullanıyor");
            } else if (locale.contains("bg")) {
                textToMatch2.add("Някои приложения използват");
            } else if (locale.contains("sv")) {
                textToMatch2.add("används av appar");
            } else if (locale.contains("ro")) {
                textToMatch2.add("Aplicațiile folosesc");
            } else if (locale.contains("hu")) {
                textToMatch2.add("Több alkalmazás használja a következőket");
            } else if (locale.contains("pl")) {
                textToMatch2.add("Aplikacje używają");
            } else return false;

            // The single text is wrapped in a list so it can reuse the same matcher as the node
            // lists.
            if (matchNodeTexts(Collections.singletonList(text), textToMatch2, null, true, false, false, false, false, false)) {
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
        if (Build.VERSION.SDK_INT >= 28) {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        } else if (this.isDeviceAdminActive()) {
            devicePolicyManager.lockNow();
        } else {
            Utils.logWarning(TAG, "No device admin!");
        }
    }
    private boolean tapDateTime(List nodeInfoList) {
        List<String> textToMatch2 = new ArrayList<>();

        if (locale.contains("en")) {
            textToMatch2.add("date");
            textToMatch2.add("time");
        } else if (locale.contains("ar")) {
            textToMatch2.add("التاريخ");
            textToMatch2.add("الوقت");
        } else if (locale.contains("es")) {
            textToMatch2.add("Fecha");
            textToMatch2.add("hora");
        } else if (locale.contains("fr")) {
            textToMatch2.add("Date");
            textToMatch2.add("heure");
        } else if (locale.contains("de")) {
            textToMatch2.add("Datum");
            textToMatch2.add("Uhrzeit");
        } else if (locale.contains("it")) {
            textToMatch2.add("Data");
            textToMatch2.add("ora");
        } else if (locale.contains("pt_PT") || locale.contains("pt_BR")) {
            textToMatch2.add("Data");
            textToMatch2.add("hora");
        } else if (locale.contains("nl")) {
            textToMatch2.add("Datum");
            textToMatch2.add("tijd");
        } else if (locale.contains("cs")) {
            textToMatch2.add("Datum");
            textToMatch2.add("čas");
        } else if (locale.contains("ja")) {
            textToMatch2.add("日付");
            textToMatch2.add("時刻");
        } else if (locale.contains("zh_CN")) {
            textToMatch2.add("日期");
            textToMatch2.add("时间");
        } else if (locale.contains("zh_TW")) {
            textToMatch2.add("日期");
            textToMatch2.add("時間");
        } else if (locale.contains("ru")) {
            textToMatch2.add("Дата");
            textToMatch2.add("время");
        } else if (locale.contains("tr")) {
            textToMatch2.add("Tarih");
            textToMatch2.add("saat");
        } else if (locale.contains("bg")) {
            textToMatch2.add("Дата");
            textToMatch2.add("час");
        } else if (locale.contains("sv")) {
            textToMatch2.add("Datum");
            textToMatch2.add("tid");
        } else if (locale.contains("ro")) {
            textToMatch2.add("Data");
            textToMatch2.add("ora");
        } else if (locale.contains("hu")) {
            textToMatch2.add("Dátum");
            textToMatch2.add("idő");
        } else if (locale.contains("pl")) {
            textToMatch2.add("Data");
            textToMatch2.add("godzina");
        } else return false;

        if (matchNodeTexts(nodeInfoList, textToMatch2, null, true, false, false, true, true, false)) {
            Utils.logDebug(TAG, "Tapped on Date & Time!");
            return true;
        }

        return false;
    }
    private void updateInstalledLaunchers() {
        final List updatedInstalledLaunchers = Utils.getLauncherPackages(this);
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
        if (clickNodeInfo2(nodeToClick1, 3)) {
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

                        if (clickNodeInfo2(nodeToClick2, 3)) {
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

        final List<String> textToMatch2 = new ArrayList<>();

        if (locale.contains("en")) {
            textToMatch2.add("Deactivate");
        } else if (locale.contains("ar")) {
            textToMatch2.add("إيقاف");
        } else if (locale.contains("es")) {
            textToMatch2.add("Desactivar");
        } else if (locale.contains("fr")) {
            textToMatch2.add("Désactiver");
        } else if (locale.contains("de")) {
            textToMatch2.add("deaktivieren");
        } else if (locale.contains("it")) {
            textToMatch2.add("Disattiva");
        } else if (locale.contains("pt")) {
            textToMatch2.add("Desativar");
        } else if (locale.contains("nl")) {
            textToMatch2.add("uitzetten");
        } else if (locale.contains("cs")) {
            textToMatch2.add("Deaktivovat");
        } else if (locale.contains("ja")) {
            textToMatch2.add("を無効にする");
        } else if (locale.contains("zh_CN")) {
            textToMatch2.add("停用");
        } else if (locale.contains("zh_TW")) {
            textToMatch2.add("停用");
        } else if (locale.contains("ru")) {
            textToMatch2.add("Отключить");
        } else if (locale.contains("tr")) {
            textToMatch2.add("devre dışı bırak");
        } else if (locale.contains("bg")) {
            textToMatch2.add("Деактивиране");
        } else if (locale.contains("sv")) {
            textToMatch2.add("Inaktivera");
        } else if (locale.contains("ro")) {
            textToMatch2.add("Dezactivează");
        } else if (locale.contains("hu")) {
            textToMatch2.add("kikapcsolása");
        } else if (locale.contains("pl")) {
            textToMatch2.add("Dezaktywuj");
        } else return false;

        // A tap counts only when the deactivate text is present and this app's name appears within
        // the node. Deactivating other admins is therefore not caught.
        if (matchNodeTexts(nodeInfoList, textToMatch2, null, true, false, false, false, false, false)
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
     * When overlayReady is set, a removal is in progress, so the add is deferred through
     * addOverlayPending. The overlayAttached and overlayBeingAdded checks stop a second addView
     * for the same view, which WindowManager rejects with an exception.
     */
    private void addOverlayView() {
        Utils.logDebug(TAG, "addOverlayViewToWindowManager()");
        if (overlayReady) {
            Utils.logDebug(TAG, "Currently removing view, will add after done removing");
            addOverlayPending = true;
        } else if (!overlayAttached && !overlayBeingAdded) {
            overlayBeingAdded = true;
            windowManager.addView(overlayView, overlayLayoutParams);
            Utils.logDebug(TAG, "Adding overlayView to window manager!");
        }
    }
    final void navigateAwayFromBlockedUrlByEnteringSafeUrl(final AccessibilityNodeInfo node, final NodeIdentifier nodeIdentifierURLView, final NodeIdentifier nodeIdentifierToScroll, boolean goneBack, int functionRepeats) {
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
        if (clickNodeInfo2(nodeToClick[0], 3)) {
            handler.postDelayed(new EnterUrlTask(this, nodeIdentifierToScroll, node, packageNameBrowser, nodeIdentifierURLView,
                    functionRepeats), 500);
        } else if (!goneBack) {
            Utils.logWarning(TAG, "Could not click nodeURLView, going back and trying again!");
            updateOverlayFlags(true, false);
            handler.postDelayed(new ReattemptNodeActionTask(this, node, nodeIdentifierURLView, nodeIdentifierToScroll,
                    functionRepeats), 100);
        } else {
            Utils.logWarning(TAG, "Was not able to click nodeURLView even after going back and trying again!");
            finishNavigatingAwayFromUrl(packageNameBrowser, false, false);
        }
    }
    private boolean tapDeveloperOptions(List nodeInfoList) {
        // This applies only from API level 34, and is skipped on non-Samsung devices once
        // android14Unlocked is set. Only English text is matched.
        if ((!isSamsung && android14Unlocked) || Build.VERSION.SDK_INT < 34) {
            return false;
        }
        final List<String> textToMatch2 = new ArrayList<>();
        if (locale.contains("en")) {
            textToMatch2.add("Developer options");
            if (matchNodeTexts(nodeInfoList, textToMatch2, null, true, true, false, false, false, false)) {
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
                if (Utils.hasLockoutViolation(this, false, null, null, null, lockout, allowUsageCheck, true, 60, false, 0, 0, 0, 0, true)
                        || Utils.hasRuleViolation(this, false, null, null, null, usageRule, true, true, true, 60, false, 0, 0, 0, 0, true)) {
                    browserCheckEnabled = true;
                    Utils.logDebug(TAG, "Found current or upcoming lockout blocking websites: " + lockout.getNameLockout());
                    if (activeLockouts.contains(lockout)) {
                        Utils.logDebug(TAG, "Found active lockout blocking websites: " + lockout.getNameLockout());
                        hasActiveWebsiteLockout = true;
                    }
                    // Any mode other than 1 is treated as an allow list.
                    if (lockout.getWebsiteLockoutMode() == 1) { // Blocked list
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
}
