package com.ralnora.lockmeout.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame layout that ignores requests to close system dialogs.
 */
public abstract class ClosableFrameLayout extends FrameLayout {
    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ClosableFrameLayout(Context context) {
        super(context);
    }

    /**
     * The empty override means a close-system-dialogs request leaves this layout unaffected.
     */
    @Override
    public void onCloseSystemDialogs(String reason) {
    }


}
