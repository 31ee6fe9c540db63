package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accessibility service that recognizes specific settings and picker screens by their on-screen
 * texts in the current locale. It also reports taps on certain menu entries. Every lookup relies
 * on the locale field being set before use, since each method calls locale.contains without a null
 * check.
 */
public class DetectionAccessibilityService extends AccessibilityService {
    private static final String LMO_TAG = "LockMeOut.DetectionAccessibilityService";
    /**
     * Caps how deep any node-tree search descends, so a deeply nested or cyclic-looking hierarchy
     * cannot make a single search run unbounded.
     */
    private static final int NODE_SEARCH_MAX_DEPTH = 40;
    private String locale;
    private String defaultLauncher;
    private boolean android14Unlocked;
    boolean isSamsung;
    boolean cameraTileAvailable;
    private boolean isOnePlus, isOppo, isHonor;

    /**
     * Returns only the first match, or null when the id is null, empty or not found. Callers must
     * handle null in all three cases.
     */
    final AccessibilityNodeInfo findNodeByViewId(String nodeViewId, AccessibilityNodeInfo rootNodeInfo) {
        if (nodeViewId == null || nodeViewId.isEmpty()) {
            Utils.logWarning(LMO_TAG, "viewID to search is empty!");
            return null;
        }
        List<AccessibilityNodeInfo> foundNodes = findNodesByText(rootNodeInfo, Collections.singletonList(nodeViewId), false,
                true, true, false, false, false, NODE_SEARCH_MAX_DEPTH);

        if (foundNodes.isEmpty()) {
            Utils.logWarning(LMO_TAG, "Couldn't find specified viewID: [" + nodeViewId + "]");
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
                Utils.logDebug(LMO_TAG, "On App Notifications settings page!");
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
    private boolean tapMockLocationApp(List<AccessibilityNodeInfo> pickerNodes) {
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
            Utils.logDebug(LMO_TAG, "Tapped on Select mock location app!");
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
        return findMatchingNodes(rootNode, true, searchKeywords, true, matchViewId, matchTooltip,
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
                Utils.logDebug(LMO_TAG, "On LMO's battery usage page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Null root is rejected up front because the parent lookup and the follow-up search both
     * dereference it.
     */
    private boolean tapMoreOptionsInFilesApp(List<AccessibilityNodeInfo> pickerNodes, AccessibilityNodeInfo rootNode) {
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
                Utils.logDebug(LMO_TAG, "Can't find parent node, waiting a bit and trying again!");
                sleepFor(50L);
            }
            // The tap alone is not enough. It only counts once the app's own name is also found
            // under the root.
            if (hasMatchingNodeInfo(rootNode, Collections.singletonList("Lock Me Out"), true,
                    false, true, false, false, false,
                    true, true, false, NODE_SEARCH_MAX_DEPTH)) {
                Utils.logDebug(LMO_TAG, "Tapped on more options in Files app!");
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
        return findMatchingNodes(rootNode, true, searchTexts, true, matchViewId, false, matchContentDescription, true, false, false, matchText, false, false, true, false, false, matchHint, matchTooltip, includeWindowTitle, false, false, null,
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
                Utils.logDebug(LMO_TAG, "On blocked app info page!");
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
    private boolean tapMultipleUsers(List<AccessibilityNodeInfo> users) {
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
            Utils.logDebug(LMO_TAG, "Tapped on multiple users!");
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
                    Utils.logDebug(LMO_TAG, "On developer options page!");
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
    private boolean tapSamsungShortcutPicker(List<AccessibilityNodeInfo> pickerNodes) {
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
                Utils.logDebug(LMO_TAG, "Tapped on one of Samsung's accessibility shortcut pickers!");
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
                Utils.logDebug(LMO_TAG, "On LMO's device admin deactivate & uninstall page!");
                return true;
            }
        }
        return false;
    }

    /**
     * Limited to OnePlus and Oppo devices in English. Everything else returns false.
     */
    private boolean tapActiveApps(List<AccessibilityNodeInfo> pickerNodes) {
        if (isOnePlus || isOppo) {
            List<String> activeAppsTextList = new ArrayList<>();
            if (locale.contains("en")) {
                activeAppsTextList.add("Active apps");
                if (matchNodeTexts(pickerNodes, activeAppsTextList, null, true, false, false, false, false, false)) {
                    Utils.logDebug(LMO_TAG, "Tapped on Active apps!");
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
            Utils.logDebug(LMO_TAG, "nodeInfo viewID that might be URL: " + node.getViewIdResourceName());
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
            Utils.logDebug(LMO_TAG, "On Lock Me Out's \"Display over other apps\" page!");
            return true;
        }
        return false;
    }

    /**
     * Both spellings are listed, with and without the hyphen, because either may appear as the
     * menu label.
     */
    private boolean tapAutoLaunch(List<AccessibilityNodeInfo> pickerNodes) {
        if (isOnePlus || isOppo) {
            List<String> autoLaunchTextList = new ArrayList<>();
            if (locale.contains("en")) {
                autoLaunchTextList.add("Auto launch");
                autoLaunchTextList.add("Auto-launch");
                if (matchNodeTexts(pickerNodes, autoLaunchTextList, null, true, true, false, false, false, false)) {
                    Utils.logDebug(LMO_TAG, "Tapped on One Plus or Oppo's Auto launch menu!");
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
            Utils.logError(LMO_TAG, "Error in internal getRoot call!");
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
                Utils.logDebug(LMO_TAG, "On Huawei's ultra power saving enable dialog!");
                return true;
            }
        }
        return false;
    }

    private boolean tapPerformanceOptimization(List<AccessibilityNodeInfo> pickerNodes) {
        List<String> performanceOptimizationTextList = new ArrayList<>();
        if (locale.contains("en")) {
            // Both "optimization" and "optimisation" contain this stem.
            performanceOptimizationTextList.add("Performance optimi");
            if (matchNodeTexts(pickerNodes, performanceOptimizationTextList, null, true, false, false, false, false, false)) {
                Utils.logDebug(LMO_TAG, "Tapped on Motorola's performance optimization page!");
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
}
