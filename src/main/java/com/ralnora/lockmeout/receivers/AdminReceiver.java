package com.ralnora.lockmeout.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnora.lockmeout.utils.Utils;

/**
 * The app's device admin. Locking the screen below Android 9 goes through it; when the user asks
 * to deactivate it, DetectionAccessibilityService is told so that it can leave the page.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Utils.sendBroadcastWithExtras(context, "com.ralnora.lockmeout.TRYING_TO_DISABLE_DEVICE_ADMIN", null);
        return null;
    }
}
