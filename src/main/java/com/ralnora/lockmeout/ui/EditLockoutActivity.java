package com.ralnora.lockmeout.ui;

/**
 * The editor of one lockout, opened with the extra "lockoutUUIDString".
 */
public class EditLockoutActivity extends DialogHostActivity {
}
