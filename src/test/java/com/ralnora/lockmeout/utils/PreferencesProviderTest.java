/*
 * Tests MultiProcessSharedPreferences by registering PreferencesProvider under the app's authority
 * with Robolectric, so reads and writes pass through the provider. The tests cover large string
 * values, mixed value types, removal, putAllEncrypted with values encrypted by
 * EncryptedPreferences, and the change URI sent to content observers. In that URI the first path
 * segment is the editor's name and the second is a JSON list of the changed keys.
 */
package com.ralnora.lockmeout.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences;
import com.ralnora.lockmeout.utils.PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {
    private Context context;
    private MultiProcessSharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before the preferences object is created, so that its queries resolve to a
        // registered provider.
        Robolectric.setupContentProvider(PreferencesProvider.class, context.getString(R.string.sharedprefsprovider_authorities));
        prefs = new MultiProcessSharedPreferences(context);
    }

    /**
     * Builds a string that cycles through 23 consecutive characters starting at seed; for example,
     * text(3, 'a') is "abc", and at i = 23 it is back to 'a'. Different seeds keep the test values
     * distinct.
     */
    private static String text(int length, char seed) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) (seed + i % 23));
        }
        return sb.toString();
    }

    @Test
    public void valuesCommittedThroughEditorReadBackThroughProvider() {
        // One oversized value alone: its last slice completes the key.
        String alone = text(400_000, 'a');
        prefs.createEditor("Test").putString("lockoutPeriods", alone).commit();
        assertEquals(alone, prefs.getString("lockoutPeriods", ""));

        // An oversized value among others completes through a placeholder, and two values that
        // overflow one insert go through a batch in a temp key.
        String big = text(200_000, 'A');
        String half1 = text(100_000, 'k');
        String half2 = text(100_000, 'm');
        prefs.createEditor("Test").putString("big", big).putString("half1", half1).putString("half2", half2)
                .putInt("count", 7).putLong("since", 1234567890123L).putBoolean("on", true).commit();
        assertEquals(big, prefs.getString("big", ""));
        assertEquals(half1, prefs.getString("half1", ""));
        assertEquals(half2, prefs.getString("half2", ""));
        assertEquals(7, prefs.getInt("count", 0));
        assertEquals(1234567890123L, prefs.getLong("since", 0));
        assertEquals(true, prefs.getBoolean("on", false));
        // After the commit, no key ending in _TEMP may remain in EncryptedPreferences, so any
        // temporary batch key has been removed.
        assertFalse(new EncryptedPreferences(context).getAll().keySet().stream().anyMatch(k -> k.endsWith("_TEMP")));

        prefs.createEditor("Test").remove("big").commit();
        assertFalse(prefs.contains("big"));
        // Once the key is removed, the caller's default comes back.
        assertEquals("gone", prefs.getString("big", "gone"));
    }

    @Test
    public void encryptedValuesCommittedThroughPutAllEncryptedReadBack() {
        EncryptedPreferences encryptedPreferences = new EncryptedPreferences(context);
        String big = text(180_000, 'b');
        Map<String, String> values = new HashMap<>();
        // The long is encrypted in its decimal string form, and getLong must parse it back to
        // 1700000000000.
        values.put("timeFirstOpen", encryptedPreferences.encrypt("1700000000000"));
        values.put("lockoutPeriods", encryptedPreferences.encrypt(big));
        // No commit follows, so the values must be written by the time putAllEncrypted returns.
        prefs.createEditor("Test").putAllEncrypted(values);

        assertEquals(1700000000000L, prefs.getLong("timeFirstOpen", 0));
        assertEquals(big, prefs.getString("lockoutPeriods", ""));
        // getAll must return the decrypted value as well, not only getString.
        assertEquals(big, prefs.getAll().get("lockoutPeriods"));
    }

    @Test
    public void commitNotifiesObserverWithSenderAndChangedKeys() {
        // A one-element array, so the anonymous observer can store the URI it receives.
        Uri[] received = new Uri[1];
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                received[0] = uri;
            }
        };
        // Registered on the authority's root URI with descendants included, so change URIs that
        // carry path segments still reach it.
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://" + context.getString(R.string.sharedprefsprovider_authorities)), true, observer);

        prefs.edit("Sender").putString("lockoutPeriods", "[]").putBoolean("showEmergencyAllowance", true).apply();
        // The observer's Handler runs on the main looper, so onChange is delivered only when the
        // looper is idled.
        ShadowLooper.idleMainLooper();

        assertNotNull(received[0]);
        assertEquals("Sender", received[0].getPathSegments().get(0));
        // Parses the second path segment as a JSON list of the changed keys; both keys from the
        // one apply must be in it.
        List<String> changed = new Gson().fromJson(received[0].getPathSegments().get(1), new TypeToken<List<String>>() { }.getType());
        assertEquals(2, changed.size());
        assertEquals(true, changed.contains("lockoutPeriods") && changed.contains("showEmergencyAllowance"));
    }
}
