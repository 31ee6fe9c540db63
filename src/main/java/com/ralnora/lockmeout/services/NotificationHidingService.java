/*
 * Runs as a notification listener that hides notifications by snoozing them for a day, and
 * releases them with a half-second snooze once they no longer need hiding. A notification is
 * hidden when a current lockout that hides notifications blocks its package, or when uninstall
 * protection is on and a system package's notification mentions Lock Me Out. Lockouts, settings
 * and the hidden list are read from multi-process shared preferences, and the hidden list is
 * written back there as JSON. A content observer, a broadcast receiver and MonitorService's
 * messages update this state and then rerun hideOrUnhideNotifications. Media sessions from
 * packages blocked by playback-stopping lockouts are paused whenever they start playing, and each
 * pause is reported to MonitorService.
 */
package com.ralnora.lockmeout.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.UserManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.HiddenNotification;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.utils.PreferencesProvider;
import com.ralnora.lockmeout.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The system binds this service as a notification listener, and MonitorService binds it with its
 * own action; onBind gives each caller a different binder.
 */
public class NotificationHidingService extends NotificationListenerService {
    private static final String TAG = "LockMeOut.NotificationHidingService";

    // Messenger to receive messages from MonitorService
    private Messenger messenger;

    /**
     * Reads preferences through the shared provider; its editor is created with TAG, and the
     * content observer uses that tag to ignore this service's own writes.
     */
    private PreferencesProvider.MultiProcessSharedPreferences preferencesAccessor;
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor preferencesEditor;
    /**
     * Reacts to preference changes made by other processes; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private ContentObserver preferenceObserver;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Protection state taken from Utils.isBillingUnlocked or from the "areP" extra; it gates
     * passwordProtectUninstall.
     */
    private boolean protectionEnabled;
    /**
     * While true, the preference observer and both hiding paths return early, so a half-written
     * preference file is never read.
     */
    private boolean restoringFromBackup;
    /**
     * Set by onListenerConnected and cleared by onListenerDisconnected; the snooze and query calls
     * only run while it is true.
     */
    private boolean listenerConnected;
    private boolean dailyLocking;
    /**
     * Every configured lockout, loaded from the "lockoutPeriods" JSON; the two lists below are
     * filtered subsets of the currently active ones.
     */
    private List<Lockout> lockoutPeriods;
    /**
     * Active lockouts whose hide-notifications flag is set, rebuilt by refreshCurrentLockouts;
     * when it is empty and protection is off, no notification is checked.
     */
    private List<Lockout> lockoutsHidingNotifications;
    private List<Lockout> lockoutsStoppingPlayback;
    /**
     * Controllers whose packages a playback-stopping lockout blocks; each one carries
     * mediaControllerCallback, so the list must be emptied through updateMediaControllers to
     * unregister it.
     */
    private List<MediaController> mediaControllersToPause;
    private MediaController.Callback mediaControllerCallback;
    /**
     * While true, lockouts neither hide notifications nor track media controllers; tamper hiding
     * under uninstall protection still applies.
     */
    private boolean inEmergencyAllowance;
    private MediaSessionManager mediaSessionManager;
    private MediaSessionManager.OnActiveSessionsChangedListener activeSessionsListener;
    private ComponentName componentName;
    private UserManager userManager;
    /**
     * Keys already judged not to need hiding, so repeated posts of the same notification skip the
     * check; cleared whenever lockouts or the emergency allowance change, so every key is judged
     * again.
     */
    private List<String> queueListRecentlySkippedKeys;
    /**
     * Notifications this service has snoozed; persisted under "jsonListHiddenNotifications" so
     * they can be released after a restart.
     */
    private List<HiddenNotification> hiddenNotifications;
    // For the uninstall password protection feature
    private List<String> listAllowedPackages;
    /**
     * True only when protection is enabled and the "passwordProtectUninstall" preference is set.
     */
    private boolean passwordProtectUninstall;
    /**
     * Reply messenger handed over by MonitorService in a what=1 message; null until then and again
     * after MonitorService unbinds.
     */
    private Messenger messengerService;
    /**
     * Deferred sends made while messengerService was null; null when nothing is queued.
     */
    private List<Runnable> queuedMessages;

    public NotificationHidingService() {
        super();
        // Handles MonitorService messages on the main looper; what=1 supplies the reply messenger,
        // 2 reports a lockout change, and 3 carries the emergency allowance state.
        messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle msgData = msg.getData();
                switch (msg.what) {
                    case 1:
                        // MonitorService hands over its messenger for replies
                        Utils.logDebug(TAG, "Receiving message to set reply messenger for MonitorService");
                        messengerService = msg.replyTo;
                        // Each queued Runnable calls sendMessageToMonitor again, which now finds
                        // messengerService set and sends at once, so nothing is added to the list
                        // during this loop.
                        if (queuedMessages != null) {
                            Utils.logDebug(TAG, "Sending " + queuedMessages.size() + " queued message(s) to MS");
                            for (Runnable r : queuedMessages) {
                                r.run();
                            }
                            queuedMessages = null;
                        }
                        break;
                    case 2:
                        // MonitorService tells NotificationHidingService when current lockouts change
                        Utils.logDebug(TAG, "Receiving message that a lockout has started or changed status");
                        // Refreshing lockouts first rebuilds the hiding list, so the sweep below
                        // uses the new set.
                        refreshCurrentLockouts();
                        hideOrUnhideNotifications();
                        break;
                    case 3:
                        // MonitorService tells NotificationHidingService when its emergency allowance changes
                        if (msgData != null) {
                            inEmergencyAllowance = msgData.getBoolean("inEmergencyAllowance");

                            // Rebuilding the controllers after setting the flag unregisters every
                            // callback when the allowance starts, and when it ends re-collects the
                            // blocked sessions for the pause call.
                            updateMediaControllers(mediaSessionManager.getActiveSessions(componentName));

                            if (inEmergencyAllowance) {
                                Utils.logDebug(TAG, "Receiving message that emergency allowance has started");
                            } else {
                                Utils.logDebug(TAG, "Receiving message that emergency allowance has ended");

                                pauseMediaPlayback();
                            }

                            // Keys skipped during or before the allowance must be judged again now
                            // that the result of shouldHideNotification may differ.
                            queueListRecentlySkippedKeys.clear();
                            hideOrUnhideNotifications();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });
    }

    private void updatePasswordProtection() {
        Utils.logDebug(TAG, "iPO()");
        // Example: with protection disabled the result is false even if the preference is true, so
        // tamper hiding stops at once.
        passwordProtectUninstall = protectionEnabled && preferencesAccessor.getBoolean("passwordProtectUninstall", false);
    }

    /**
     * Checks if a notification from an allowed package mentions Lock Me Out, which is hidden
     * while uninstall password protection is on.
     * @param notification the notification to check
     * @return true if the notification is about Lock Me Out.
     */
    private boolean isLockMeOutNotification(StatusBarNotification notification) {
        if (!passwordProtectUninstall) {
            return false;
        }

        // Only packages in listAllowedPackages (system packages plus the package installer) are
        // checked; any other app's notification returns false even if it contains the phrase.
        String packageName = notification.getPackageName();

        // First, check if it's a notification from an allowed package
        if (listAllowedPackages.contains(packageName)) {
            // Now, compare keywords
            Notification n = notification.getNotification();
            if (n == null) return false;
            Bundle extras = n.extras;
            if (extras == null) return false;
            CharSequence extraTitle = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence extraText = extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence extraBigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            CharSequence extraInfoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
            CharSequence extraSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            CharSequence extraSummaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);

            // Each of the six text fields is lower-cased before the match, so "Lock Me Out" and
            // "LOCK ME OUT" both count; null fields are skipped.
            if ((extraTitle != null && extraTitle.toString().toLowerCase().contains("lock me out"))
                    || (extraText != null && extraText.toString().toLowerCase().contains("lock me out"))
                    || (extraBigText != null && extraBigText.toString().toLowerCase().contains("lock me out"))
                    || (extraInfoText != null && extraInfoText.toString().toLowerCase().contains("lock me out"))
                    || (extraSubText != null && extraSubText.toString().toLowerCase().contains("lock me out"))
                    || (extraSummaryText != null && extraSummaryText.toString().toLowerCase().contains("lock me out"))
                    ) {
                Utils.logDebug(TAG, "Found notification about Lock Me Out! pkg [" + packageName + "], title ["
                        + extraTitle + "], text [" + extraText + "]");
                return true;
            }
        }

        return false;
    }

    /**
     * Only logs the binding; the messenger itself is returned by onBind.
     */
    private void handleMonitorBinding(Intent intent) {
        final String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("LockMeOut.MonitorService")) {
            Utils.logDebug(TAG, "MS binding");
        }
    }

    /**
     * Pauses every tracked controller that is still active and reports each paused package to
     * MonitorService with what=18.
     */
    private void pauseMediaPlayback() {
        Utils.logDebug(TAG, "pauseMediaPlaybackIfRequired()");

        for (MediaController controller : mediaControllersToPause) {
            String packageName = controller.getPackageName();
            PlaybackState playbackState = controller.getPlaybackState();
            // A controller with no playback state is skipped and is not reported.
            if (playbackState == null) continue;
            final int playbackStateState = playbackState.getState();
            if (playbackStateState == PlaybackState.STATE_NONE
                    || playbackStateState == PlaybackState.STATE_PAUSED
                    || playbackStateState == PlaybackState.STATE_STOPPED) {
                Utils.logDebug(TAG, "State already none, paused, or stopped for " + packageName);
            } else {
                Utils.logDebug(TAG, "Pausing playback for [" + packageName + "], "
                        + "current state [" + playbackStateState + "]");
                // Only controllers in states other than none, paused or stopped are paused and
                // reported, so an already paused app does not produce another message.
                controller.getTransportControls().pause();

                // Tell MS which package was paused
                Bundle data = new Bundle();
                data.putString("packageName", packageName);
                sendMessageToMonitor(18, data);
            }
        }
    }

    /**
     * Recomputes which lockouts are active now, using the UUIDs stored under
     * "listLockoutUUIDsAtAllowedLocation" and the dailyLocking flag, then rebuilds the two
     * filtered lists.
     */
    private void refreshCurrentLockouts() {
        Utils.logDebug(TAG, "refreshListCurrentLockouts()");

        Type listType = new TypeToken<List<String>>(){}.getType();
        Gson gson = new Gson();
        // An empty or missing preference string makes Gson return null, which the next line turns
        // into an empty list.
        List<String> tempList = gson.fromJson(preferencesAccessor.getString("listLockoutUUIDsAtAllowedLocation", ""), listType);
        if (tempList == null) tempList = new ArrayList<>();
        List<Lockout> listCurrentLockouts = Utils.getActiveLockouts(lockoutPeriods, dailyLocking, tempList);

        // The lists are cleared in place rather than replaced, so other code holding them sees the
        // new contents.
        if (lockoutsHidingNotifications == null) {
            lockoutsHidingNotifications = new ArrayList<>();
        } else {
            lockoutsHidingNotifications.clear();
        }

        if (lockoutsStoppingPlayback == null) {
            lockoutsStoppingPlayback = new ArrayList<>();
        } else {
            lockoutsStoppingPlayback.clear();
        }

        // One lockout can land in both lists if it both hides notifications and stops playback.
        for (Lockout l : listCurrentLockouts) {
            if (l.getHideNotifications()) {
                lockoutsHidingNotifications.add(l);
            }

            if (l.getStopBackgroundPlayback()) {
                lockoutsStoppingPlayback.add(l);
            }
        }

        // Update active media controllers also
        updateMediaControllers(mediaSessionManager.getActiveSessions(componentName));

        // Playback from a newly blocked app is paused at once instead of waiting for its next
        // state change.
        pauseMediaPlayback();

        // Clearing the skip list makes the next sweep re-check notifications that an earlier
        // lockout set let through.
        queueListRecentlySkippedKeys.clear();
    }

    /**
     * Reloads every lockout from preferences and then recomputes the active ones; a missing value
     * yields an empty list, so nothing is active.
     */
    private void refreshLockouts() {
        Utils.logDebug(TAG, "refreshListLockouts()");

        Type listType = new TypeToken<List<Lockout>>(){}.getType();
        Gson gson = new Gson();
        lockoutPeriods = gson.fromJson(preferencesAccessor.getString("lockoutPeriods", ""), listType);
        if (lockoutPeriods == null) {
            lockoutPeriods = new ArrayList<>();
        }

        refreshCurrentLockouts();
    }

    // Send message to MonitorService
    private void sendMessageToMonitor(final int what, final Bundle data) {
        // Sends at once when the reply messenger is known, otherwise defers the send until
        // MonitorService supplies one.
        Utils.logDebug(TAG, "sendMessageToMS([" + what + "])");
        if (messengerService != null) {
            Message msg = Message.obtain(null, what);
            if (data != null) {
                msg.setData(data);
            }
            try {
                // A failed send is only logged; the message is not queued again.
                messengerService.send(msg);
            } catch (Exception e) {
                Utils.logError(TAG, "Error: " + e.getMessage());
            }
        } else {
            Utils.logWarning(TAG, "MS hasn't bound yet! Adding message to queue");
            if (queuedMessages == null) {
                queuedMessages = new ArrayList<>();
            }
            // The Runnable captures what and data; if MonitorService unbinds first, onUnbind drops
            // the whole queue.
            queuedMessages.add(new Runnable() {
                @Override
                public void run() {
                    if (messengerService != null) {
                        sendMessageToMonitor(what, data);
                    }
                }
            });
        }
    }

    /**
     * Tamper hiding applies even during an emergency allowance; lockout hiding skips ongoing
     * notifications. Example: an ongoing media notification from a blocked app stays visible,
     * while a normal message from it is hidden.
     */
    private boolean shouldHideNotification(HiddenNotification hiddenNotification) {
        return (passwordProtectUninstall && hiddenNotification.isTamperingNotification())
                || (!inEmergencyAllowance
                && !hiddenNotification.isOngoing()
                && Utils.isPackageBlockedByAnyLockout(hiddenNotification.getPackageName(),
                lockoutsHidingNotifications, null, null,
                false, false, false, false, false, false, false));
    }

    /**
     * Swaps the tracked controllers for the blocked subset of the given list, keeping exactly one
     * callback registration per tracked controller.
     */
    private void updateMediaControllers(List<MediaController> mediaControllers) {
        Utils.logDebug(TAG, "updateListMediaControllersToPause()");

        // Unregister callbacks from the previous controllers
        if (mediaControllersToPause == null) {
            mediaControllersToPause = new ArrayList<>();
        } else {
            for (MediaController c : mediaControllersToPause) {
                Utils.logDebug(TAG, "Unregistering callback for [" + c.getPackageName() + "] media controller");
                c.unregisterCallback(mediaControllerCallback);
            }
            // Every old callback is unregistered before the list is cleared, so a controller
            // dropped from the set is not paused later.
            mediaControllersToPause.clear();
        }

        // During an emergency allowance no controllers are tracked
        if (!inEmergencyAllowance) {
            // Store new controllers
            for (MediaController c : mediaControllers) {
                // The check uses lockoutsStoppingPlayback, so an app blocked only by lockouts that
                // hide notifications keeps playing.
                if (Utils.isPackageBlockedByAnyLockout(c.getPackageName(), lockoutsStoppingPlayback, null, null,
                        false, false, false, false, false, false, false)) {
                    mediaControllersToPause.add(c);
                }
            }

            // Register list of new controllers
            for (MediaController c : mediaControllersToPause) {
                Utils.logDebug(TAG, "Registering callback for [" + c.getPackageName() + "] media controller");
                c.registerCallback(mediaControllerCallback);
            }
        }
    }

    /**
     * Decides one notification: returns the HiddenNotification if it was snoozed, or null if it
     * was skipped or checking is not possible. With saveListToPrefs true, a newly hidden entry is
     * written to preferences at once.
     */
    private HiddenNotification maybeHideNotification(final StatusBarNotification statusBarNotification,
                                                     boolean saveListToPrefs) {
        // The notification manager only accepts snooze requests from a connected listener, and
        // permission loss or a backup restore also stop the check.
        if (!listenerConnected) {
            Utils.logWarning(TAG, "notification listener service no longer connected, returning!");
            return null;
        } else if (restoringFromBackup) {
            Utils.logDebug(TAG, "Restoring from backup, returning!");
            return null;
        } else if (!passwordProtectUninstall && lockoutsHidingNotifications.isEmpty()) {
            return null;
        } else if (!Utils.isNotificationListenerEnabled(this)) {
            Utils.logError(TAG, "No longer have notification access permission!");
            return null;
        }

        // A key that was found not to need hiding stays skipped until the skip list is next
        // cleared.
        final String key = statusBarNotification.getKey();
        if (queueListRecentlySkippedKeys.contains(key)) {
            return null;
        }

        final String packageName = statusBarNotification.getPackageName();
        HiddenNotification hiddenNotification = new HiddenNotification(packageName, key,
                statusBarNotification.isOngoing(),
                isLockMeOutNotification(statusBarNotification));
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, so the notification stays snoozed for 24 hours
        // unless it is released sooner.
        if (shouldHideNotification(hiddenNotification)) {
            Utils.logDebug(TAG, "Hiding notification - pkg [" + packageName + "], key [" + key + "]");

            // Snooze the notification for a day
            snoozeNotification(key, 1000 * 60 * 60 * 24);

            // An entry already found by contains is not added again, and in that case nothing is
            // written.
            if (!hiddenNotifications.contains(hiddenNotification)) {
                hiddenNotifications.add(hiddenNotification);
                if (saveListToPrefs) {
                    // Store or update this new list in prefs
                    preferencesEditor.putString("jsonListHiddenNotifications", (new Gson()).toJson(hiddenNotifications).toString())
                            .commit();
                }
            }

            return hiddenNotification;
        } else {
            // Notification is in a non-restricted app
            queueListRecentlySkippedKeys.add(key);
            // Recording the key means a notification that keeps being updated is only checked once
            // per lockout state.
            return null;
        }
    }

    /**
     * Full sweep: hides current notifications that need hiding, releases snoozed or recorded ones
     * that no longer do, and saves the hidden list once at the end if anything changed.
     */
    private void hideOrUnhideNotifications() {
        Utils.logDebug(TAG, "hideOrUnHideNotifications()");

        // snoozeNotification only exists on SDK 26 and higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Utils.logWarning(TAG, "Unsupported SDK!");
            return;
        } else if (!listenerConnected) {
            Utils.logWarning(TAG, "notification listener service no longer connected, returning!");
            return;
        } else if (restoringFromBackup) {
            Utils.logDebug(TAG, "Restoring from backup, returning!");
            return;
        } else if (userManager == null || !userManager.isUserUnlocked()) {
            // Don't check notifications while the user is still locked
            Utils.logWarning(TAG, "User is not yet unlocked, not checking active notifications!");
            return;
        } else if (!Utils.isNotificationListenerEnabled(this)) {
            Utils.logError(TAG, "No longer have notification access permission!");
            return;
        }

        // Approach:
        // 1) Gather any current notifications that need to be hidden and hide them
        // 2) Gather all snoozed notifications and un-snooze those that should no longer be hidden
        // 3) Gather all notifications recorded as hidden and check if they should remain so

        List<HiddenNotification> listAllHiddenNotifications = new ArrayList<>();
        // Entries released in step 2, so step 3 removes them from the record without snoozing them
        // again.
        List<HiddenNotification> listJustUnhiddenNotifications = new ArrayList<>();

        // Set by any hide or release; it decides whether the final preference write happens.
        boolean listsChanged = false;

        // 1) Gather and hide current notifications if necessary

        if (passwordProtectUninstall || !lockoutsHidingNotifications.isEmpty()) {
            // The sweep skips active notifications when neither protection nor a hiding lockout
            // applies, yet still runs the release steps.
            StatusBarNotification[] arrayStatusBarNotificationsActive = getActiveNotifications();
            Utils.logDebug(TAG, "arrayStatusBarNotificationsActive.length: "
                    + arrayStatusBarNotificationsActive.length);

            for (StatusBarNotification sbn : arrayStatusBarNotificationsActive) {
                // Passing false defers the preference write to the single commit at the end.
                HiddenNotification hiddenNotification = maybeHideNotification(sbn, false);
                if (hiddenNotification != null) {
                    listAllHiddenNotifications.add(hiddenNotification);
                    listsChanged = true;
                }
            }
        }

        // 2) Gather snoozed notifications and check to un-hide any that shouldn't be hidden
        StatusBarNotification[] arrayStatusBarNotificationsSnoozed = getSnoozedNotifications();

        Utils.logDebug(TAG, "arrayStatusBarNotificationsSnoozed.length: "
                + arrayStatusBarNotificationsSnoozed.length);

        // Rebuilds a HiddenNotification for each snoozed one so the same rules as for posting
        // apply.
        for (StatusBarNotification sbn : arrayStatusBarNotificationsSnoozed) {
            String packageName = sbn.getPackageName();
            String key = sbn.getKey();
            CharSequence title = null;
            if (sbn.getNotification() != null
                    && sbn.getNotification().extras != null) {
                title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            }
            Utils.logDebug(TAG, "Snoozed statusBarNotification - pkg [" + packageName
                    + "], key [" + key + "], title: " + title);

            HiddenNotification hiddenNotification = new HiddenNotification(packageName, key,
                    sbn.isOngoing(),
                    isLockMeOutNotification(sbn));

            // If we have already hidden this notification somehow, continue
            if (listAllHiddenNotifications.contains(hiddenNotification)) {
                continue;
            }

            // Notifications that should stay hidden remain snoozed
            if (shouldHideNotification(hiddenNotification)) {
                continue;
            }

            // If we're here, the notification should be un-hidden. Un-snooze it.
            for (HiddenNotification hn : hiddenNotifications) {
                // Matching is by package name only, so any snoozed notification from a package
                // with a recorded hidden entry is released; snoozed notifications from unrecorded
                // packages are left as they are.
                if (hn.getPackageName().equals(packageName)) {
                    Utils.logDebug(TAG, "Un-hiding notification found in getSnoozedNotifications() based only on package name - pkg [" + packageName
                            + "], key [" + key + "]");
                    // Snoozing again for 500 ms replaces the day-long snooze, so the notification
                    // returns after half a second.
                    snoozeNotification(key, 500);
                    if (!listJustUnhiddenNotifications.contains(hiddenNotification)) {
                        listJustUnhiddenNotifications.add(hiddenNotification);
                    }
                    listsChanged = true;
                    break;
                }
            }
        }

        // 3) Gather notifications recorded as hidden and un-hide any that shouldn't be hidden
        ArrayList<HiddenNotification> listTempClone = new ArrayList<>(hiddenNotifications);
        // Iterates over a copy because entries are removed from hiddenNotifications during the
        // loop.
        for (HiddenNotification hiddenNotification : listTempClone) {
            String packageName = hiddenNotification.getPackageName();
            String key = hiddenNotification.getKey();

            // Step 2 already released this one, so it is only dropped from the record and not
            // snoozed again.
            if (listJustUnhiddenNotifications.contains(hiddenNotification)) {
                // This notification was just un-hidden
                Utils.logDebug(TAG, "Removing already un-hidden notification from listHiddenNotifications" +
                        " - pkg [" + packageName + "], key [" + key + "]");
                hiddenNotifications.remove(hiddenNotification);
            } else if (!listAllHiddenNotifications.contains(hiddenNotification)
                    && !shouldHideNotification(hiddenNotification)) {
                Utils.logDebug(TAG, "Un-hiding notification found in listHiddenNotifications but not"
                        + " in getSnoozedNotifications() - pkg [" + packageName + "], key [" + key + "]");
                // Covers recorded entries that the snoozed list did not release, for example after
                // a restart; the short snooze brings them back in half a second.
                snoozeNotification(key, 500);
                hiddenNotifications.remove(hiddenNotification);
                listsChanged = true;
            }
        }

        Utils.logDebug(TAG, "listHiddenNotifications.size() after un-hiding: " +
                hiddenNotifications.size());

        // Only a change writes to preferences, so a sweep that hides and releases nothing writes
        // nothing.
        if (listsChanged) {
            // Store or update this new list in prefs
            preferencesEditor.putString("jsonListHiddenNotifications", (new Gson()).toJson(hiddenNotifications).toString())
                    .commit();
        }
    }

    /**
     * Loads dailyLocking, the lockouts and the hidden list, then recomputes password protection;
     * protectionEnabled must already be set by the caller.
     */
    @SuppressWarnings("unchecked")
    private void initializeFromSharedPrefs() {
        Utils.logDebug(TAG, "initializeFromSharedPrefs()");

        // dailyLocking defaults to true when the preference is missing.
        dailyLocking = preferencesAccessor.getBoolean("dailyLocking", true);
        refreshLockouts();

        Type listType = new TypeToken<List<HiddenNotification>>(){}.getType();
        Gson gson = new Gson();
        // An empty stored string leaves Gson returning null, which becomes an empty list.
        hiddenNotifications = gson.fromJson(preferencesAccessor.getString("jsonListHiddenNotifications", ""), listType);
        if (hiddenNotifications == null) {
            hiddenNotifications = new ArrayList<>();
        }

        updatePasswordProtection();
    }

    @Override
    public IBinder onBind(Intent intent) {
        final String intentAction = intent.getAction();
        Utils.logDebug(TAG, "onBind() " + intentAction);
        // Binding intents with the MonitorService action get the messenger's binder; any other
        // intent, such as the system's listener binding, gets the listener binder from the
        // superclass.
        if (intentAction != null && intentAction.equals("LockMeOut.MonitorService")) {
            handleMonitorBinding(intent);
            return messenger.getBinder();
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The observed URI carries the writer's editor tag as its first path segment and a JSON
        // list of changed keys as its second.
        preferenceObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            @SuppressWarnings("unchecked")
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                // Changes whose first segment equals TAG came from this service's own editor and
                // are ignored.
                if (uri != null && !uri.getPathSegments().get(0).equals(TAG)) {
                    List<String> listChangedPrefsKeys;
                    final String jsonListChangedPrefsKeys = uri.getPathSegments().get(1);
                    Type listType = new TypeToken<List<String>>(){}.getType();
                    Gson gson = new Gson();
                    listChangedPrefsKeys = gson.fromJson(jsonListChangedPrefsKeys, listType);

                    // A second segment that Gson cannot turn into a list becomes empty, so nothing
                    // is refreshed.
                    if (listChangedPrefsKeys == null) {
                        listChangedPrefsKeys = new ArrayList<>();
                    }

                    for (String prefKey : listChangedPrefsKeys) {
                        // Ensure we are not currently restoring from backup
                        if (restoringFromBackup) {
                            Utils.logDebug(TAG, "Restoring from backup, ignoring pref change");
                            // Returning stops the whole loop, so no later key in this change is
                            // handled either.
                            return;
                        }

                        // Keys other than these three need no action here; each handled key
                        // triggers a full sweep after updating its state.
                        switch (prefKey) {
                            case "dailyLocking":
                                // The dailyLocking boolean was changed
                                Utils.logDebug(TAG, "prefKey [" + prefKey + "] was changed");
                                dailyLocking = preferencesAccessor.getBoolean(prefKey, true);
                                refreshCurrentLockouts();
                                hideOrUnhideNotifications();
                                break;
                            case "lockoutPeriods":
                                // The lockoutPeriods list was changed
                                Utils.logDebug(TAG, "prefKey [" + prefKey + "] was changed");
                                refreshLockouts();
                                hideOrUnhideNotifications();
                                break;
                            case "passwordProtectUninstall":
                                // The passwordProtectUninstall setting was changed
                                Utils.logDebug(TAG, "prefKey [" + prefKey + "] was changed");
                                updatePasswordProtection();
                                hideOrUnhideNotifications();
                                break;
                        }
                    }
                }
            }
        };

        // Protected broadcasts from the app itself: one carries the protection state, the other
        // brackets preference rewrites.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                if (action == null) return;

                switch (action) {
                    case "com.ralnora.lockmeout.are":
                        // The protection state has changed
                        Utils.logDebug(TAG, "Receiving intent that p changed");
                        if (extras != null) {
                            // Only the extra's boolean is used; without extras the intent is
                            // ignored and the state stays as it was.
                            protectionEnabled = extras.getBoolean("areP");
                            updatePasswordProtection();
                            hideOrUnhideNotifications();
                        }
                        break;

                    case "com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED":
                        // Pref changes are ignored while the prefs file is being altered
                        restoringFromBackup = intent.getExtras().getBoolean("sharedPrefsBeingAltered");
                        // Everything is reloaded only when altering ends, because changes made in
                        // between were not applied by the observer.
                        if (restoringFromBackup) {
                            Utils.logDebug(TAG, "Receiving intent that shared prefs are being altered");
                        } else {
                            Utils.logDebug(TAG, "Receiving intent that shared prefs are done being altered");

                            // protectionEnabled must be read before initializeFromSharedPrefs,
                            // because that method calls updatePasswordProtection.
                            protectionEnabled = Utils.isBillingUnlocked(
                                    NotificationHidingService.this,
                                    false, false, false,
                                    preferencesAccessor, preferencesEditor);
                            // The sweep follows reloading so that notifications match the restored
                            // settings.
                            initializeFromSharedPrefs();
                            hideOrUnhideNotifications();
                        }
                        break;
                }
            }
        };

        // Registered only on controllers from blocked packages; any switch to playing is paused
        // again at once.
        mediaControllerCallback = new MediaController.Callback() {
            @Override
            public void onSessionDestroyed() {
                Utils.logDebug(TAG, "onSessionDestroyed()");
            }

            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                Utils.logDebug(TAG, "onPlaybackStateChanged()");

                if (state == null) {
                    return;
                }

                final int playbackState = state.getState();
                // pauseMediaPlayback checks every tracked controller, not only the one that
                // changed.
                if (playbackState == PlaybackState.STATE_PLAYING) {
                    pauseMediaPlayback();
                }
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                Utils.logDebug(TAG, "onMetadataChanged()");
            }
        };

        // Keeps the tracked controllers in step with new or ended media sessions; a null list is
        // ignored.
        activeSessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers) {
                Utils.logDebug(TAG, "onActiveSessionsChanged()");

                if (controllers == null) {
                    return;
                }

                updateMediaControllers(controllers);
            }
        };

        // componentName, userManager, mediaSessionManager and the skip list must exist before
        // initializeFromSharedPrefs below, which relies on them.
        componentName = new ComponentName(this, NotificationHidingService.class);

        userManager = (UserManager) getSystemService(Context.USER_SERVICE);

        mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);

        queueListRecentlySkippedKeys = new ArrayList<>();

        // Allowed packages: system packages plus the package installer
        listAllowedPackages = Utils.getSystemPackageNames();
        // Adding this package lets its notifications be checked for the Lock Me Out phrase too.
        listAllowedPackages.add("com.google.android.packageinstaller");

        preferencesAccessor = new PreferencesProvider.MultiProcessSharedPreferences(this.getApplicationContext());
        // The TAG given here is what the observer compares against to skip this service's own
        // writes.
        preferencesEditor = preferencesAccessor.createEditor(TAG);

        // protectionEnabled is read first because initializeFromSharedPrefs derives
        // passwordProtectUninstall from it.
        protectionEnabled = Utils.isBillingUnlocked(this,
                false, false, false, preferencesAccessor, preferencesEditor);
        initializeFromSharedPrefs();

        getContentResolver().registerContentObserver(
                Uri.parse("content://" + getString(R.string.sharedprefsprovider_authorities)),
                true, preferenceObserver);

        // Both actions go to broadcastReceiver; each case in its switch reads its own extras.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralnora.lockmeout.are");
        intentFilter.addAction("com.ralnora.lockmeout.INTENT_SHARED_PREFS_BEING_ALTERED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and higher the receiver is registered as not exported, so only this app
            // and the system can deliver these actions to it. Below, the signature permission
            // does the same.
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter, "com.ralnora.lockmeout.permission.INTERNAL_BROADCAST", null);
        }

        // The componentName of this listener allows it to see active media sessions.
        mediaSessionManager.addOnActiveSessionsChangedListener(activeSessionsListener, componentName);
    }

    @Override
    public void onDestroy() {
        Utils.logDebug(TAG, "onDestroy()");

        // The flag is reset because it is only changed by broadcasts and would otherwise stay
        // true.
        restoringFromBackup = false;

        // Unregistering the receiver and observer first stops any new sweeps from being started
        // during teardown.
        unregisterReceiver(broadcastReceiver);
        getContentResolver().unregisterContentObserver(preferenceObserver);

        mediaSessionManager.removeOnActiveSessionsChangedListener(activeSessionsListener);

        // An empty list unregisters the callback from every tracked controller.
        updateMediaControllers(new ArrayList<>());

        super.onDestroy();
    }

    /**
     * Snooze and query calls need a connected listener, so the flag is set before the first sweep.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Utils.logDebug(TAG, "onListenerConnected");
        listenerConnected = true;
        hideOrUnhideNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Utils.logDebug(TAG, "onListenerDisconnected()");
        listenerConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        super.onNotificationPosted(statusBarNotification);
        // snoozeNotification only exists on SDK 26 and higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Passing true writes each newly hidden notification to preferences at once, since no
        // sweep follows.
        maybeHideNotification(statusBarNotification, true);
    }

    /**
     * Removals only get logged; the hidden list is tidied by the next sweep.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        super.onNotificationRemoved(statusBarNotification);
        Utils.logDebug(TAG, "onNotificationRemoved() - pkg [" + statusBarNotification.getPackageName() + "], key [" + statusBarNotification.getKey() + "]");
    }

    /**
     * Called on later MonitorService binds because onUnbind returns true.
     */
    @Override
    public void onRebind(Intent intent) {
        Utils.logDebug(TAG, "onRebind() intentAction: " + intent.getAction());
        handleMonitorBinding(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utils.logDebug(TAG, "onUnbind() intentAction: " + intent.getAction());
        final String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("LockMeOut.MonitorService")) {
            Utils.logDebug(TAG, "MS unbound");
            // Clearing both drops any queued messages; MonitorService must send what=1 again after
            // it rebinds.
            messengerService = null;
            queuedMessages = null;
        }
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        return true;
    }
}
