/*
 * Watches accessibility events from the system Settings app and, while uninstall password
 * protection is on, a password is stored and the app is an active device admin, detects this app's
 * accessibility or device admin page. On detection it performs a global back action and, 100 ms
 * later, opens OptionsActivity asking for the uninstall password. onCreate must run before any
 * event, since it builds the policy manager, admin component and preferences each event reads, and
 * it registers a receiver that lets the app switch the service off.
 */
package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.receivers.AdminReceiver;
import com.ralnora.lockmeout.ui.OptionsActivity;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

/**
 * This service is used to detect that LMO's settings are open and that LMO's uninstallation is being attempted and takes action accordingly.
 */

public class UninstallDetectionService extends AccessibilityService
{
	private DevicePolicyManager dpm;
	/**
	 * Admin component passed to isAdminActive; detection stays off while the app is not an active
	 * device admin.
	 */
	private ComponentName compName;
	private PreferencesProvider.MultiProcessSharedPreferences pref;

	private BroadcastReceiver disableReceiver;
	private long lastPerformTime; //Prevents repeating the back action within 100 ms

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
		// An empty stored password counts as no password, so nothing is blocked.
		if (!pref.getBoolean("passwordProtectUninstall", false) || pref.getString("parolaU", "").equals("") || !dpm.isAdminActive(compName)) {
			return;
		}

		final CharSequence packageName = event.getPackageName();
		final CharSequence className = event.getClassName();
		if (packageName == null || className == null) {
			return;
		}

		if (!packageName.equals("com.android.settings")) {
			return;
		}

		// The whole active window is searched rather than the event source, so any Settings screen
		// showing the app is caught.
		AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();
		if (nodeInfo == null) {
			Utils.logError("LockMeOut.UninstallDetectionService", "null nodeInfo!");
			return;
		}
		// Settings pages that do not show the app's name pass through untouched.
		if (nodeInfo.findAccessibilityNodeInfosByText("Lock Me Out").isEmpty()) {
			return;
		}
		boolean onAccessibilitySettings = !nodeInfo.findAccessibilityNodeInfosByText("®").isEmpty();
		boolean onAdminSettings = !nodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/admin_name").isEmpty();
		// Recycled only after both searches; the node must not be used past this point.
		nodeInfo.recycle();
		if (onAccessibilitySettings || onAdminSettings) {
			Utils.logInfo("LockMeOut.UninstallDetectionService", onAccessibilitySettings ? "On LMO's accessibility settings" : "On LMO's device admin settings");
			uninstallAttemptDetected();
		}
	}

	@Override
	public void onInterrupt()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Utils.logInfo("LockMeOut.UninstallDetectionService", "onCreate");

		dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		compName = new ComponentName(getApplicationContext(), AdminReceiver.class);
		pref = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());

		disableReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Utils.logInfo("LockMeOut.UninstallDetectionService", "Receiving intent to disable service");
				// disableSelf exists from API 24 (N), and the receiver is registered only from N,
				// so older versions never reach this.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					disableSelf();
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a receiver must state whether it is exported; not exported keeps the
			// broadcast within this app.
			registerReceiver(disableReceiver, new IntentFilter("INTENT_DISABLE_ACCESSIBILITY_SERVICE"), Context.RECEIVER_NOT_EXPORTED);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			registerReceiver(disableReceiver, new IntentFilter("INTENT_DISABLE_ACCESSIBILITY_SERVICE"));
		}
	}

	@Override
	public void onDestroy()
	{
		Utils.logInfo("LockMeOut.UninstallDetectionService", "onDestroy");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Same version check as registration, because unregistering a receiver that was never
			// registered throws IllegalArgumentException.
			unregisterReceiver(disableReceiver);
		}
		super.onDestroy();
	}

	private void uninstallAttemptDetected()
	{
		// Example: detections at 0 ms and 60 ms give one back action, one at 150 ms acts again.
		// lastPerformTime starts at 0, so the first detection always passes.
		if (System.currentTimeMillis() - lastPerformTime < 100) {
			return;
		}
		lastPerformTime = System.currentTimeMillis();
		performGlobalAction(GLOBAL_ACTION_BACK);
		// The delay lets the back action finish before the password screen opens; NEW_TASK is
		// required when starting an activity from a service.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startActivity(new Intent(getApplicationContext(), OptionsActivity.class).setAction("com.ralnora.lockmeout.requestUninstallPassword").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, 100);
	}
}
