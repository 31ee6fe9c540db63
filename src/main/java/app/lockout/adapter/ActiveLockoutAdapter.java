/*
 * Shows each active lockout as a card in a RecyclerView and pairs it by UUID with its usage rule
 * from a second list. bindLockout fills the card from the lockout's settings and builds two
 * countdowns per holder: one for the time left locked out and one for the time until the next
 * break. Each is a Runnable that reposts itself on its own Handler. The start and stop helpers
 * guard these loops with flags on the holder, so a second start is skipped while one runs.
 * Attaching starts them and detaching or recycling stops them, and card clicks call back into the
 * MonitorService passed in as the context.
 */
package app.lockout.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.services.MonitorService;
import com.ralnora.lockmeout.utils.Utils;

import java.util.List;
import java.util.UUID;

public class ActiveLockoutAdapter extends RecyclerView.Adapter {

    private static final String LOG_TAG = "LockMeOut.ActiveLockoutAdapter";

    /**
     * Must be a MonitorService: the click handlers cast it to that type, so any other Context
     * fails with ClassCastException on the first click.
     */
    private final Context context;
    /**
     * Rows are indexed by position into this list, which is the caller's own list, so changes show
     * only after the caller notifies the adapter.
     */
    private final List<Lockout> lockouts;
    /**
     * Searched by UUID for the rule a lockout points to; it does not supply rows itself.
     */
    private final List<UsageRule> usageRules;
    /**
     * Used to ask whether lock task mode is active, which hides paid exit and changes what card
     * clicks do.
     */
    private final ActivityManager activityManager;
    public ActiveLockoutAdapter(Context context, List<UsageRule> usageRules, List<Lockout> lockouts) {
        this.context = context;
        this.usageRules = usageRules;
        this.lockouts = lockouts;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Runs the first tick immediately; that tick then reposts itself. While the flag is set, a
     * second start only logs instead of launching a parallel loop.
     */
    private void startBreakWaitUpdates(ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "startUpdatingBreakWaitTimeLeft()");
        if (!holder.breakUpdating) {
            holder.breakUpdating = true;
            holder.breakUpdater.run();
        } else {
            Utils.logWarning(LOG_TAG, "handlerUpdateBreakWaitTimeLeft already running!");
        }
    }

    /**
     * Same pattern for the locked-out countdown: the first tick runs now and later ticks come from
     * postDelayed.
     */
    private void startLockedOutUpdates(ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "startUpdatingLockedOutTimeLeft()");
        if (!holder.lockedOutUpdating) {
            holder.lockedOutUpdating = true;
            holder.lockedOutUpdater.run();
        } else {
            Utils.logWarning(LOG_TAG, "handlerUpdateLockedOutTimeLeft already running!");
        }
    }

    /**
     * Removes any pending tick and clears the flag so a later start works again. Called while
     * stopped, it only logs a warning, which happens on detach for rows that never showed a break
     * countdown.
     */
    private void stopBreakWaitUpdates(ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "stopUpdatingBreakWaitTimeLeft()");
        if (holder.breakUpdating) {
            holder.breakHandler.removeCallbacks(holder.breakUpdater);
            holder.breakUpdating = false;
        } else {
            Utils.logWarning(LOG_TAG, "handlerUpdateBreakWaitTimeLeft not running!");
        }
    }

    /**
     * Counterpart of stopBreakWaitUpdates for the locked-out countdown; the updater also calls it
     * itself when time runs out.
     */
    private void stopLockedOutUpdates(ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "stopUpdatingLockedOutTimeLeft()");
        if (holder.lockedOutUpdating) {
            holder.lockedOutHandler.removeCallbacks(holder.lockedOutUpdater);
            holder.lockedOutUpdating = false;
        } else {
            Utils.logWarning(LOG_TAG, "handlerUpdateLockedOutTimeLeft not running!");
        }
    }

    @Override
    @NonNull
    public ActiveLockoutAdapter.ActiveLockoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // passed so the root's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(2131492929, parent, false);
        return new ActiveLockoutViewHolder(view);
    }

    /**
     * Fills one card from the lockout at position and installs fresh countdown Runnables on the
     * holder. It may start the break countdown but never the locked-out one, which attachHolder
     * starts.
     */
    public void bindLockout(ActiveLockoutViewHolder holder, int position) {
        Utils.logDebug(LOG_TAG, "onBindViewHolder");

        final Lockout lockout = lockouts.get(position);
        final UUID uuidRule = lockout.getUsageRuleUUID();
        final UsageRule usageRule;
        int iUsageRuleIndex;

        // The lookup uses indexOf with a UsageRule built from the UUID, so the match depends on
        // UsageRule.equals. A null UUID or no match leaves usageRule null, which hides the rule
        // icon and count below.
        if (uuidRule != null && (iUsageRuleIndex = usageRules.indexOf(new UsageRule(uuidRule))) != -1) {
            usageRule = usageRules.get(iUsageRuleIndex);
        } else {
            usageRule = null;
        }

        holder.breakPanel.setVisibility(View.GONE);
        holder.spareIconOne.setVisibility(View.GONE);
        holder.spareIconTwo.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        // A new Handler is created on each bind on the calling thread's Looper, so its ticks run
        // on that thread and can update the views.
        holder.lockedOutHandler = new Handler();
        // Each tick recomputes the time left from the wall clock instead of decrementing, so a
        // late tick still shows the right value.
        holder.lockedOutUpdater = new Runnable() {
            @Override
            public void run() {
                long timeLeft = lockout.getEndTime() - System.currentTimeMillis();
                if (timeLeft > 0) {
                    Utils.logDebug(LOG_TAG, "Handler updating time locked out for " + lockout.getNameLockout());
                    holder.lockedOutTimeText.setText(context.getString(2131886670, Utils.formatDuration(context, true, true, true, true, false, timeLeft)));
                    // The delay lands on the next change of the displayed value. With 90,500 ms
                    // left it is 90,500 % 60,000 = 30,500 ms. Under a minute it is the sub-second
                    // remainder, e.g. 45,300 → 300 ms. On an exact boundary it waits 1 ms instead of
                    // reposting at once.
                    holder.lockedOutHandler.postDelayed(
                            holder.lockedOutUpdater, Math.max(1, timeLeft % (timeLeft <= DateUtils.MINUTE_IN_MILLIS ? DateUtils.SECOND_IN_MILLIS : DateUtils.MINUTE_IN_MILLIS))
                    );
                } else {
                    // At or past the end time the loop stops and the last text stays as it was;
                    // nothing here hides or clears it.
                    stopLockedOutUpdates(holder);
                }
            }
        };

        holder.breakHandler = new Handler();
        // Break countdown tick: it runs while the next break is still ahead and the lockout is not
        // on a break, then swaps the countdown for the break card.
        holder.breakUpdater = new Runnable() {
            @Override
            public void run() {
                long timeLeft = lockout.getTimeUntilNextBreak();
                if (timeLeft > 0 && !lockout.isOnBreak(true)) {
                    Utils.logDebug(LOG_TAG, "Handler updating time until next break for " + lockout.getNameLockout());
                    // Manual breaks show the manual duration; the other modes show the automatic
                    // or clock-based one. Minutes become milliseconds for formatDuration, e.g. 15
                    // min → 15 × 60 × 1000 = 900,000 ms.
                    if (lockout.getBreakMode() == Lockout.BREAK_MODE_MANUAL) {
                        holder.breakTimeLeftText.setText(context.getString(2131886657, Utils.formatDuration(context, false, true, true, true, false, lockout.getManualBreakDurationMin() * 60 * 1000L), Utils.formatDuration(context, true, true, true, true, false, timeLeft)));
                    } else {
                        int duration;
                        if (lockout.getBreakMode() == Lockout.BREAK_MODE_AUTO) {
                            duration = lockout.getAutoBreakDurationMin();
                        } else {
                            duration = lockout.getAutoClockBreakDurationMin();
                        }

                        holder.breakTimeLeftText.setText(context.getString(2131886655, Utils.formatDuration(context, false, true, true, true, false, duration * 60 * 1000L), Utils.formatDuration(context, true, true, true, true, false, timeLeft)));
                    }
                    // Same next-change delay as the locked-out countdown: with 125,000 ms left it
                    // waits 125,000 % 60,000 = 5,000 ms, and with 42,700 ms left it waits 700 ms.
                    holder.breakHandler.postDelayed(
                            holder.breakUpdater, Math.max(1, timeLeft <= DateUtils.MINUTE_IN_MILLIS ? timeLeft % DateUtils.SECOND_IN_MILLIS : timeLeft % DateUtils.MINUTE_IN_MILLIS)
                    );
                } else {
                    // Once the break is due or under way, the loop stops and the transition
                    // animates the swap. Only manual mode shows the break card, the only mode
                    // whose card gets a click listener.
                    stopBreakWaitUpdates(holder);
                    TransitionManager.beginDelayedTransition(holder.card);
                    if (lockout.getBreakMode() == Lockout.BREAK_MODE_MANUAL) {

                        holder.breakDurationText.setText(context.getString(
                                        2131886137,
                                        Utils.formatDuration(
                                                context,
                                                false,
                                                true,
                                                true,
                                                true,
                                                false,
                                                lockout.getManualBreakDurationMin() * 60 * 1000L
                                        )
                                )
                        );

                        holder.breakTimeLeftText.setVisibility(View.GONE);
                        holder.breakCard.setVisibility(View.VISIBLE);
                    } else {
                        holder.breakCard.setVisibility(View.GONE);
                        holder.breakTimeLeftText.setVisibility(View.GONE);
                    }
                }
            }
        };

        // An empty name falls back to one of two strings, chosen by whether the lockout is
        // scheduled.
        String lockoutName = lockout.getNameLockout();
        if (lockoutName.isEmpty()) {
            if (lockout.getType() == Lockout.TYPE_SCHEDULED) {
                lockoutName = context.getString(2131886727);
            } else {
                lockoutName = context.getString(2131886728);
            }
        }
        holder.nameText.setText(lockoutName);

        // set schedule text
        if (
                lockout.getRepeat()
                        ||
                        (
                                lockout.getStartDay() == lockout.getEndDay()
                                        &&
                                        lockout.getStartYear() == lockout.getEndYear()
                        )
        ) {
            // A repeating lockout, or one that starts and ends on the same day number of the same
            // year, needs only two clock times. Otherwise start and end each get a time and a
            // date, so a lockout from day 40 to day 41 shows the panel.
            holder.timeRangeText.setVisibility(View.VISIBLE);
            holder.schedulePanel.setVisibility(View.GONE);

            holder.timeRangeText.setText(context.getString(
                    2131886639,
                    Utils.formatClockTime(context, lockout.getStartHour(), lockout.getStartMinute()),
                    Utils.formatClockTime(context, lockout.getEndHour(), lockout.getEndMinute())
                    )
            );
        } else {
            holder.timeRangeText.setVisibility(View.GONE);
            holder.schedulePanel.setVisibility(View.VISIBLE);
            holder.startTimeText.setText(context.getString(
                            2131886746,
                            Utils.formatClockTime(context, lockout.getStartHour(), lockout.getStartMinute()),
                            Utils.formatDate(context, lockout.getStartYear(), lockout.getStartDay())
                    )
            );

            holder.endTimeText.setText(context.getString(
                            2131886746,
                            Utils.formatClockTime(context, lockout.getEndHour(), lockout.getEndMinute()),
                            Utils.formatDate(context, lockout.getEndYear(), lockout.getEndDay())
                    )
            );
        }

        // Outside lock task mode a tap calls startLockoutFromLos with the lockout's UUID string.
        // Inside it, the tap instead hides the paid exit card, sets dndRestorePending and
        // refreshes the overlay views.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isLockTaskModeActive(activityManager)) {
                    ((MonitorService) context).startLockoutFromLos(lockout.getUUID().toString());
                } else {
                    TransitionManager.beginDelayedTransition(holder.card);
                    holder.paidExitCard.setVisibility(View.GONE);

                    ((MonitorService) context).dndRestorePending = true;
                    ((MonitorService) context).updateOverlayViews(false);
                }
            }
        });

        if (usageRule == null) {
            holder.ruleIcon.setVisibility(View.GONE);
            holder.unlockCountText.setVisibility(View.GONE);

        } else {
            // Each rule type picks an icon. Types 3 and 4 count their monitored apps, the default
            // type uses the allowed unlock count, and type 2 leaves the count at 0. A count of 0
            // or 1 is hidden, so a rule watching one app shows only its icon.
            int ruleType = usageRule.getType();
            int iconRes = 0;
            int iUnlockCount = 0;

            switch (ruleType) {
                case 2:
                    iconRes = 2131230904;
                    break;
                case 3:
                    iconRes = 2131230958;

                    iUnlockCount = usageRule.getAppListToMonitorScreenOn().getListApps().size();
                    break;
                case 4:
                    iconRes = 2131230959;

                    iUnlockCount = usageRule.getAppListToMonitorLaunches().getListApps().size();
                    break;
                default:
                    iconRes = 2131230889;

                    iUnlockCount = usageRule.getNumberDeviceUnlocksAllowed();
                    break;
            }

            holder.ruleIcon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
            holder.ruleIcon.setVisibility(View.VISIBLE);
            if (iUnlockCount > 1) {
                holder.unlockCountText.setText(String.valueOf(iUnlockCount));
                holder.unlockCountText.setVisibility(View.VISIBLE);
            } else {
                holder.unlockCountText.setVisibility(View.GONE);
            }
        }

        // numberApps stays -1 in the default mode, so that mode shows its icon without a count.
        // Mode 4 shows nothing when its block list is empty. Mode 1 always shows its icon and
        // shows a count only above one.
        int numberApps = -1,
                appLockoutIconRes = 0;
        boolean visibleAppLockoutCount = false;
        switch (lockout.getAppLockoutMode()) {
            case 4:
                visibleAppLockoutCount = !lockout.getAppListToBlock().getListApps().isEmpty();
                numberApps = lockout.getAppListToBlock().getListApps().size();
                appLockoutIconRes = 2131230893;
                break;
            case 1:
                numberApps = lockout.getAppListToAllow().getListApps().size();
                appLockoutIconRes = 2131230902;
                visibleAppLockoutCount = true;
                break;
            default:
                appLockoutIconRes = 2131230920;
                visibleAppLockoutCount = true;
                break;
        }

        if (!visibleAppLockoutCount) {
            holder.lockoutIcon.setVisibility(View.GONE);
            holder.appCountText.setVisibility(View.GONE);
        } else {
            holder.lockoutIcon.setVisibility(View.VISIBLE);
            holder.lockoutIcon.setImageDrawable(ContextCompat.getDrawable(context, appLockoutIconRes));
            if (numberApps > 1) {
                holder.appCountText.setVisibility(View.VISIBLE);
                holder.appCountText.setText(String.valueOf(numberApps));
            } else {
                holder.appCountText.setVisibility(View.GONE);
            }
        }

        holder.breakIcon.setVisibility(lockout.hasBreaks() ? View.VISIBLE : View.GONE);
        // Tied to visibleAppLockoutCount, so it is hidden as well when mode 4 has an empty block
        // list.
        holder.hideNotificationsIcon.setVisibility(visibleAppLockoutCount && lockout.getHideNotifications() ? View.VISIBLE : View.GONE);
        holder.dndIcon.setVisibility(lockout.getTurnOnDND() ? View.VISIBLE : View.GONE);
        holder.silentRingerIcon.setVisibility(lockout.getSilentRinger() ? View.VISIBLE : View.GONE);
        holder.blockLocationsIcon.setVisibility(lockout.isBlockingLocations() ? View.VISIBLE : View.GONE);
        holder.allowLocationsIcon.setVisibility(lockout.isAllowingLocations() ? View.VISIBLE : View.GONE);
        // When both location flags are set the count comes from the block list; the allow list is
        // counted only when blocking is off.
        if (lockout.isBlockingLocations() || lockout.isAllowingLocations()) {
            holder.locationCountText.setVisibility(View.VISIBLE);
            if (lockout.isBlockingLocations()) {
                holder.locationCountText.setText(String.valueOf(lockout.getLocationListToBlock().getListLockoutLocations().size()));
            } else {
                holder.locationCountText.setText(String.valueOf(lockout.getLocationListToAllow().getListLockoutLocations().size()));
            }
        } else {
            holder.locationCountText.setVisibility(View.GONE);
        }

        int browserLockoutMode = lockout.getWebsiteLockoutMode();
        // Mode 1 shows the block icon only when its list has entries; mode 2 shows the allow icon
        // even with an empty list.
        holder.blockWebsitesIcon.setVisibility(
                (browserLockoutMode == 1 && !lockout.getWebsiteListToBlock().getListURLsAndKeywords().isEmpty())
                        ? View.VISIBLE : View.GONE);
        holder.allowWebsitesIcon.setVisibility(browserLockoutMode == 2 ? View.VISIBLE : View.GONE);
        // The visibility just set decides whether any website count is needed.
        if (holder.blockWebsitesIcon.getVisibility() == View.VISIBLE || holder.allowWebsitesIcon.getVisibility() == View.VISIBLE) {
            int showCountNum;
            if (browserLockoutMode == 1) {
                showCountNum = lockout.getWebsiteListToBlock().getListURLsAndKeywords().size();
            } else {
                showCountNum = lockout.getWebsiteListToAllow().getListURLsAndKeywords().size();
            }
            // Block-list counts appear only above one, but the allow list always shows its count,
            // 0 and 1 included: two allowed sites show 2, while one blocked site shows no count.
            if (showCountNum > 1 || browserLockoutMode == 2) {
                holder.websiteCountText.setText(String.valueOf(showCountNum));
                holder.websiteCountText.setVisibility(View.VISIBLE);
            } else {
                holder.websiteCountText.setVisibility(View.GONE);
            }
        } else {
            holder.websiteCountText.setVisibility(View.GONE);
        }

        holder.paidExitIcon.setVisibility(lockout.getAllowPaidExit() ? View.VISIBLE : View.GONE);
        holder.playbackIcon.setVisibility(lockout.getStopBackgroundPlayback() ? View.VISIBLE : View.GONE);
        holder.dnsIcon.setVisibility(lockout.getBlockDNSSettings() ? View.VISIBLE : View.GONE);

        // Only manual breaks get a click listener on the break card, which asks the service to
        // start a break.
        if (lockout.hasBreaks()) {
            if (lockout.getBreakMode() == Lockout.BREAK_MODE_MANUAL) {
                holder.breakCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MonitorService) context).startBreak(lockout);
                    }
                });
            }
            long timeUntilBreak = lockout.getTimeUntilNextBreak();
            // A break that is already due shows the break card in manual mode; the other modes
            // show neither the card nor a countdown.
            if (timeUntilBreak <= 0) {
                if (lockout.getBreakMode() == Lockout.BREAK_MODE_MANUAL) {
                    holder.breakCard.setVisibility(View.VISIBLE);

                    holder.breakDurationText.setText(context.getString(
                            2131886137,
                            Utils.formatDuration(
                                    context,
                                    false,
                                    true,
                                    true,
                                    true,
                                    false,
                                    lockout.getManualBreakDurationMin() * 60 * 1000L
                            )
                            )
                    );

                } else {
                    holder.breakCard.setVisibility(View.GONE);
                }
                holder.breakTimeLeftText.setVisibility(View.GONE);
            } else {
                holder.breakCard.setVisibility(View.GONE);
                // The countdown appears only if the break comes before the lockout ends: a break
                // in 10 minutes with 5 minutes left keeps the text hidden and starts no loop.
                if (timeUntilBreak < (lockout.getEndTime() - System.currentTimeMillis())) {
                    holder.breakTimeLeftText.setVisibility(View.VISIBLE);
                    // update break time left
                    startBreakWaitUpdates(holder);
                } else {
                    holder.breakTimeLeftText.setVisibility(View.GONE);
                }
            }
        } else {
            holder.breakCard.setVisibility(View.GONE);
            holder.breakTimeLeftText.setVisibility(View.GONE);
        }

        // Paid exit is offered only when the lockout allows it and lock task mode is off at bind
        // time.
        if (!lockout.getAllowPaidExit() || Utils.isLockTaskModeActive(activityManager)) {
            holder.paidExitCard.setVisibility(View.GONE);
        } else {
            holder.paidExitCard.setVisibility(View.VISIBLE);
            holder.paidExitCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Lock task mode is checked again here because it may have begun after the
                    // card was bound; if so, the tap hides the card and takes the same path as a
                    // card tap in lock task mode.
                    if (!Utils.isLockTaskModeActive(activityManager)) {
                        ((MonitorService) context).startPaidExit(lockout);
                    } else {
                        TransitionManager.beginDelayedTransition(holder.card);
                        holder.paidExitCard.setVisibility(View.GONE);

                        ((MonitorService) context).dndRestorePending = true;
                        ((MonitorService) context).updateOverlayViews(false);
                    }
                }
            });
        }
    }

    /**
     * Starts the locked-out countdown of an attached holder.
     *
     * @param holder Attached ViewHolder
     */
    public void attachHolder(@NonNull ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "onViewAttachedToWindow()");
        // Binding already starts the break countdown when one is needed, so here it restarts only
        // when its text is shown and it is not running, e.g. after a detach without a rebind.
        startLockedOutUpdates(holder);
        if (holder.breakTimeLeftText.getVisibility() == View.VISIBLE && !holder.breakUpdating) {
            startBreakWaitUpdates(holder);
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Stops the countdowns of a detached holder and clears its position.
     *
     * @param holder Detached ViewHolder
     */
    public void detachHolder(@NonNull ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "onViewDetachedFromWindow()");
        // Both stops run unconditionally, and stopping an idle loop only logs a warning. Stopping
        // here keeps rows that are off screen from posting ticks to views no longer shown.
        stopLockedOutUpdates(holder);
        stopBreakWaitUpdates(holder);
        holder.position = RecyclerView.NO_POSITION;
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Stops the countdowns of a recycled holder and clears its position.
     *
     * @param holder Recycled ViewHolder
     */
    public void recycleHolder(@NonNull ActiveLockoutViewHolder holder) {
        Utils.logDebug(LOG_TAG, "onViewRecycled()");
        // Recycling can follow a detach, so these stops may find both loops already idle and only
        // log.
        stopLockedOutUpdates(holder);
        stopBreakWaitUpdates(holder);
        holder.position = RecyclerView.NO_POSITION;
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return lockouts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ActiveLockoutViewHolder; the raw
        // Adapter type is why every callback casts.
        bindLockout((ActiveLockoutViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        attachHolder((ActiveLockoutViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        detachHolder((ActiveLockoutViewHolder) holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        recycleHolder((ActiveLockoutViewHolder) holder);
    }

    /**
     * Caches the card's views once per inflated layout and holds the two countdown loops. Each
     * bind replaces the handlers and runnables, while the flags record whether each loop is
     * running.
     */
    static class ActiveLockoutViewHolder extends RecyclerView.ViewHolder {
        int position;
        private final CardView card, paidExitCard, breakCard;
        private final TextView nameText, timeRangeText, lockedOutTimeText;
        private final TextView appCountText, websiteCountText, locationCountText;
        private final TextView breakDurationText, breakTimeLeftText;
        private final TextView unlockCountText;

        private final View schedulePanel, breakPanel;
        private final TextView startTimeText;
        private final TextView endTimeText;
        private final ImageView ruleIcon, lockoutIcon, breakIcon, hideNotificationsIcon,
                dndIcon, silentRingerIcon, blockLocationsIcon, allowLocationsIcon,
                blockWebsitesIcon, allowWebsitesIcon, paidExitIcon, playbackIcon, dnsIcon,
                spareIconOne, spareIconTwo;

        private final LinearProgressIndicator progressBar;
        private Handler lockedOutHandler;
        private Runnable lockedOutUpdater;
        /**
         * True between a start and its matching stop; both the start and stop helpers check it.
         */
        private boolean lockedOutUpdating;
        private Handler breakHandler;
        private Runnable breakUpdater;
        private boolean breakUpdating;

        ActiveLockoutViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardView);
            paidExitCard = itemView.findViewById(R.id.paidExitCard);
            breakCard = itemView.findViewById(R.id.breakCard);
            breakDurationText = itemView.findViewById(R.id.takeBreakForDuration);
            breakTimeLeftText = itemView.findViewById(R.id.breakWaitTimeRemaining);
            nameText = itemView.findViewById(R.id.activeLockoutNameTextView);
            timeRangeText = itemView.findViewById(R.id.activeLockoutTimeRangeTextView);
            lockedOutTimeText = itemView.findViewById(R.id.lockedOutTimeRemaining);
            appCountText = itemView.findViewById(R.id.appCountText);
            websiteCountText = itemView.findViewById(R.id.websiteCountText);
            locationCountText = itemView.findViewById(R.id.locationCountText);
            unlockCountText = itemView.findViewById(R.id.unlockCountText);

            schedulePanel = itemView.findViewById(R.id.schedulePanel);
            startTimeText = itemView.findViewById(R.id.schedulePanelStartText);
            endTimeText = itemView.findViewById(R.id.schedulePanelEndText);
            breakPanel = itemView.findViewById(R.id.breakPanel);
            ruleIcon = itemView.findViewById(R.id.ruleIcon);
            lockoutIcon = itemView.findViewById(R.id.lockoutIcon);
            breakIcon = itemView.findViewById(R.id.breakIcon);
            hideNotificationsIcon = itemView.findViewById(R.id.hideNotificationsIcon);
            dndIcon = itemView.findViewById(R.id.dndIcon);
            silentRingerIcon = itemView.findViewById(R.id.silentRingerIcon);
            blockLocationsIcon = itemView.findViewById(R.id.blockLocationsIcon);
            allowLocationsIcon = itemView.findViewById(R.id.allowLocationsIcon);
            blockWebsitesIcon = itemView.findViewById(R.id.blockWebsitesIcon);
            allowWebsitesIcon = itemView.findViewById(R.id.allowWebsitesIcon);
            paidExitIcon = itemView.findViewById(R.id.paidExitIcon);
            playbackIcon = itemView.findViewById(R.id.playbackIcon);
            dnsIcon = itemView.findViewById(R.id.dnsIcon);
            spareIconOne = itemView.findViewById(R.id.spareIconOne);
            spareIconTwo = itemView.findViewById(R.id.spareIconTwo);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
