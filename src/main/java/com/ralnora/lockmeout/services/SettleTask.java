/*
 * Waits between setting the URL text and pressing enter: it calls updateOverlayFlags(true, false)
 * and posts PressEnterTask 100 ms later, about 200 ms after the text was set.
 */
package com.ralnora.lockmeout.services;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

class SettleTask implements Runnable
{
    final EnterUrlTask enterUrlTask;
    final AccessibilityNodeInfo nodeToEnterURL;
    final Bundle args;

    SettleTask(EnterUrlTask enterUrlTask,
                                AccessibilityNodeInfo nodeToEnterURL, Bundle args)
    {
        this.enterUrlTask = enterUrlTask;
        this.nodeToEnterURL = nodeToEnterURL;
        this.args = args;
    }

    @Override
    public void run()
    {
        enterUrlTask.service.updateOverlayFlags(true, false);
        enterUrlTask.service.handler.postDelayed(new PressEnterTask(this), 100);
    }
}
