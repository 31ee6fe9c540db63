package com.ralnora.lockmeout.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin: while it is active, the lock services may lock the screen
 * (force-lock policy, res/xml/device_admin.xml).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
