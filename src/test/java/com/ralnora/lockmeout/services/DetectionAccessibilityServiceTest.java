/*
 * Drives DetectionAccessibilityService under Robolectric and checks what it reports to
 * MonitorService, which global actions it performs and which activity it starts. setUp shares
 * preferences through PreferencesProvider, points the service's MonitorService binding at a
 * recording Messenger, and points its IabService binding at a real IabService. connect() starts
 * the service and has it bind and register. show() hands it a window tree and an event. sent() and
 * globalActions() then read the results. Messages arrive only when the main looper is idled, so
 * each step is followed by run().
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.gson.Gson;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.WebsiteList;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = DetectionAccessibilityServiceTest.ConnectedService.class)
public class DetectionAccessibilityServiceTest {

    /** The system's side of a connected service: the info it was connected with. */
    @Implements(AccessibilityService.class)
    public static class ConnectedService extends ShadowAccessibilityService {
        /**
         * Starts as a fresh info rather than null, so the service can read its settings before it
         * has set any.
         */
        private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        /**
         * Together with setServiceInfo, whatever the service stores is what it reads back later in
         * the same test, as on a device where the system keeps the connected info.
         */
        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    private Application app;
    /**
     * Writes go through the content provider registered in setUp; each put takes effect for the
     * service only after commit().
     */
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor prefs;
    /** Messages the service sent to MonitorService, and the Messenger it registered for orders. */
    private final List<Message> toMonitor = new ArrayList<>();
    /**
     * Stays null until the service sends message 1; order() throws on null, so tests that send
     * orders depend on connect() having completed registration.
     */
    private Messenger orders;
    private DetectionAccessibilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this provider under the app's authority, the service's preference reads would
        // not see what the test writes.
        Robolectric.setupContentProvider(PreferencesProvider.class, app.getString(R.string.sharedprefsprovider_authorities));
        prefs = new PreferencesProvider.MultiProcessSharedPreferences(app).createEditor("Test");
        // The handler is on the main looper, so these callbacks run only while the test idles that
        // looper.
        Messenger monitor = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles a message once
                // handleMessage returns, which would clear what, data and replyTo in the stored
                // list.
                toMonitor.add(Message.obtain(msg));
                // Message 1 is the service's registration; its replyTo is the Messenger the
                // service listens on for numbered orders.
                if (msg.what == 1) {
                    orders = msg.replyTo;
                }
            }
        });
        // The binding resolves only for an intent matching this one, action included; the service
        // then gets the recording Messenger's binder as MonitorService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MonitorService.class).setAction("LockMeOut.DetectionAccessibilityService"),
                new ComponentName(app, MonitorService.class), monitor.getBinder());
        // A real IabService answers the licence check, so premium features are on only when
        // unlockPremium has stored a code.
        Intent iabIntent = new Intent(app, IabService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(iabIntent, new ComponentName(app, IabService.class),
                Robolectric.setupService(IabService.class).onBind(iabIntent));
    }

    /** Created and connected as Android does, then bound to MonitorService on its broadcast. */
    private void connect() {
        // create() runs onCreate only; onServiceConnected is the system's callback, so it is
        // called here explicitly.
        service = Robolectric.buildService(DetectionAccessibilityService.class).create().get();
        service.onServiceConnected();
        // The package is set so the broadcast reaches only this app; running=true is the extra
        // that makes the service bind.
        app.sendBroadcast(new Intent("com.ralnora.lockmeout.INTENT_BIND_OR_UNBIND").setPackage(app.getPackageName())
                .putExtra("running", true));
        // One second lets the bind complete and message 1 arrive, which sets orders.
        run(1);
    }

    private static void run(int seconds) {
        // Advances Robolectric's clock and runs every task posted for that span; for example,
        // run(3) also runs work the service posted with up to a three-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void install(String packageName) {
        // A minimal PackageInfo is enough for package manager lookups by this name to succeed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static AccessibilityNodeInfo node(String packageName, String viewId, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setViewIdResourceName(viewId);
        node.setText(text);
        node.setVisibleToUser(true);
        // The same 320 by 470 bounds as the window in show(), so each node counts as visible over
        // the whole window.
        node.setBoundsInScreen(new Rect(0, 0, 320, 470));
        return node;
    }

    /** One full-screen app window whose root holds the given children, and an event from it. */
    private void show(String packageName, AccessibilityNodeInfo... children) {
        // The root carries the package but no view id or text; only the children carry text.
        AccessibilityNodeInfo root = node(packageName, null, null);
        for (AccessibilityNodeInfo child : children) {
            shadowOf(root).addChild(child);
        }
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setId(30);
        shadowOf(window).setBoundsInScreen(new Rect(0, 0, 320, 470));
        shadowOf(window).setRoot(root);
        // Replaces the window list that the service's getWindows() returns, so only this window is
        // on screen.
        shadowOf(service).setWindows(Collections.singletonList(window));
        // A window-state change from the package is what prompts the service to inspect the
        // windows; run(3) covers its delayed handling.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        run(3);
    }

    /**
     * Keeps arrival order, so get(0) is the first message of that kind the service sent.
     */
    private List<Message> sent(int what) {
        List<Message> sent = new ArrayList<>();
        for (Message msg : toMonitor) {
            if (msg.what == what) {
                sent.add(msg);
            }
        }
        return sent;
    }

    private List<Integer> globalActions() {
        // Actions are recorded in the order performed, which lets assertLeftAndPasswordAsked
        // compare the whole sequence.
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private static Lockout activeLockout() {
        // Started a minute ago and ending in an hour, so the current time falls inside it whenever
        // the test runs.
        Lockout lockout = new Lockout(Lockout.TYPE_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS);
        lockout.setEnabled(true);
        lockout.setStartTime(System.currentTimeMillis() - 60000L, false);
        lockout.setEndTime(System.currentTimeMillis() + 3600000L, false);
        return lockout;
    }

    private void saveLockouts(Lockout... lockouts) {
        // Stored as a JSON list under "lockoutPeriods", replacing any lockouts a previous call
        // saved.
        prefs.putString("lockoutPeriods", new Gson().toJson(Arrays.asList(lockouts))).commit();
    }

    @Test
    public void foregroundAppIsReportedToMonitorService() {
        // Installed first so that the shown package resolves in the package manager.
        install("com.example.game");
        connect();
        assertNotNull(orders);

        show("com.example.game", node("com.example.game", null, "Play"));

        Message report = sent(11).get(0);
        // Message 11 carries the foreground packages; here that is one package, with
        // onlyForBlocking false.
        assertEquals(Collections.singletonList("com.example.game"), report.getData().getStringArrayList("packageNames"));
        assertFalse(report.getData().getBoolean("onlyForBlocking"));
    }

    private void browseDuringWebsiteLockout(String url) {
        // Only websites are blocked here: the list holds "blocked.example", and usage monitoring
        // is switched off.
        Lockout lockout = activeLockout();
        lockout.setWebsiteLockoutMode(Lockout.WEBSITE_LOCKOUT_MODE_BLOCK);
        lockout.setWebsiteListToBlock(new WebsiteList("Sites", Collections.singletonList("blocked.example")));
        saveLockouts(lockout);
        prefs.putBoolean("monitorUsage", false).commit();
        install("org.lineageos.jelly");
        ComponentName browser = new ComponentName("org.lineageos.jelly", "org.lineageos.jelly.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // An http VIEW filter with the DEFAULT category makes the activity one that resolves for
        // web links, so the package manager lists the installed package as a browser.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        connect();

        // The URL text sits in a node with the package's url_bar view id.
        show("org.lineageos.jelly", node("org.lineageos.jelly", "org.lineageos.jelly:id/url_bar", url));
    }

    @Test
    public void blockedWebsiteIsLeftAndReported() {
        // The URL starts with the blocked host, so the service backs out and message 12 carries
        // the URL text exactly as read.
        browseDuringWebsiteLockout("blocked.example/news");

        assertTrue(globalActions().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        assertEquals("blocked.example/news", sent(12).get(0).getData().getString("blockedWebsite"));
    }

    @Test
    public void allowedWebsiteIsLeftAlone() {
        // A host outside the list: neither the back action nor message 12 occurs.
        browseDuringWebsiteLockout("allowed.example/news");

        assertFalse(globalActions().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        assertTrue(sent(12).isEmpty());
    }

    private void openDeviceAdminPageWithProtectionOn() {
        prefs.putBoolean("passwordProtectUninstall", true).commit();
        connect();
        // Settings showing both this app's name and "Deactivate & uninstall" makes up this app's
        // device admin page.
        show("com.android.settings", node("com.android.settings", null, "Lock Me Out"),
                node("com.android.settings", null, "Deactivate & uninstall"));
    }

    /** The unlock code a purchase stores for this installation, confirmed online an hour ago. */
    private void unlockPremium() {
        // The signature and ANDROID_ID are set before IabService.getUnlockCode is called, so the
        // stored code belongs to the installation as the test leaves it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1111aaaa");
        prefs.putString("u", IabService.getUnlockCode(app)).putLong("l", System.currentTimeMillis() - 3600000L).commit();
    }

    /**
     * The system performs the service's last gesture (the swipe that removes Settings from Recents):
     * touch interaction starts, the gesture completes, touch interaction ends.
     */
    private void performLastGesture() {
        // Takes the most recent gesture; get() throws when the service dispatched none, so the
        // test fails if the swipe never happened.
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(service).getGesturesDispatched();
        ShadowAccessibilityService.GestureDispatch gesture = gestures.get(gestures.size() - 1);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START));
        gesture.callback().onCompleted(gesture.description());
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_TOUCH_INTERACTION_END));
        // Three seconds let the service finish whatever it does once the gesture completes.
        run(3);
    }

    /** Settings was left (back, home, Recents, home) and OptionsActivity asks for the password. */
    private void assertLeftAndPasswordAsked() {
        // assertEquals on the whole list also fails on any extra or reordered action.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_HOME), globalActions());
        // getNextStartedActivity returns null if nothing was started, in which case the next line
        // fails.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.ralnora.lockmeout.requestUninstallPassword", started.getAction());
        // setup() runs the activity through onResume with the started intent; run(1) lets the
        // dialog attach before its tag is looked up.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, started).setup().get();
        run(1);
        assertNotNull(options.getSupportFragmentManager().findFragmentByTag("LockMeOut.EnterPasswordDialog2"));
    }

    @Test
    public void uninstallProtectionLeavesThisAppsDeviceAdminPageAndAsksForThePassword() {
        unlockPremium();
        openDeviceAdminPageWithProtectionOn();
        // Five seconds cover the licence check and the timed steps that come before the swipe.
        run(5);

        performLastGesture();

        assertLeftAndPasswordAsked();
    }

    @Test
    public void uninstallProtectionLeavesThisAppsAccessibilityPageAndAsksForThePassword() {
        unlockPremium();
        prefs.putBoolean("passwordProtectUninstall", true).commit();
        connect();
        // This app tapped in Settings' accessibility list, which opens its accessibility page.
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName("com.android.settings");
        // The event text names this app, which is how the click is told apart from taps on other
        // entries.
        click.getText().add("Lock Me Out");
        service.onAccessibilityEvent(click);
        // Eight seconds, longer than the device admin case, for the page to open and the same
        // steps to run.
        run(8);

        performLastGesture();

        assertLeftAndPasswordAsked();
    }

    @Test
    public void licenceCheckThroughIabServiceEndsNotActive() {
        // No unlock code is stored in this test, so IabService answers that premium is not
        // unlocked.
        openDeviceAdminPageWithProtectionOn();
        run(5);

        // IabService answered (the service unbound it after the reply) not unlocked, so uninstall
        // protection, a premium feature, stays off: the page is not left.
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(globalActions().isEmpty());
    }

    private void order(int what, Bundle data) throws Exception {
        // With data null, the message carries an empty Bundle; the service sees only the number.
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        orders.send(msg);
        // One second delivers the order and anything the service does in response.
        run(1);
    }

    @Test
    public void ordersGoHomeLockScreenAndDismissShade() throws Exception {
        connect();

        // Orders 2, 4 and 5 map to home, lock screen and dismiss shade, and each produces exactly
        // one action, in the order sent.
        order(2, null);
        order(4, null);
        order(5, null);

        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), globalActions());
    }

    @Test
    public void orderDismissesPictureInPictureAndAnswers() throws Exception {
        connect();
        AccessibilityNodeInfo player = node("com.example.video", null, null);
        // The PiP window's root offers ACTION_DISMISS; the service is expected to perform it on
        // that node.
        player.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS);
        AccessibilityWindowInfo pip = AccessibilityWindowInfo.obtain();
        shadowOf(pip).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(pip).setPictureInPicture(true);
        shadowOf(pip).setRoot(player);
        shadowOf(service).setWindows(Collections.singletonList(pip));
        Bundle data = new Bundle();
        data.putString("packageName", "com.example.video");

        // Order 3 names the package whose picture-in-picture window to dismiss; the service
        // answers with message 13.
        order(3, data);

        assertEquals(Collections.singletonList(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId()),
                shadowOf(player).getPerformedActions());
        assertEquals(1, sent(13).size());
    }

    @Test
    public void orderRemovesBlockedAppFromRecentsByRelaunchingItThenGoingHome() throws Exception {
        Lockout lockout = activeLockout();
        lockout.setAppListToBlock(new AppList("Games", Collections.singletonList(new AppListItem("com.example.game", "Game", true))));
        saveLockouts(lockout);
        install("com.example.game");
        ComponentName game = new ComponentName("com.example.game", "com.example.game.MainActivity");
        // The LAUNCHER filter gives the game a launch activity the service can start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        connect();
        Bundle data = new Bundle();
        data.putString("packageName", "com.example.game");

        order(6, data);
        // Two more seconds let the delayed home action follow the relaunch.
        run(2);

        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(globalActions().contains(AccessibilityService.GLOBAL_ACTION_HOME));
    }
}
