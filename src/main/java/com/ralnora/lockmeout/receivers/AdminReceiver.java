package com.ralnora.lockmeout.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin (policy: lock the screen). Its component name tells whether the user made
 * the app a device admin.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
