/*
 * Binds compact cards into a RecyclerView in one of two modes, chosen by whether usageRules is
 * null. When it is null, each row is a lockout. Otherwise each row is a usage rule whose lockout
 * is found by UUID in lockouts and whose countdown progress comes from properties. bindLockout
 * fills the schedule text, the repeat-day toggles, the feature icons and the enabled or disabled
 * colours, then starts a LockoutAnimator. While the lockout or rule is active, that animator
 * pulses alpha by chaining view property animations through withEndAction. The holder fields
 * bound, dimmed, showOverlay and pendingAnimation are shared between adapter and animator: detach
 * and recycle clear bound, and attach restarts the pending loop. Drag reordering swaps the shown
 * list, and the hosting context, cast to SettingsActivity, persists the order once the drag goes
 * idle.
 */
package app.lockout.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.models.UsageRule;
import com.ralnora.lockmeout.models.UsageRuleServiceOnlyProperties;
import com.ralnora.lockmeout.ui.EditLockoutActivity;
import com.ralnora.lockmeout.ui.SettingsActivity;
import com.ralnora.lockmeout.utils.Utils;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter, so every lifecycle callback casts its holder to
 * LockoutViewHolder; this works because onCreateViewHolder produces only that type.
 */
public class MiniLockoutAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    private static final String TAG = "LockMeOut.MiniLockoutAdapter";

    /**
     * In rule mode, rows are matched here by indexOf(new Lockout(uuid)), so a lockout built from
     * just the UUID must compare equal to the stored one; a miss yields -1 and get throws.
     */
    private final List lockouts;
    /**
     * UUID strings of lockouts; a location-blocking or location-allowing lockout whose UUID
     * appears here gets no status overlay.
     */
    private final List uuidStrings;
    /**
     * Null selects lockout mode; otherwise this list drives the row count, the row order and drag
     * reordering.
     */
    private final List usageRules;
    /**
     * Read only in rule mode and matched by rule UUID; a rule with no entry keeps a countdown
     * progress of 0.
     */
    private final List properties;

    /**
     * Used for resources and formatting and for launching the editor; it is also cast to
     * SettingsActivity for drag and refresh bookkeeping, so it must be one.
     */
    final Context context;

    public MiniLockoutAdapter(Context context, List lockouts, List lockoutUUIDStrings, List usageRules, List properties) {
        this.context = context;
        this.lockouts = lockouts;
        this.uuidStrings = lockoutUUIDStrings;
        this.usageRules = usageRules;
        this.properties = properties;
    }

    @NonNull
    @Override
    public LockoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_mini_lockout, parent, false);
        return new LockoutViewHolder(view);
    }

    /**
     * Holders are reused across rows, so every view's visibility and text is set explicitly in
     * each branch below; leaving one out would show a previous row's state.
     */
    public void bindLockout(@NonNull final LockoutViewHolder viewHolder, int position) {
        // Marks the holder live; LockoutAnimator.run does nothing unless this is true.
        viewHolder.bound = true;
        // These cards and labels are hidden on every bind and nothing in this adapter shows them
        // again.
        viewHolder.cardStatus.setVisibility(View.GONE);
        viewHolder.cardSchedule.setVisibility(View.GONE);
        viewHolder.dateLabel.setVisibility(View.GONE);
        viewHolder.timeLabel.setVisibility(View.GONE);

        // Status icons start hidden; the animator decides whether to reveal them.
        viewHolder.statusIconFirst.setVisibility(View.GONE);
        viewHolder.statusIconSecond.setVisibility(View.GONE);

        final Lockout lockout;
        final UsageRule rule;
        int countDownProgress = 0;
        // Lockout mode reads the row directly, while rule mode resolves the rule's lockout and its
        // progress.
        if (usageRules == null) {
            rule = null;
            lockout = (Lockout) lockouts.get(position);
        } else {
            rule = (UsageRule) usageRules.get(position);
            lockout = (Lockout) lockouts.get(lockouts.indexOf(new Lockout(rule.getLockoutUUID())));
            // Properties are matched by the rule's UUID, not by position.
            final int index = properties.indexOf(new UsageRuleServiceOnlyProperties(rule.getUUID()));
            // With no matching entry (index -1), countDownProgress stays 0.
            if (index != -1) {
                UsageRuleServiceOnlyProperties usageRuleServiceOnlyProperties = (UsageRuleServiceOnlyProperties) properties.get(index);
                countDownProgress = usageRuleServiceOnlyProperties.getProgress();
            }
        }
        // Even in rule mode, the app mode, the feature icons and the overlay come from the rule's
        // lockout.
        final int appLockoutMode = lockout.getAppLockoutMode();
        // The overlay requires the lockout to be active and not on break, and excludes
        // location-based lockouts listed in uuidStrings. The second argument to isLockoutActive is
        // true only in lockout mode.
        viewHolder.showOverlay = Utils.isLockoutActive(lockout, (usageRules == null))
                && !lockout.isOnBreak(true)
                && !((lockout.isBlockingLocations() || lockout.isAllowingLocations())
                && uuidStrings.contains(lockout.getUUID().toString()));

        if (usageRules == null) {
            viewHolder.progressIndicator.setVisibility(View.GONE);
        } else {
            // The progress bar appears only for an active rule and animates to the stored
            // progress.
            if (Utils.isRuleActive(rule)) {
                viewHolder.progressIndicator.setVisibility(View.VISIBLE);
                viewHolder.progressIndicator.setProgressCompat(countDownProgress, true);
            } else {
                viewHolder.progressIndicator.setVisibility(View.GONE);
            }
        }

        // An empty name hides the title instead of leaving a blank line.
        if (lockout.getNameLockout().isEmpty())
            viewHolder.nameText.setVisibility(View.GONE);
        else {
            viewHolder.nameText.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(lockout.getNameLockout());
        }

        // Holds the current date for the "only today" test below.
        final Calendar c = new GregorianCalendar();

        // There are three layouts. Take a one-off lockout whose start and end fall on today's
        // day-of-year and year: it shows only the time range. The same one-off lockout on another
        // single day shows the time range plus the date. One spanning days shows separate start
        // and end lines. Repeating lockouts always show just the time range.
        if (rule == null) {
            if (!lockout.getRepeat() &&
                    (lockout.getStartDay() != lockout.getEndDay() || lockout.getStartYear() != lockout.getEndYear()
                            || c.get(Calendar.DAY_OF_YEAR) != lockout.getStartDay() || c.get(Calendar.YEAR) != lockout.getStartYear())) {
                // Same start and end day and year, but not today: the date is needed to tell which
                // day.
                if (lockout.getStartDay() == lockout.getEndDay() && lockout.getStartYear() == lockout.getEndYear()) {
                    // Single date
                    viewHolder.dateSingleText.setVisibility(View.VISIBLE);
                    viewHolder.rangeContainer.setVisibility(View.GONE);
                    viewHolder.dateSingleText.setText(context.getString(R.string.single_date_format,
                            context.getString(
                                    R.string.time_range_format,
                                    Utils.formatClockTime(context, lockout.getStartHour(), lockout.getStartMinute()),
                                    Utils.formatClockTime(context, lockout.getEndHour(), lockout.getEndMinute())
                            ),
                            Utils.formatDate(context, lockout.getStartYear(), lockout.getStartDay())
                    ));
                } else {
                    // Range
                    viewHolder.dateSingleText.setVisibility(View.GONE);
                    // Multi-day span: each endpoint gets its own time plus date line in the range
                    // container.
                    viewHolder.rangeContainer.setVisibility(View.VISIBLE);
                    viewHolder.startTimeText.setText(context.getString(
                            R.string.single_date_format,
                            Utils.formatClockTime(context, lockout.getStartHour(), lockout.getStartMinute()),
                            Utils.formatDate(context, lockout.getStartYear(), lockout.getStartDay())
                    ));
                    viewHolder.endTimeText.setText(context.getString(
                            R.string.single_date_format,
                            Utils.formatClockTime(context, lockout.getEndHour(), lockout.getEndMinute()),
                            Utils.formatDate(context, lockout.getEndYear(), lockout.getEndDay())
                    ));
                }
            } else {
                // Repeats, or only today
                viewHolder.dateSingleText.setVisibility(View.VISIBLE);
                // The date is omitted because the times repeat, or because the day is today.
                viewHolder.rangeContainer.setVisibility(View.GONE);
                viewHolder.dateSingleText.setText(context.getString(
                        R.string.time_range_format,
                        Utils.formatClockTime(context, lockout.getStartHour(), lockout.getStartMinute()),
                        Utils.formatClockTime(context, lockout.getEndHour(), lockout.getEndMinute())
                ));
            }
        } else {
            // Uses the same three-way layout as the lockout branch, applied to the rule's own
            // schedule fields.
            if (!rule.getRepeat() &&
                    (rule.getStartDay() != rule.getEndDay() || rule.getStartYear() != rule.getEndYear()
                            || c.get(Calendar.DAY_OF_YEAR) != rule.getStartDay() || c.get(Calendar.YEAR) != rule.getStartYear())) {
                if (rule.getStartDay() == rule.getEndDay() && rule.getStartYear() == rule.getEndYear()) {
                    // Single date
                    viewHolder.dateSingleText.setVisibility(View.VISIBLE);
                    viewHolder.rangeContainer.setVisibility(View.GONE);
                    viewHolder.dateSingleText.setText(context.getString(R.string.single_date_format,
                            context.getString(
                                    R.string.time_range_format,
                                    Utils.formatClockTime(context, rule.getStartHour(), rule.getStartMinute()),
                                    Utils.formatClockTime(context, rule.getEndHour(), rule.getEndMinute())
                            ),
                            Utils.formatDate(context, rule.getStartYear(), rule.getStartDay())
                    ));
                } else {
                    // Range
                    viewHolder.dateSingleText.setVisibility(View.GONE);
                    viewHolder.rangeContainer.setVisibility(View.VISIBLE);
                    viewHolder.startTimeText.setText(context.getString(
                            R.string.single_date_format,
                            Utils.formatClockTime(context, rule.getStartHour(), rule.getStartMinute()),
                            Utils.formatDate(context, rule.getStartYear(), rule.getStartDay())
                    ));
                    viewHolder.endTimeText.setText(context.getString(
                            R.string.single_date_format,
                            Utils.formatClockTime(context, rule.getEndHour(), rule.getEndMinute()),
                            Utils.formatDate(context, rule.getEndYear(), rule.getEndDay())
                    ));
                }
            } else {
                // Repeats, or only today
                viewHolder.dateSingleText.setVisibility(View.VISIBLE);
                viewHolder.rangeContainer.setVisibility(View.GONE);
                viewHolder.dateSingleText.setText(context.getString(
                        R.string.time_range_format,
                        Utils.formatClockTime(context, rule.getStartHour(), rule.getStartMinute()),
                        Utils.formatClockTime(context, rule.getEndHour(), rule.getEndMinute())
                ));
            }
        }

        // The repeat flag, and later the days, come from the rule in rule mode, not from its
        // lockout.
        final boolean repeats;
        if (rule == null) {
            repeats = lockout.getRepeat();
            viewHolder.typeIcon.setVisibility(View.GONE);
            viewHolder.unlockCountText.setVisibility(View.GONE);
        } else {
            repeats = rule.getRepeat();
            int drawable;
            int count;

            // Default sits above case 1, so any unlisted type shows the device-unlock icon and the
            // allowed-unlock count. Type 2 sets count to 0, so its count is never shown.
            switch (rule.getType()) {
                default:
                case 1: // device unlocks
                    count = rule.getNumberDeviceUnlocksAllowed();
                    drawable = R.drawable.ic_baseline_phonelink_lock_24px;
                    break;
                case 2:
                    count = 0;
                    drawable = R.drawable.ic_baseline_av_timer_24px;
                    break;
                case 3: // apps monitored while screen on
                    count = rule.getAppListToMonitorScreenOn().getListApps().size();
                    drawable = R.drawable.ic_baseline_settings_cell_24px;
                    break;
                case 4: // app launches
                    count = rule.getAppListToMonitorLaunches().getListApps().size();
                    drawable = R.drawable.ic_baseline_apps_24px;
                    break;
            }
            viewHolder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, drawable));
            viewHolder.typeIcon.setVisibility(View.VISIBLE);
            // Counts of 0 or 1 are hidden. For example, 3 allowed unlocks shows "3", while 1 shows
            // only the icon.
            if (count > 1) {
                viewHolder.unlockCountText.setText(String.valueOf(count));
                viewHolder.unlockCountText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unlockCountText.setVisibility(View.GONE);
            }
        }

        // Each toggle is checked when the list contains the matching Calendar day constant;
        // contains boxes the int, so the list must hold Integer values.
        if (repeats) {
            List daysOfWeek;
            if (rule == null) {
                daysOfWeek = lockout.getDaysOfWeekToRepeat();
            } else {
                daysOfWeek = rule.getDaysOfWeekToRepeat();
            }

            viewHolder.repeatDaysView.setVisibility(View.VISIBLE);

            viewHolder.mondayToggle.setChecked(daysOfWeek.contains(Calendar.MONDAY));
            viewHolder.tuesdayToggle.setChecked(daysOfWeek.contains(Calendar.TUESDAY));
            viewHolder.wednesdayToggle.setChecked(daysOfWeek.contains(Calendar.WEDNESDAY));
            viewHolder.thursdayToggle.setChecked(daysOfWeek.contains(Calendar.THURSDAY));
            viewHolder.fridayToggle.setChecked(daysOfWeek.contains(Calendar.FRIDAY));
            viewHolder.saturdayToggle.setChecked(daysOfWeek.contains(Calendar.SATURDAY));
            viewHolder.sundayToggle.setChecked(daysOfWeek.contains(Calendar.SUNDAY));
        } else {
            viewHolder.repeatDaysView.setVisibility(View.GONE);
        }

        boolean showAppsIcon;
        int appCount;
        int appsIconId;

        // In mode 1 the allow-list count shows with a check icon. In mode 4 the block list shows,
        // and its icon is hidden when that list is empty. Every other mode shows a generic icon
        // with no count.
        switch (appLockoutMode) {
            default:
                showAppsIcon = true;
                appCount = 0;
                appsIconId = R.drawable.ic_android_black_24dp;
                break;
            case 1:
                showAppsIcon = true;
                appCount = lockout.getAppListToAllow().getListApps().size();
                appsIconId = R.drawable.ic_check_black_24dp;
                break;
            case 4:
                appCount = lockout.getAppListToBlock().getListApps().size();
                showAppsIcon = !lockout.getAppListToBlock().getListApps().isEmpty();
                appsIconId = R.drawable.ic_block_black_24dp;
                break;
        }

        if (!showAppsIcon) {
            viewHolder.appModeIcon.setVisibility(View.GONE);
            viewHolder.appCountText.setVisibility(View.GONE);
        } else {
            viewHolder.appModeIcon.setVisibility(View.VISIBLE);
            viewHolder.appModeIcon.setImageDrawable(ContextCompat.getDrawable(context, appsIconId));
            // As with rule counts, the app count is shown only above 1.
            if (appCount > 1) {
                viewHolder.appCountText.setVisibility(View.VISIBLE);
                viewHolder.appCountText.setText(String.valueOf(appCount));
            } else {
                viewHolder.appCountText.setVisibility(View.GONE);
            }
        }

        viewHolder.breaksIcon.setVisibility(lockout.hasBreaks() ? View.VISIBLE : View.GONE);
        // The hide-notifications icon is tied to the app icon, so it is hidden whenever the app
        // icon is, even if the flag is set.
        viewHolder.hideNotificationsIcon.setVisibility(!showAppsIcon?View.GONE:
                lockout.getHideNotifications() ? View.VISIBLE : View.GONE);
        viewHolder.dndIcon.setVisibility(lockout.getTurnOnDND() ? View.VISIBLE : View.GONE);
        viewHolder.silentIcon.setVisibility(lockout.getSilentRinger() ? View.VISIBLE : View.GONE);
        viewHolder.blockLocationsIcon.setVisibility(lockout.isBlockingLocations() ? View.VISIBLE : View.GONE);
        viewHolder.allowLocationsIcon.setVisibility(lockout.isAllowingLocations() ? View.VISIBLE : View.GONE);

        // When both location flags are set, the block list's size is the one shown.
        if (!lockout.isBlockingLocations() && !lockout.isAllowingLocations()) {
            viewHolder.locationCountText.setVisibility(View.GONE);
        } else {
            viewHolder.locationCountText.setVisibility(View.VISIBLE);
            if (lockout.isBlockingLocations())
                viewHolder.locationCountText.setText(String.valueOf(lockout.getLocationListToBlock().getListLockoutLocations().size()));
            else
                viewHolder.locationCountText.setText(String.valueOf(lockout.getLocationListToAllow().getListLockoutLocations().size()));
        }

        final int websiteLockoutMode = lockout.getWebsiteLockoutMode();
        // The block icon requires mode 1 and a non-empty list; the allow icon needs only mode 2.
        viewHolder.websiteBlockIcon.setVisibility(websiteLockoutMode == 1 &&
                !lockout.getWebsiteListToBlock().getListURLsAndKeywords().isEmpty() ? View.VISIBLE : View.GONE);
        viewHolder.websiteAllowIcon.setVisibility(websiteLockoutMode == 2 ? View.VISIBLE : View.GONE);

        if (viewHolder.websiteBlockIcon.getVisibility() == View.VISIBLE || viewHolder.websiteAllowIcon.getVisibility() == View.VISIBLE) {
            int listSize;
            if (websiteLockoutMode == 1)
                listSize = lockout.getWebsiteListToBlock().getListURLsAndKeywords().size();
            else
                listSize = lockout.getWebsiteListToAllow().getListURLsAndKeywords().size();
            // Block counts follow the above-1 rule, but allow mode always shows its count. For
            // example, an allow list with 1 entry shows "1", while a block list with 1 shows
            // nothing.
            if (listSize > 1 || websiteLockoutMode == 2) {
                viewHolder.websiteCountText.setText(String.valueOf(listSize));
                viewHolder.websiteCountText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.websiteCountText.setVisibility(View.GONE);
            }
        } else {
            viewHolder.websiteCountText.setVisibility(View.GONE);
        }

        viewHolder.paidExitIcon.setVisibility(lockout.getAllowPaidExit() ? View.VISIBLE : View.GONE);
        viewHolder.playbackIcon.setVisibility(lockout.getStopBackgroundPlayback() ? View.VISIBLE : View.GONE);
        viewHolder.dnsIcon.setVisibility(lockout.getBlockDNSSettings() ? View.VISIBLE : View.GONE);

        // Tapping opens the editor for the lockout, which in rule mode is the rule's parent
        // lockout.
        viewHolder.cardLockout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(context, EditLockoutActivity.class);
                i.putExtra("lockoutUUIDString", lockout.getUUID().toString());
                Utils.startActivitySafely(context, i);
            }
        });

        // GUI changes/updates
        if ((rule == null && lockout.isEnabled()) || (rule != null && rule.isEnabled())) {
            // Enabled is judged by the lockout's flag in lockout mode but only by the rule's flag
            // in rule mode. Enabled rows get white text and tint on the normal card colour.
            int color = ContextCompat.getColor(context, android.R.color.white);
            int cardColor = ContextCompat.getColor(context, R.color.cardBackgroundColor);

            viewHolder.cardLockout.setCardBackgroundColor(cardColor);
            viewHolder.nameText.setTextColor(color);
            viewHolder.dateSingleText.setTextColor(color);
            viewHolder.appCountText.setTextColor(color);
            viewHolder.websiteCountText.setTextColor(color);
            viewHolder.locationCountText.setTextColor(color);
            viewHolder.unlockCountText.setTextColor(color);
            viewHolder.startTimeText.setTextColor(color);
            viewHolder.endTimeText.setTextColor(color);
            viewHolder.subtitleText.setTextColor(color);
            viewHolder.typeIcon.setColorFilter(color);
            viewHolder.appModeIcon.setColorFilter(color);
            viewHolder.breaksIcon.setColorFilter(color);
            viewHolder.hideNotificationsIcon.setColorFilter(color);
            viewHolder.dndIcon.setColorFilter(color);
            viewHolder.silentIcon.setColorFilter(color);
            viewHolder.websiteBlockIcon.setColorFilter(color);
            viewHolder.websiteAllowIcon.setColorFilter(color);
            viewHolder.blockLocationsIcon.setColorFilter(color);
            viewHolder.allowLocationsIcon.setColorFilter(color);
            viewHolder.paidExitIcon.setColorFilter(color);
            viewHolder.playbackIcon.setColorFilter(color);
            viewHolder.dnsIcon.setColorFilter(color);

            viewHolder.statusIconFirst.setColorFilter(color);
            viewHolder.statusIconSecond.setColorFilter(color);

            // Day toggles are enabled or disabled only to change their look; they are bound from
            // data, not read back.
            viewHolder.mondayToggle.setEnabled(true);
            viewHolder.tuesdayToggle.setEnabled(true);
            viewHolder.wednesdayToggle.setEnabled(true);
            viewHolder.thursdayToggle.setEnabled(true);
            viewHolder.fridayToggle.setEnabled(true);
            viewHolder.saturdayToggle.setEnabled(true);
            viewHolder.sundayToggle.setEnabled(true);
        } else {
            // Disabled palette. Both branches touch the same set of views, so a recycled holder
            // never keeps the other palette.
            int cardColor = ContextCompat.getColor(context, R.color.cardBackgroundColor_disabled);
            int color = ContextCompat.getColor(context, R.color.textColor_disabled);

            viewHolder.cardLockout.setCardBackgroundColor(cardColor);
            viewHolder.nameText.setTextColor(color);
            viewHolder.dateSingleText.setTextColor(color);
            viewHolder.appCountText.setTextColor(color);
            viewHolder.websiteCountText.setTextColor(color);
            viewHolder.locationCountText.setTextColor(color);
            viewHolder.unlockCountText.setTextColor(color);
            viewHolder.startTimeText.setTextColor(color);
            viewHolder.endTimeText.setTextColor(color);
            viewHolder.subtitleText.setTextColor(color);
            viewHolder.typeIcon.setColorFilter(color);
            viewHolder.appModeIcon.setColorFilter(color);
            viewHolder.breaksIcon.setColorFilter(color);
            viewHolder.hideNotificationsIcon.setColorFilter(color);
            viewHolder.dndIcon.setColorFilter(color);
            viewHolder.silentIcon.setColorFilter(color);
            viewHolder.websiteBlockIcon.setColorFilter(color);
            viewHolder.websiteAllowIcon.setColorFilter(color);
            viewHolder.blockLocationsIcon.setColorFilter(color);
            viewHolder.allowLocationsIcon.setColorFilter(color);
            viewHolder.paidExitIcon.setColorFilter(color);
            viewHolder.playbackIcon.setColorFilter(color);
            viewHolder.dnsIcon.setColorFilter(color);

            viewHolder.statusIconFirst.setColorFilter(color);
            viewHolder.statusIconSecond.setColorFilter(color);

            viewHolder.mondayToggle.setEnabled(false);
            viewHolder.tuesdayToggle.setEnabled(false);
            viewHolder.wednesdayToggle.setEnabled(false);
            viewHolder.thursdayToggle.setEnabled(false);
            viewHolder.fridayToggle.setEnabled(false);
            viewHolder.saturdayToggle.setEnabled(false);
            viewHolder.sundayToggle.setEnabled(false);
        }

        // A fresh animator is built on every bind and started immediately. In the other case,
        // pendingAnimation is cleared so a later attach cannot restart a stale loop, and full
        // opacity is restored.
        if (Utils.isLockoutActive(lockout, true) || Utils.isRuleActive(rule)) {
            viewHolder.pendingAnimation = new LockoutAnimator(this, viewHolder, lockout, rule);
            viewHolder.pendingAnimation.run();
        } else {
            viewHolder.pendingAnimation = null;
            resetAlphaState(viewHolder);
        }
    }

    /**
     * Returns the card to its idle look with no overlay and an opaque background; used on detach,
     * on recycle, and when an animation ends with nothing active.
     */
    final void resetAlphaState(@NonNull final LockoutViewHolder viewHolder) {
        hideOverlayViews(viewHolder);
        viewHolder.backgroundView.setAlpha(1f);
    }

    /**
     * Resets alpha to 1 along with hiding, so a later reveal starts from a known alpha.
     */
    final void hideOverlayViews(@NonNull final LockoutViewHolder viewHolder) {
        viewHolder.statusIconFirst.setVisibility(View.GONE);
        viewHolder.statusIconSecond.setVisibility(View.GONE);
        viewHolder.statusIconFirst.setAlpha(1f);
        viewHolder.statusIconSecond.setAlpha(1f);
    }

    /**
     * Clearing bound and cancelling the animators stops the pulse loop, because withEndAction runs
     * only when an animation ends normally. pendingAnimation is kept so reattaching can resume.
     */
    public void handleDetached(@NonNull final LockoutViewHolder viewHolder) {
        viewHolder.bound = false;
        viewHolder.backgroundView.animate().cancel();
        viewHolder.statusIconFirst.animate().cancel();
        viewHolder.statusIconSecond.animate().cancel();
        resetAlphaState(viewHolder);
        super.onViewDetachedFromWindow(viewHolder);
    }

    /**
     * Animations are not cancelled here; with bound false, the next queued run returns without
     * scheduling another step.
     */
    public void handleRecycled(@NonNull final LockoutViewHolder viewHolder) {
        viewHolder.bound = false;
        resetAlphaState(viewHolder);
        super.onViewRecycled(viewHolder);
    }

    /**
     * Moves one item by repeated adjacent swaps. From 1 to 4, it swaps (1,2), (2,3) and (3,4), so
     * the dragged item lands at 4 and items 2 to 4 shift up by one. Only the shown list changes;
     * in rule mode lockouts stays in its order.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        Utils.logDebug(TAG, "onItemMove(" + fromPosition + ", " + toPosition + ")");
        if (usageRules == null) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(lockouts, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(lockouts, i, i - 1);
                }
            }
        } else {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(usageRules, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(usageRules, i, i - 1);
                }
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * The states follow ItemTouchHelper: 2 is dragging and 0 is idle. Refreshes are paused only
     * while dragging, and on idle the host saves the new order for whichever list is shown.
     */
    @Override
    public void onDragStateChanged(int state) {
        ((SettingsActivity) context).updatesPaused = state == 2;
        if (state == 0) {
            Utils.logDebug(TAG, "Idle");
            if (usageRules == null) {
                ((SettingsActivity) context).reorderLockouts();
            } else {
                ((SettingsActivity) context).saveUsageRules();
            }
        } else if (state == 2) {
            Utils.logDebug(TAG, "Dragging");
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the same list that selects the mode.
        return usageRules == null ? lockouts.size() : usageRules.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindLockout((LockoutViewHolder) viewHolder, position);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        handleDetached((LockoutViewHolder) viewHolder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
        // Restarts only a holder that was detached (bound false) while still having an animator. A
        // newly bound holder already has bound true, so this does not start a second loop. dimmed
        // is reset so the first step dims to 0.5.
        super.onViewAttachedToWindow(viewHolder);
        final LockoutViewHolder holder = (LockoutViewHolder) viewHolder;
        if (!holder.bound && holder.pendingAnimation != null) {
            holder.bound = true;
            holder.dimmed = false;
            holder.pendingAnimation.run();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder) {
        handleRecycled((LockoutViewHolder) viewHolder);
    }

    /**
     * Looks up every child view once per inflated card. The four mutable fields at the end are the
     * state shared with LockoutAnimator.
     */
    static class LockoutViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardLockout;
        private final CardView cardStatus;
        private final CardView cardSchedule;
        private final TextView nameText;
        private final TextView dateSingleText;
        private final TextView dateLabel;
        private final TextView timeLabel;
        private final TextView appCountText;
        private final TextView websiteCountText;
        private final TextView locationCountText;
        private final TextView unlockCountText;
        /**
         * Package-private because the animator pulses its alpha.
         */
        final View backgroundView;
        private final View rangeContainer;
        private final TextView startTimeText;
        private final TextView endTimeText;
        private final TextView subtitleText;
        private final View repeatDaysView;
        private final ToggleButton mondayToggle;
        private final ToggleButton tuesdayToggle;
        private final ToggleButton wednesdayToggle;
        private final ToggleButton thursdayToggle;
        private final ToggleButton fridayToggle;
        private final ToggleButton saturdayToggle;
        private final ToggleButton sundayToggle;
        private final ImageView typeIcon;
        private final ImageView appModeIcon;
        private final ImageView breaksIcon;
        private final ImageView hideNotificationsIcon;
        private final ImageView dndIcon;
        private final ImageView silentIcon;
        private final ImageView blockLocationsIcon;
        private final ImageView allowLocationsIcon;
        private final ImageView websiteBlockIcon;
        private final ImageView websiteAllowIcon;
        private final ImageView paidExitIcon;
        private final ImageView playbackIcon;
        private final ImageView dnsIcon;
        /**
         * These icons pulse alongside the background while the overlay is shown.
         */
        final ImageView statusIconFirst;
        final ImageView statusIconSecond;
        final LinearProgressIndicator progressIndicator;

        /**
         * Records which half of the pulse the card is in; run targets alpha 1 when true and 0.5
         * when false, then flips the value.
         */
        boolean dimmed;
        /**
         * Computed at bind and read by each animation step to decide whether the status icons
         * pulse.
         */
        boolean showOverlay;
        /**
         * The animator for this holder. Each step passes it as an end action, so finishing one
         * animation runs the next step.
         */
        Runnable pendingAnimation;
        /**
         * True from bind or reattach until detach or recycle; it gates every animation step.
         */
        boolean bound;

        LockoutViewHolder(@NonNull View itemView) {
            super(itemView);
            cardLockout = itemView.findViewById(R.id.card);
            cardStatus = itemView.findViewById(R.id.cardStatus);
            cardSchedule = itemView.findViewById(R.id.cardInfo);
            nameText = itemView.findViewById(R.id.textName);
            dateSingleText = itemView.findViewById(R.id.textDateSingle);
            dateLabel = itemView.findViewById(R.id.textLabelDate);
            timeLabel = itemView.findViewById(R.id.textLabelTime);
            appCountText = itemView.findViewById(R.id.textAppCount);
            websiteCountText = itemView.findViewById(R.id.textWebsiteCount);
            locationCountText = itemView.findViewById(R.id.textLocationCount);
            unlockCountText = itemView.findViewById(R.id.textUnlockCount);
            backgroundView = itemView.findViewById(R.id.viewBackground);
            rangeContainer = itemView.findViewById(R.id.layoutDateRange);
            startTimeText = itemView.findViewById(R.id.textDateStart);
            endTimeText = itemView.findViewById(R.id.textDateEnd);
            subtitleText = itemView.findViewById(R.id.textSubtitle);
            repeatDaysView = itemView.findViewById(R.id.layoutToggles);
            mondayToggle = itemView.findViewById(R.id.toggleMonday);
            tuesdayToggle = itemView.findViewById(R.id.toggleTuesday);
            wednesdayToggle = itemView.findViewById(R.id.toggleWednesday);
            thursdayToggle = itemView.findViewById(R.id.toggleThursday);
            fridayToggle = itemView.findViewById(R.id.toggleFriday);
            saturdayToggle = itemView.findViewById(R.id.toggleSaturday);
            sundayToggle = itemView.findViewById(R.id.toggleSunday);
            typeIcon = itemView.findViewById(R.id.imageType);
            appModeIcon = itemView.findViewById(R.id.imgAppMode);
            breaksIcon = itemView.findViewById(R.id.imgBreakMode);
            hideNotificationsIcon = itemView.findViewById(R.id.imgHideNotificationsMode);
            dndIcon = itemView.findViewById(R.id.imgDNDMode);
            silentIcon = itemView.findViewById(R.id.imgSilentMode);
            blockLocationsIcon = itemView.findViewById(R.id.imgBlockLocationMode);
            allowLocationsIcon = itemView.findViewById(R.id.imgAllowLocationMode);
            websiteBlockIcon = itemView.findViewById(R.id.imgWebsiteBlockMode);
            websiteAllowIcon = itemView.findViewById(R.id.imgWebsiteAllowMode);
            paidExitIcon = itemView.findViewById(R.id.imgPaidExitMode);
            playbackIcon = itemView.findViewById(R.id.imgPlaybackMode);
            dnsIcon = itemView.findViewById(R.id.imgDNSMode);
            statusIconFirst = itemView.findViewById(R.id.imgOnBreak);
            statusIconSecond = itemView.findViewById(R.id.imgOnBreak2);
            progressIndicator = itemView.findViewById(R.id.progressCountdown);
        }
    }

    /**
     * Each run performs one 750 ms pulse step. The loop continues by attaching
     * viewHolder.pendingAnimation, read at that moment, as the end action of exactly one
     * animation. A rebind that swaps in a new animator therefore continues with the new one.
     */
    static class LockoutAnimator implements Runnable {
        final MiniLockoutAdapter adapter;
        final LockoutViewHolder viewHolder;
        final Lockout lockout;
        final UsageRule rule;

        LockoutAnimator(
                @NonNull final MiniLockoutAdapter adapter,
                @NonNull final LockoutViewHolder viewHolder,
                @NonNull final Lockout lockout,
                @Nullable final UsageRule rule) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.lockout = lockout;
            this.rule = rule;
        }

        @Override
        public void run() {
            // An unbound holder ends the loop here, because no further end action is attached.
            if (viewHolder.bound) {
                // Suppose dimmed is false: the step fades to 0.5, stamps lastRefreshTime and flips
                // dimmed to true, and the next step fades back to 1. Only the fade-down half
                // records the refresh time.
                final float newAlpha = (viewHolder.dimmed) ? 1f : 0.5f;
                if (!viewHolder.dimmed) {
                    ((SettingsActivity) adapter.context).lastRefreshTime = SystemClock.uptimeMillis();
                }
                if (Utils.isLockoutActive(lockout, true)) {
                    // Captured so that exactly one animation, either the icons' or the
                    // background's, carries the end action that continues the loop.
                    final boolean hasStatusAnim = viewHolder.showOverlay;
                    if (viewHolder.showOverlay) {
                        // Newly revealed icons take the alpha of the current phase, so they fade
                        // in step with the background.
                        if (viewHolder.statusIconFirst.getVisibility() == View.GONE) {
                            if (viewHolder.dimmed) {
                                viewHolder.statusIconFirst.setAlpha(0.5f);
                                viewHolder.statusIconSecond.setAlpha(0.5f);
                            } else {
                                viewHolder.statusIconFirst.setAlpha(1f);
                                viewHolder.statusIconSecond.setAlpha(1f);
                            }
                            viewHolder.statusIconFirst.setVisibility(View.VISIBLE);
                            viewHolder.statusIconSecond.setVisibility(View.VISIBLE);
                        }
                        viewHolder.statusIconFirst.animate().alpha(newAlpha).setDuration(750);
                        viewHolder.statusIconSecond.animate().alpha(newAlpha).setDuration(750).withEndAction(viewHolder.pendingAnimation);
                    } else if (viewHolder.statusIconFirst.getVisibility() == View.VISIBLE) {
                        viewHolder.statusIconFirst.animate().alpha(0f).setDuration(750).withEndAction(new ResetStateRunnable(this));
                        viewHolder.statusIconSecond.animate().alpha(0f).setDuration(750);
                    }
                    // For a disabled rule the background does not pulse. If the overlay is also
                    // off, no end action is attached and the loop stops.
                    if (rule == null || rule.isEnabled()) {
                        if (hasStatusAnim) {
                            viewHolder.backgroundView.animate().alpha(newAlpha).setDuration(750);
                        } else {
                            viewHolder.backgroundView.animate().alpha(newAlpha).setDuration(750).withEndAction(viewHolder.pendingAnimation);
                        }
                    }
                    viewHolder.dimmed = !viewHolder.dimmed;
                } else if (Utils.isRuleActive(rule)) {
                    if (viewHolder.statusIconFirst.getVisibility() == View.VISIBLE) {
                        viewHolder.statusIconFirst.animate().alpha(0f).setDuration(750).withEndAction(new ClearStatusRunnable(this));
                        viewHolder.statusIconSecond.animate().alpha(0f).setDuration(750);
                    }
                    viewHolder.backgroundView.animate().alpha(newAlpha).setDuration(750).withEndAction(viewHolder.pendingAnimation);
                    viewHolder.dimmed = !viewHolder.dimmed;
                } else {
                    viewHolder.backgroundView.animate().alpha(1f).setDuration(750);
                    if (viewHolder.statusIconFirst.getVisibility() == View.VISIBLE) {
                        viewHolder.statusIconFirst.animate().alpha(0f).setDuration(750).withEndAction(new RestoreStateRunnable(this));
                        viewHolder.statusIconSecond.animate().alpha(0f).setDuration(750);
                    }
                    viewHolder.dimmed = false;
                    viewHolder.progressIndicator.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hides the status icons after their fade-out and resets their alpha; the background is
         * left alone because it is still pulsing.
         */
        static class ClearStatusRunnable implements Runnable {
            final LockoutAnimator animator;

            ClearStatusRunnable(@NonNull final LockoutAnimator animator) {
                this.animator = animator;
            }

            @Override
            public void run() {
                animator.viewHolder.statusIconFirst.setVisibility(View.GONE);
                animator.viewHolder.statusIconSecond.setVisibility(View.GONE);
                animator.viewHolder.statusIconFirst.setAlpha(1f);
                animator.viewHolder.statusIconSecond.setAlpha(1f);
            }
        }

        /**
         * Runs after the overlay icons fade out while the lockout stays active; the background
         * alpha is left alone because the pulse continues.
         */
        static class ResetStateRunnable implements Runnable {
            final LockoutAnimator animator;

            ResetStateRunnable(@NonNull final LockoutAnimator animator) {
                this.animator = animator;
            }

            @Override
            public void run() {
                animator.adapter.hideOverlayViews(animator.viewHolder);
            }
        }

        /**
         * Runs when nothing is active any more, so the background is also returned to full
         * opacity.
         */
        static class RestoreStateRunnable implements Runnable {
            final LockoutAnimator animator;

            RestoreStateRunnable(@NonNull final LockoutAnimator animator) {
                this.animator = animator;
            }

            @Override
            public void run() {
                animator.adapter.resetAlphaState(animator.viewHolder);
            }
        }
    }
}
