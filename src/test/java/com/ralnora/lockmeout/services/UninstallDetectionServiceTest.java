/*
 * Checks that when the accessibility service sees Settings' device-admin screen for this app, with
 * uninstall protection on and the app an active admin, it presses back and, shortly after, starts
 * OptionsActivity with the uninstall-password action. The SearchableWindow shadow answers the
 * service's text and view-id searches by walking a hand-built node tree. Preferences, admin state
 * and the active window are all set before the event is delivered.
 */
package com.ralnora.lockmeout.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UninstallDetectionServiceTest.SearchableWindow.class)
public class UninstallDetectionServiceTest {

    /** Test-side window search, as the system answers it: the node and its descendants by text or view id. */
    @Implements(AccessibilityNodeInfo.class)
    public static class SearchableWindow extends ShadowAccessibilityNodeInfo {
        /**
         * The node this shadow belongs to; the search reads its text, view id and children.
         */
        @RealObject
        private AccessibilityNodeInfo node;

        private List<AccessibilityNodeInfo> find(String text, String viewId, List<AccessibilityNodeInfo> found) {
            if ((text != null && node.getText() != null && node.getText().toString().contains(text))
                    || (viewId != null && viewId.equals(node.getViewIdResourceName())))
                found.add(node);
            for (int i = 0; i < node.getChildCount(); i++)
                ((SearchableWindow) Shadow.extract(node.getChild(i))).find(text, viewId, found);
            return found;
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            return find(text, null, new ArrayList<>());
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            return find(null, viewId, new ArrayList<>());
        }
    }

    @Test
    public void openingThisAppsDeviceAdminPageGoesBackAndAsksForTheUninstallPassword() {
        Context context = RuntimeEnvironment.getApplication();
        // Turns on uninstall password protection with the password "secret", under the preference
        // keys as the app names them.
        new MultiProcessSharedPreferences(context).createEditor("Test").putBoolean("passwordProtectUninstall", true)
                .putString("parolaU", "secret").commit();
        // Registers AdminReceiver as an active device admin, part of the state set up before the
        // event.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        UninstallDetectionService service = Robolectric.buildService(UninstallDetectionService.class).create().get();

        // Settings' device-admin page for this app: the app's name in the admin_name view.
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo adminName = AccessibilityNodeInfo.obtain();
        adminName.setText("Lock Me Out");
        adminName.setViewIdResourceName("com.android.settings:id/admin_name");
        shadowOf(window).addChild(adminName);
        // The service searches this tree as the root of its active window.
        shadowOf(service).setRootInActiveWindow(window);
        // A window-state change from Settings' DeviceAdminAdd class, which is the device-admin
        // page.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.settings");
        event.setClassName("com.android.settings.DeviceAdminAdd");
        service.onAccessibilityEvent(event);

        // The back action is already recorded when onAccessibilityEvent returns, before the looper
        // has run.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        // The activity start only appears after the main looper advances 100 ms, so it is posted
        // with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals("com.ralnora.lockmeout.ui.OptionsActivity", started.getComponent().getClassName());
        assertEquals("com.ralnora.lockmeout.requestUninstallPassword", started.getAction());

        // OptionsActivity, started so, asks for the prohibited-changes password.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(options.getSupportFragmentManager().findFragmentByTag("LockMeOut.EnterPasswordDialog2"));
    }
}
