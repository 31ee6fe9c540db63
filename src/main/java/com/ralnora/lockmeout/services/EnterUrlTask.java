/*
 * Replaces the text of a browser's URL field with a fixed address and passes the follow-up to
 * SettleTask, which later leads to PressEnterTask pressing enter. It re-reads the URL bar root
 * node, finds the field by the identifier's kind, and on a failure calls the service's
 * finishNavigatingAwayFromUrl instead. fallbackIdentifier and index are not read here; they travel
 * with the task so that PressEnterTask can reschedule the same attempt through scheduleNodeAction.
 */
package com.ralnora.lockmeout.services;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ralnora.lockmeout.models.NodeIdentifier;
import com.ralnora.lockmeout.utils.Utils;

import java.util.List;

class EnterUrlTask implements Runnable
{
    final DetectionAccessibilityService service;
    final NodeIdentifier identifier;
    final NodeIdentifier fallbackIdentifier;
    /**
     * Root node the field is searched under; it may be stale by the time run executes, so run
     * refreshes it first.
     */
    final AccessibilityNodeInfo info;
    final String packageNameBrowser;
    final int index;

    EnterUrlTask(DetectionAccessibilityService service, NodeIdentifier identifier,
                 AccessibilityNodeInfo info, String packageNameBrowser, NodeIdentifier fallbackIdentifier, int index)
    {
        this.service = service;
        this.identifier = identifier;
        this.info = info;
        this.packageNameBrowser = packageNameBrowser;
        this.fallbackIdentifier = fallbackIdentifier;
        this.index = index;
    }

    @Override
    public void run()
    {
        int id_type = identifier.getType();
        // Starts as the given node so the search still has a root when the refresh fails and the
        // browser has no window node.
        AccessibilityNodeInfo auxInfo = info;

        // refresh URL bar root node
        if (info.refresh())
            auxInfo = info;
        else
        {
            // A failed refresh means the node no longer matches the screen, so the first window
            // node of the browser package becomes the root instead.
            List<AccessibilityNodeInfo> windows = service.findWindowNodesForPackage(packageNameBrowser, false);

            if (!windows.isEmpty())
                auxInfo = windows.get(0);
        }

        // An identifier type other than 1, 2 or 3 leaves this null and takes the not-found branch.
        AccessibilityNodeInfo nodeToEnterURL = null;
        if (id_type == 1) //id_type = viewId
            nodeToEnterURL = service.findNodeByViewId(identifier.getIdentifier(), auxInfo);
        else if (id_type == 2) //id_type = contentDescription
            nodeToEnterURL = service.findNodeByContentDescription(identifier.getIdentifier(), auxInfo);
        else if (id_type == 3) //id_type = text
            nodeToEnterURL = service.findNodeByText(identifier.getIdentifier(), auxInfo);

        if (nodeToEnterURL == null)
        {
            Utils.logWarning("LockMeOut.DetectionAccessibilityService",
                    "Couldn't find nodeToEnterURL with id [" + identifier.getIdentifier() + "]");

            service.finishNavigatingAwayFromUrl(packageNameBrowser, true, false);
        }
        else
        {
            Bundle arguments = new Bundle();
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    "safe-page.example/blocked-website");

            if (nodeToEnterURL.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_TEXT.getId(), arguments))
            {
                Utils.logDebug("LockMeOut.DetectionAccessibilityService",
                        "Entered safe URL into URL editText");

                // The found node and this same arguments bundle go to SettleTask, which runs 100
                // ms later.
                service.handler.postDelayed(new SettleTask(this, nodeToEnterURL, arguments),
                        100);
            }
            else
            {
                Utils.logError("LockMeOut.DetectionAccessibilityService",
                        "Could not enter safe URL into editText");

                service.finishNavigatingAwayFromUrl(packageNameBrowser, true, true);
            }
        }
    }
}
