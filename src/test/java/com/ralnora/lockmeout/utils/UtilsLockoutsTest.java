/*
 * Tests three Utils functions on one-time lockouts built by oneOff: countdown rounding in
 * formatDuration, endLockoutEarly on current, upcoming and repeating lockouts, and
 * updatePendingLists applying a held-back app list once the lockout is over. Times are taken from
 * the system clock, so each lockout is current or upcoming relative to the real now.
 */
package com.ralnora.lockmeout.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnora.lockmeout.models.AppList;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.models.Lockout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilsLockoutsTest {
    private static final long MINUTE = 60 * 1000L;

    private static Lockout oneOff(long start, long end) {
        Lockout lockout = new Lockout(Lockout.TYPE_ONE_TIME_SCHEDULED, Lockout.LOCKOUT_MODE_BLOCK_APPS);
        lockout.setRepeat(false);
        lockout.setEnabled(true);
        lockout.setStartTime(start, false);
        lockout.setEndTime(end, false);
        return lockout;
    }

    @Test
    public void countdownsCountEveryUnitBegunAndShowSecondsInTheirLastMinute() {
        Context context = RuntimeEnvironment.getApplication();
        // 90,500 ms is 1 min 30.5 s, and counting each begun minute gives 2 min; 45,300 ms is
        // under a minute, so it shows seconds rounded up to 46 s.
        assertEquals("2 min", Utils.formatDuration(context, true, true, true, true, false, 90500));
        assertEquals("46 s", Utils.formatDuration(context, true, true, true, true, false, 45300));
        // (26 × 60 + 4) minutes plus 1 ms is 1 d 2 h 4 min and 1 ms, and the begun fifth minute
        // makes it 1 d 2 h 5 min.
        assertEquals("1 d 2 h 5 min", Utils.formatDuration(context, true, true, true, true, false, (26 * 60 + 4) * MINUTE + 1));
        assertEquals("30 s", Utils.formatDuration(context, false, false, true, true, true, 30000));
        // With the first two flags false, the same span shows no day unit and no rounding up: 26 h
        // 4 min.
        assertEquals("26 h 4 min", Utils.formatDuration(context, false, false, true, true, false, (26 * 60 + 4) * MINUTE + 1));
    }

    @Test
    public void paidExitEndsTheCurrentOccurrenceAndSkipsAnUpcomingOneOnlyWhenAsked() {
        long now = System.currentTimeMillis();
        Lockout current = oneOff(now - MINUTE, now + 60 * MINUTE);
        // A current lockout ends early: the call returns true and the end time is moved to now or
        // earlier.
        assertTrue(Utils.endLockoutEarly(current, false));
        assertTrue(current.getEndTime() <= System.currentTimeMillis());

        Lockout upcoming = oneOff(now + 60 * MINUTE, now + 120 * MINUTE);
        // An upcoming lockout is left alone unless the second argument asks to skip it; skipping
        // returns true and disables it.
        assertFalse(Utils.endLockoutEarly(upcoming, false));
        assertTrue(Utils.endLockoutEarly(upcoming, true));
        assertFalse(upcoming.isEnabled());

        Lockout repeating = oneOff(now - MINUTE, now + 60 * MINUTE);
        repeating.setRepeat(true);
        repeating.setDaysOfWeekToRepeat(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        assertTrue(Utils.endLockoutEarly(repeating, false));
        // A repeating lockout set for every day is moved to a later occurrence, so its next start
        // comes after the end of the current one.
        assertTrue(repeating.getStartTime() > now + 60 * MINUTE);
    }

    @Test
    public void heldBackListEditWaitsUntilTheLockoutIsOver() {
        long now = System.currentTimeMillis();
        Lockout lockout = oneOff(now - MINUTE, now + 60 * MINUTE);
        // The lockout blocks a one-app list and has a pending list update, while the saved list of
        // the same name is empty.
        lockout.setAppListToBlock(new AppList("Games", Collections.singletonList(new AppListItem("com.example.game", "Game", true))));
        lockout.setUpdateAppListToBlock(true);
        AppList saved = new AppList("Games", new ArrayList<>());

        // While the lockout runs, no list is updated and the blocked list keeps its one app.
        assertEquals(0, pendingLists(lockout, saved));
        assertEquals(1, lockout.getAppListToBlock().getListApps().size());

        // Moving the end time into the past makes the lockout over, which lets the held-back edit
        // apply.
        lockout.setEndTime(now - 1, false);
        // One list is updated: the blocked list takes the saved, empty contents and the pending
        // flag is cleared.
        assertEquals(1, pendingLists(lockout, saved));
        assertTrue(lockout.getAppListToBlock().getListApps().isEmpty());
        assertFalse(lockout.getUpdateAppListToBlock());
    }

    private static int pendingLists(Lockout lockout, AppList saved) {
        // Each call wraps the lockout and saved list in new lists, so the two calls in the test
        // share only the lockout object they change.
        return Utils.updatePendingLists(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(lockout)),
                new ArrayList<>(), Collections.singletonList(saved), new ArrayList<>(), new ArrayList<>(), true, true, true,
                false, 30, false, 7, 0, 23, 0, false);
    }
}
