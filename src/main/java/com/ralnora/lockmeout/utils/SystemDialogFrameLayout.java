/*
 * Abstract FrameLayout base whose onCloseSystemDialogs override does nothing, so subclasses ignore
 * that callback unless they override it.
 */
package com.ralnora.lockmeout.utils;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class SystemDialogFrameLayout extends FrameLayout {
    public SystemDialogFrameLayout(Context context) {
        super(context);
    }

    @Override
    public void onCloseSystemDialogs(String reason) {
    }
}
