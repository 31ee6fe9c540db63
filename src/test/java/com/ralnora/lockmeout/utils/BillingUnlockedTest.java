/*
 * Tests Utils.isBillingUnlocked against the keys "u" (an unlock code) and "l" (a time) in the
 * multi-process preferences. In these tests the first flag picks the online check; online, the
 * second tells whether billing could be reached and the third whether the unlock is owned. The
 * online outcome stores or removes the keys, and offline only a stored code equal to
 * IabService.getUnlockCode counts. setUp sets the package signature and the device's ANDROID_ID
 * before any check runs.
 */
package com.ralnora.lockmeout.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.provider.Settings;

import com.ralnora.lockmeout.services.IabService;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingUnlockedTest {
    private Context context;
    private MultiProcessSharedPreferences prefs;
    private MultiProcessSharedPreferencesEditor editor;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a")};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1111aaaa");
        prefs = new MultiProcessSharedPreferences(context);
        editor = prefs.createEditor("Test");
    }

    @Test
    public void offlineItIsUnlockedOnlyByThisInstallationsStoredCode() {
        // With nothing stored, the offline check reports the app as locked.
        assertFalse(Utils.isBillingUnlocked(context, false, false, false, prefs, editor));

        // A stored code that is not this installation's is rejected even though a current time is
        // stored with it.
        editor.putString("u", "0123456789abcdef").putLong("l", System.currentTimeMillis()).commit();
        assertFalse(Utils.isBillingUnlocked(context, false, false, false, prefs, editor));

        // Only the code is replaced; the time from the previous commit stays, and now the offline
        // check passes.
        editor.putString("u", IabService.getUnlockCode(context)).commit();
        assertTrue(Utils.isBillingUnlocked(context, false, false, false, prefs, editor));
    }

    @Test
    public void onlineCheckStoresOrRemovesTheUnlock() {
        // Online, reachable and owned: the check passes and stores this installation's code under
        // "u".
        assertTrue(Utils.isBillingUnlocked(context, true, true, true, prefs, editor));
        assertEquals(IabService.getUnlockCode(context), prefs.getString("u", ""));

        // Billing unreachable: the stored state decides.
        assertTrue(Utils.isBillingUnlocked(context, true, false, false, prefs, editor));

        // Online and reachable but not owned: the check fails and both stored keys are cleared.
        assertFalse(Utils.isBillingUnlocked(context, true, true, false, prefs, editor));
        assertFalse(prefs.contains("u"));
        assertFalse(prefs.contains("l"));
    }
}
