package com.ralnora.lockmeout.services;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.ShortcutManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.ClosableFrameLayout;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class DetectionAccessibilityService extends AccessibilityService {
	private static final long TYPICAL_HOLD_HOME_BUTTON_DELAY_MS = 150;
	private static final int TAP_DELAY_MS = 50;
	private static final int TAP_DELAY_WITH_SYSTEM_DIALOG_MS = 100;
	private static final int INTENTION_DELAY_MS = 100;
	private static final int MIN_OVERLAY_DELAY_MS = 100;
	private static final int MAX_OVERLAY_DELAY_MS = 250;

	ArrayList activeWindows;
	Point screenSize;
	private ComponentName adminComponent;
	private ActivityManager activityManager;
	private DevicePolicyManager devicePolicyManager;
	boolean isSamsung;
	private boolean android14Unlocked;
	boolean cameraTileAvailable;
	private boolean unexpectedCloseDialog;
	private boolean ignoreBlockedStatus;
	Handler handler;
	Runnable pendingRunnable;
	private String locale;
	private String defaultLauncher;
	private boolean areActive;
	boolean lockScreenPaused;

	private WindowManager windowManager;
	private WindowManager.LayoutParams overlayLayoutParams;
	private View overlayView;
	private TextView overlayText;
	private boolean overlayBeingAdded;
	private boolean overlayAttached;
	private boolean alarmPending;
	private boolean addOverlayPending;
	private boolean overlayReady;

	private long lastGoHomeTime;
	private List monitorList;
	private Messenger monitorMessenger;
	private boolean monitorBindRequested;
	private final Messenger replyMessenger;

	boolean accessibilityMenuDetected;
	boolean blockNotifications;
	private ShortcutManager shortcutManager;
	private KeyguardManager keyguardManager;
	private UserManager userManager;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	private PreferencesProvider.PreferencesReader preferences;
	private boolean detectionEnabled;
	private boolean allCurrentLockoutsActive;
	private String lastBrowserPackage;
	private int detectionIntervalMs;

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
		new ClosableFrameLayout(this) {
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
		overlayView = View.inflate(this, R.layout.overlay_das, null);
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
				if (alarmPending) {
					removeOverlayViewFromWindowManager();
					alarmPending = false;
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				Utils.logDebug("LockMeOut.DetectionAccessibilityService", "onViewDetachedFromWindow");
				overlayAttached = false;
				overlayReady = false;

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

			if (monitorList == null)
				monitorList = new ArrayList<>();
			monitorList.add(new Runnable() {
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
}
