package com.ralnora.lockmeout.ui;

import android.content.Context;

import com.google.gson.Gson;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.Utils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What the tests of the app's screens share: the app's preferences, and no grant of this visit
 * left over from an earlier test.
 */
public abstract class ScreenTest {
    protected final Gson gson = new Gson();
    protected Context context;
    protected MultiProcessSharedPreferences prefs;

    @Before
    public void setUpScreen() {
        // Active cards pulse without end, so frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        prefs = new MultiProcessSharedPreferences(context);
        Utils.isPurchasePending = false;
        Utils.isLockoutsDisabled = false;
    }
}
