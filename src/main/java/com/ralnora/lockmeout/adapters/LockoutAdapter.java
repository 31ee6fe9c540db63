package com.ralnora.lockmeout.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.ui.RepeatingLockoutsActivity;
import com.ralnora.lockmeout.ui.SetDailyScheduleActivity;
import com.ralnora.lockmeout.utils.Utils;

import java.util.List;

/**
 * The lockout cards of the weekday and repeating lockouts screens: each shows a lockout's name and
 * times and a switch that turns it on through the screen's enableLockout. On the weekday screen a
 * lockout of 12 hours or more is switched on only after the long-lockout warning
 * (showWarningDialog) is answered with Continue (enableWarnedLockout). The list is the screen's
 * own, so positions are the screen's.
 */
public class LockoutAdapter extends RecyclerView.Adapter<LockoutAdapter.LockoutViewHolder> {
    private static final long LONG_LOCKOUT_MS = 12 * 3600000L;

    private final Activity activity;
    private final List<Lockout> lockouts;
    /** The card whose switching on waits for the long-lockout warning. */
    private int warnedPosition = RecyclerView.NO_POSITION;

    public LockoutAdapter(Activity activity, RecyclerView recyclerView, View snackbarLayout, List<Lockout> lockouts) {
        this(activity, snackbarLayout, lockouts);
    }

    public LockoutAdapter(Activity activity, View snackbarLayout, List<Lockout> lockouts) {
        this.activity = activity;
        this.lockouts = lockouts;
    }

    static class LockoutViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView times;
        final SwitchCompat enabled;

        LockoutViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.textLockoutName);
            times = view.findViewById(R.id.textLockoutTimes);
            enabled = view.findViewById(R.id.switchLockoutEnabled);
        }
    }

    @NonNull
    @Override
    public LockoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LockoutViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_lockout_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final LockoutViewHolder holder, int position) {
        Lockout lockout = lockouts.get(position);
        holder.name.setText(lockout.getNameLockout().isEmpty() ? activity.getString(R.string.default_name_lockout) : lockout.getNameLockout());
        holder.times.setText(activity.getString(R.string.lockout_card_times,
                Utils.formatClockTime(activity, lockout.getStartHour(), lockout.getStartMinute()),
                Utils.formatClockTime(activity, lockout.getEndHour(), lockout.getEndMinute())));
        // A lockout is only switched on here; once on, its switch stays on.
        holder.enabled.setOnCheckedChangeListener(null);
        holder.enabled.setChecked(lockout.isEnabled());
        holder.enabled.setEnabled(!lockout.isEnabled());
        holder.enabled.setOnCheckedChangeListener((button, isChecked) -> {
            int switchedPosition = holder.getAdapterPosition();
            if (!isChecked || switchedPosition == RecyclerView.NO_POSITION)
                return;
            Lockout switched = lockouts.get(switchedPosition);
            if (activity instanceof SetDailyScheduleActivity && switched.getDurationMs() >= LONG_LOCKOUT_MS) {
                warnedPosition = switchedPosition;
                button.setChecked(false);
                ((SetDailyScheduleActivity) activity).showWarningDialog(switched.getType(), switched.getStartHour(), switched.getEndHour(), switched.getDurationMs());
            } else {
                enableLockout(switchedPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return lockouts.size();
    }

    /**
     * Switches on the lockout the long-lockout warning was about.
     */
    public void enableWarnedLockout() {
        if (warnedPosition != RecyclerView.NO_POSITION && warnedPosition < lockouts.size()) {
            enableLockout(warnedPosition);
            warnedPosition = RecyclerView.NO_POSITION;
        }
    }

    private void enableLockout(int position) {
        if (activity instanceof SetDailyScheduleActivity)
            ((SetDailyScheduleActivity) activity).enableLockout(position);
        else
            ((RepeatingLockoutsActivity) activity).enableLockout(position);
    }
}
