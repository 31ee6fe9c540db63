package com.ralnora.lockmeout.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component (policy in res/xml/device_admin.xml: force-lock). Options asks
 * for it before protecting the uninstall and, before Android 9, to lock the screen when an app is
 * blocked.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
