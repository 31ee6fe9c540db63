/*
 * Shows and edits the lockouts for one day of the week. onCreate turns the "day" extra into a
 * lockout type, reads the JSON list stored under "lockoutPeriods" in multi-process preferences,
 * keeps only that type's entries sorted by start time, and hands them to LockoutAdapter. Adding or
 * enabling a lockout re-reads the full stored list, changes it and writes all of it back as JSON.
 * A receiver registered in onCreate and unregistered in onDestroy closes the screen when a lockout
 * starts.
 */
package com.ralnora.lockmeout.ui;

import androidx.appcompat.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.adapters.LockoutAdapter;
import com.ralnora.lockmeout.models.Lockout;
import com.ralnora.lockmeout.ui.dialogs.WarningDialogFragment;
import com.ralnora.lockmeout.utils.Utils;
import com.ralnora.lockmeout.utils.PreferencesProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SetDailyScheduleActivity extends DialogHostActivity {

    private RecyclerView recyclerView;
    private View snackbarLayout;
    private LockoutAdapter adapter;
    private LinearLayoutManager layoutManager;
    private List<Lockout> lockouts;
    /**
     * Created once in onCreate and reused by both write paths, add and enable.
     */
    private PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor;
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    /**
     * Set from the day mapping in onCreate; it stays 0 when "day" is outside 1 to 7.
     */
    private int lockoutType;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logDebug("LockMeOut.SetDailyScheduleActivity", "onCreate");

        // Entry animation; onPause plays the mirrored pair when the activity finishes.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_daily_schedule);
        Toolbar toolbar = findViewById(R.id.toolbar_set_daily_schedule_activity);
        setSupportActionBar(toolbar);

        // Init preferences stuffz
        preferences = new PreferencesProvider.MultiProcessSharedPreferences(getApplicationContext());
        editor = preferences.edit();

        // Init broadcast receiver that finishes this activity when a lockout starts
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // getAction can return null, so the null check comes before equals.
                if (action != null && action.equals("com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED")) {
                    Utils.logDebug("LockMeOut.SetDailyScheduleActivity", "Receiving intent from service that lockout has started, finishing!");
                    SetDailyScheduleActivity.this.finish();
                }
            }
        };

        // Register and intent filter with the broadcast receiver
        IntentFilter filter = new IntentFilter("com.ralnora.lockmeout.INTENT_LOCKOUT_STARTED");
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);

        // The launching intent must carry extras; if "day" is absent, getInt returns 0, no case
        // matches and dayOfWeekName stays null.
        int dayOfWeek = getIntent().getExtras().getInt("day");
        lockoutType = 0;
        String dayOfWeekName = null;
        // Day 1 (Monday) to 7 (Sunday) maps to lockout types 3 to 9
        switch (dayOfWeek) {
            case 1: dayOfWeekName = getString(R.string.text_monday); lockoutType = 3; break;
            case 2: dayOfWeekName = getString(R.string.text_tuesday); lockoutType = 4; break;
            case 3: dayOfWeekName = getString(R.string.text_wednesday); lockoutType = 5; break;
            case 4: dayOfWeekName = getString(R.string.text_thursday); lockoutType = 6; break;
            case 5: dayOfWeekName = getString(R.string.text_friday); lockoutType = 7; break;
            case 6: dayOfWeekName = getString(R.string.text_saturday); lockoutType = 8; break;
            case 7: dayOfWeekName = getString(R.string.text_sunday); lockoutType = 9; break;
        }
        setTitle(String.format(getString(R.string.title_daily_schedule), dayOfWeekName));

        //Display home as up caret
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView_cardList);
        snackbarLayout = findViewById(R.id.snackbar_layout);

        // Setup layout manager
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // An empty default makes Gson's fromJson return null, which the check below turns into an
        // empty list.
        String json = preferences.getString("lockoutPeriods", "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<Lockout>>(){}.getType();
        List<Lockout> tempLockouts = gson.fromJson(json, type);
        if (tempLockouts == null) {
            tempLockouts = new ArrayList<>();
        }

        // Init the adapter
        lockouts = new ArrayList<>();
        for (Lockout lockout : tempLockouts) {
            // Only the objects matching this day's type go into lockouts; the rest of tempLockouts
            // is discarded here and re-read from preferences on each write.
            if (lockout.getType() == lockoutType) {
                lockouts.add(lockout);
            }
        }
        // Orders by start hour, then start minute: 8:59 comes before 9:00, and for 9:30 against
        // 9:05 the hours tie, so 5 < 30 puts 9:05 first.
        Collections.sort(lockouts, new Comparator<Lockout>() {
            @Override
            public int compare(Lockout lockout, Lockout t1) {
                int hourCompare = Integer.valueOf(lockout.getStartHour()).compareTo(t1.getStartHour());
                if (hourCompare == 0) {
                    return Integer.valueOf(lockout.getStartMinute()).compareTo(t1.getStartMinute());
                }
                else {
                    return hourCompare;
                }
            }
        });
        // The adapter gets this same list, so any change to lockouts needs a matching notify call.
        adapter = new LockoutAdapter(this, snackbarLayout, lockouts);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_set_daily_schedule_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_lockout:
                // Reads the full stored list again so that other days' lockouts are kept when the
                // list is written back.
                String json = preferences.getString("lockoutPeriods", "");
                Gson gson = new Gson();
                Type type = new TypeToken<List<Lockout>>(){}.getType();
                List<Lockout> tempLockouts = gson.fromJson(json, type);
                if (tempLockouts == null) {
                    tempLockouts = new ArrayList<>();
                }
                // The new lockout uses this screen's lockoutType, so it is filtered into this day
                // when the screen is built again.
                Lockout lockout = new Lockout(lockoutType, Lockout.LOCKOUT_MODE_ALLOW_LOCK_SCREEN, null, null, false, 9, 0, 17, 0, false, false);
                tempLockouts.add(lockout);
                // apply writes asynchronously, and the whole list is saved as one JSON string.
                editor.putString("lockoutPeriods", new Gson().toJsonTree(tempLockouts).toString()).apply();
                lockouts.add(lockout);
                // The new item is appended at the end and lockouts is not sorted again, so it
                // shows last until the screen is rebuilt.
                adapter.notifyItemInserted(lockouts.indexOf(lockout));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void enableLockout(int position) {
        Lockout lockout = lockouts.get(position);
        lockout.setEnabled(true);
        // A start time already at or before now is replaced with fresh start and end times before
        // scheduling.
        if (lockout.getStartTime() <= System.currentTimeMillis()) {
            lockout.generateFreshStartAndEndTimes(false);
        }

        Utils.scheduleLockout(this, lockout);
        Utils.showLockoutSnackbar(this, snackbarLayout, lockout);

        String json = preferences.getString("lockoutPeriods", "");
        Gson gson = new Gson();
        Type type = new TypeToken<List<Lockout>>(){}.getType();
        List<Lockout> tempLockouts = gson.fromJson(json, type);
        if (tempLockouts == null) {
            tempLockouts = new ArrayList<>();
        }
        // remove finds the stored copy through Lockout.equals against freshly deserialized
        // objects. The add then stores this object with its enabled flag and any new times.
        tempLockouts.remove(lockout);
        tempLockouts.add(lockout);
        editor.putString("lockoutPeriods", new Gson().toJsonTree(tempLockouts).toString()).apply();

        // A full refresh is used because the item's enabled state and possibly its times changed.
        adapter.notifyDataSetChanged();
    }

    public void showWarningDialog(int lockoutType, int startHour, int endHour, long lockoutLength) {

        // Opened through DialogHostActivity.showDialog, using the fragment's class name as its
        // tag.
        showDialog(WarningDialogFragment.newInstance(1, lockoutLength, true, false, false, true, 0), "WarningDialogFragment");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.logDebug("LockMeOut.SetDailyScheduleActivity", "onDestroy");
        // Matches the registration in onCreate; skipping it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Check if activity is being finished and animate
        if(isFinishing()){
            // Only runs when finishing, so backing out slides the screen the opposite way from how
            // it entered.
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
