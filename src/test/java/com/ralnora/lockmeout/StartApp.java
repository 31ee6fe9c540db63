package com.ralnora.lockmeout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as Android does, with Robolectric as the host: the LAUNCHER activity named in the
 * manifest is launched, the texts on its screen are printed and a PNG of it is written to
 * target/screen.png. With -Dprefs=FILE, each member of the JSON object in FILE is stored in the
 * app's preferences first (JSON values as their JSON text). With -Dminutes=N, Robolectric's clock
 * then runs N minutes on as Android would run it: the services the app starts are started and each
 * alarm fires at its time; after each, what the lockout overlay shows is printed and drawn to
 * target/overlay.png. Not part of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's classes read Robolectric's clock as the time; it starts at the real time.
@Config(instrumentedPackages = {"com.ralnora.lockmeout", "app.lockout"})
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(new Date().getTime());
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
            editor.commit();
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
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog in front:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");

        String minutes = System.getProperty("minutes");
        if (minutes != null && !minutes.isEmpty())
            runClock((Application) context, SystemClock.uptimeMillis() + Long.parseLong(minutes) * 60 * 1000);
    }

    private static void runClock(Application app, long end) throws Exception {
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int startId = 0;
        // The user has let the app draw over other apps, as it asks.
        ShadowSettings.setCanDrawOverlays(true);
        while (true) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
                services.get(name).withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (startId > 0)
                printOverlay(app);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm == null || alarm.triggerAtTime > end)
                break;
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.uptimeMillis())));
            System.out.println(DateFormat.getDateTimeInstance().format(new Date(SystemClock.uptimeMillis())) + ": alarm");
            alarms.fireAlarm(alarm);
        }
    }

    private static void printOverlay(Application app) throws Exception {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                continue;
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("Lockout overlay:");
            printTexts(view);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/overlay.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return;
        }
        System.out.println("No lockout overlay");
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
