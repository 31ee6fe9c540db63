/*
 * Final step of a URL replacement: checks that the URL field still has focus and sends it the IME
 * enter action. On success it calls finishNavigatingAwayFromUrl with both flags false; otherwise
 * it restores the overlay flags and asks the service to schedule the whole attempt again with the
 * original EnterUrlTask's browser, node and identifiers.
 */
package com.ralnora.lockmeout.services;

import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.utils.Utils;

class PressEnterTask implements Runnable
{
    /**
     * Gives access to the field node, the set-text arguments and, through enterUrlTask, the
     * service and the retry data.
     */
    final SettleTask settleTask;

    PressEnterTask(SettleTask settleTask)
    {
        this.settleTask = settleTask;
    }

    @Override
    public void run()
    {
        // Refreshes the cached node so isFocused reflects the screen now, not the moment the field
        // was found.
        settleTask.nodeToEnterURL.refresh();
        if (settleTask.nodeToEnterURL.isFocused())
        {
            // The set-text bundle is passed along with the enter action.
            if (settleTask.nodeToEnterURL.performAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId(),
                    settleTask.args))
            {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService",
                        "Pressed enter to navigate to safe URL");

                settleTask.enterUrlTask.service.finishNavigatingAwayFromUrl(settleTask.enterUrlTask.packageNameBrowser, false, false);
            }
            else
            {
                Utils.logWarning("LockMeOut.DetectionAccessibilityService",
                        "Could not press enter!");

                // Restore overlay flags and schedule the whole attempt again
                settleTask.enterUrlTask.service.updateOverlayFlags(true, true);

                // Arguments go in the order packageNameBrowser, info, fallbackIdentifier, identifier, index.
                settleTask.enterUrlTask.service.scheduleNodeAction(settleTask.enterUrlTask.packageNameBrowser,
                        settleTask.enterUrlTask.info, settleTask.enterUrlTask.fallbackIdentifier,
                        settleTask.enterUrlTask.identifier, settleTask.enterUrlTask.index);
            }
        }
        else
        {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService",
                    "nodeToEnterURL is not focused!");

            // Restore overlay flags and schedule the whole attempt again
            settleTask.enterUrlTask.service.updateOverlayFlags(true, true);

            settleTask.enterUrlTask.service.scheduleNodeAction(settleTask.enterUrlTask.packageNameBrowser,
                    settleTask.enterUrlTask.info, settleTask.enterUrlTask.fallbackIdentifier,
                    settleTask.enterUrlTask.identifier, settleTask.enterUrlTask.index);
        }
    }
}
