package com.ralnora.lockmeout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnora.lockmeout.utils.PreferencesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as Android does, with Robolectric as the host: the LAUNCHER activity named in the
 * manifest is launched, the texts on its screen are printed and a PNG of it is written to
 * target/screen.png. With -Dprefs=FILE, each member of the JSON object in FILE is stored in the
 * app's preferences first (JSON values as their JSON text). Not part of the test run; the README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Active lockout cards pulse without end, so frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        String prefsFile = System.getProperty("prefs");
        if (prefsFile != null && !prefsFile.isEmpty()) {
            JsonObject values = JsonParser.parseReader(new FileReader(prefsFile)).getAsJsonObject();
            PreferencesProvider.MultiProcessSharedPreferences.MultiProcessSharedPreferencesEditor editor =
                    new PreferencesProvider.MultiProcessSharedPreferences(context).createEditor("LockMeOut.StartApp");
            for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())
                    editor.putBoolean(entry.getKey(), value.getAsBoolean());
                else
                    editor.putString(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            editor.commit2();
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        System.out.println("Launching " + info.activityInfo.name);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Texts on the screen:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
