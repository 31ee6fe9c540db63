package com.ralnora.lockmeout.ui;

import android.app.Activity;

/**
 * Merge scaffolding, not app code: UninstallDetectionService names OptionsActivity, whose
 * first-commit file joins the build in another branch (issue 5). Delete this file and the pom's
 * "pending" source root when that branch is merged.
 */
public class OptionsActivity extends Activity {
}
