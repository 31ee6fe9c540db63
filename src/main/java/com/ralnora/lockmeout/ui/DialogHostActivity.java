package com.ralnora.lockmeout.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnora.lockmeout.ui.dialogs.CustomAppCompatDialogFragment;
import com.ralnora.lockmeout.utils.Utils;

import java.util.ArrayList;

/**
 * Tracks the tags of dialogs it has shown, so the same tag is never shown twice. The list is
 * carried across recreation through the saved instance state.
 */
public abstract class DialogHostActivity extends MonitorServiceActivity {
    private FragmentManager fragmentManager;
    /**
     * Tags enter only through showDialog and leave only through onDialogDestroyed. Dismissing a
     * dialog does not remove its tag.
     */
    public ArrayList listShownDialogTags;

    /**
     * Checks if a dialog with the tag exists in the fragment manager, then closes the dialog.
     *
     * @param tag Unique tag of the dialog.
     */
    public void dismissDialog(String tag) {
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "dismissDialog([" + tag + "])");
        // An empty list returns before the fragment manager is consulted.
        if (listShownDialogTags.isEmpty()) {
            Utils.logDebug("LockMeOut.ActivityShowingDialogs", "dismissDialog() - No dialogs shown, not dismissing");
            return;
        } else if (fragmentManager.isStateSaved()) {
            Utils.logWarning("LockMeOut.ActivityShowingDialogs", "dismissDialog() - State already saved, not dismissing " + tag + " dialog!");
            return;
        } else if (listShownDialogTags.contains(tag)) {
            // The cast assumes the fragment under this tag is an AppCompatDialogFragment. Any other type throws
            // ClassCastException.
            AppCompatDialogFragment dialog = (AppCompatDialogFragment) fragmentManager.findFragmentByTag(tag);
            if (dialog == null) {
                Utils.logWarning("LockMeOut.ActivityShowingDialogs", "dismissDialog() - [" + tag + "] dialog not found by fragment manager!");
            } else {
                // The tag remains in listShownDialogTags until onDialogDestroyed runs for it.
                dialog.dismiss();
            }
        } else {
            Utils.logWarning("LockMeOut.ActivityShowingDialogs", "dismissDialog() - [" + tag + "] dialog not found in listShownDialogTags!");
        }
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "dismissDialog() - listShownDialogTags: " + listShownDialogTags);
    }

    /**
     * Returns a dialog by its tag, if the dialog has been shown.
     *
     * @param tag Unique tag of the dialog.
     * @return The dialog with the tag.
     */
    public AppCompatDialogFragment getDialog(String tag) {
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "getDialog([" + tag + "])");
        // A true isStateSaved() result makes this return null even if the dialog is listed.
        if (fragmentManager.isStateSaved()) {
            Utils.logWarning("LockMeOut.ActivityShowingDialogs", "getDialog() - State already saved, not returning " + tag + " dialog!");
        } else if (listShownDialogTags.contains(tag)) {
            AppCompatDialogFragment dialog = (AppCompatDialogFragment) fragmentManager.findFragmentByTag(tag);
            if (dialog == null) {
                Utils.logWarning("LockMeOut.ActivityShowingDialogs", "getDialog() - [" + tag + "] dialog not found by fragment manager!");
                return null;
            } else {
                return dialog;
            }
        } else {
            Utils.logDebug("LockMeOut.ActivityShowingDialogs", "getDialog() - dialog not found in listShownDialogTags!");
        }
        return null;
    }

    /**
     * Removes a dialog's tag from the arraylist which keeps track of shown dialogs.
     *
     * @param tag Unique tag of the dialog.
     */
    public void onDialogDestroyed(String tag) {
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onDialogDestroyed([" + tag + "])");
        // Removes only the first occurrence and returns false if the tag is absent, for example
        // when it is destroyed twice.
        if (listShownDialogTags.remove(tag)) {
            Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onDialogDestroyed() - [" + tag + "] dialog removed from listShownDialogTags");
        } else {
            Utils.logWarning("LockMeOut.ActivityShowingDialogs", "onDialogDestroyed() - [" + tag + "] dialog was not in listShownDialogTags!");
        }
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onDialogDestroyed() - listShownDialogTags: " + listShownDialogTags);
    }

    /**
     * Displays a dialog with the specified tag, if it has not already been shown and the fragment
     * manager state has not been saved.
     *
     * @param dialog CustomAppCompatDialogFragment to display
     * @param tag Unique tag of the dialog.
     */
    public void showDialog(CustomAppCompatDialogFragment dialog, String tag) {
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "showDialog([" + tag + "])");
        if (fragmentManager.isStateSaved()) {
            Utils.logWarning("LockMeOut.ActivityShowingDialogs", "showDialog() - Fragment manager state already saved, not showing " + tag + " dialog!");
        } else if (listShownDialogTags.contains(tag)) {
            Utils.logWarning("LockMeOut.ActivityShowingDialogs", "showDialog() - [" + tag + "] dialog already shown!");
        } else {
            // The tag is added before showWithTag, so an immediate second call with the same tag
            // is rejected.
            listShownDialogTags.add(tag);
            Utils.logDebug("LockMeOut.ActivityShowingDialogs", "showDialog() - Added " + tag);
            Utils.logDebug("LockMeOut.ActivityShowingDialogs", "showDialog() - listShownDialogTags: " + listShownDialogTags);
            dialog.showWithTag(fragmentManager, tag);
        }
    }

    /**
     * When the user touches down outside the focused edittext, clears its focus and hides the keyboard.
     *
     * @param event Event object containing the touch location, etc.
     * @return True if the event information was processed by the activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is inspected. Every event, including this one, still reaches super
        // afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A touch inside the focused field's visible rectangle keeps its focus and
                // keyboard.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    Utils.hideKeyboard(this, v);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Called when the activity is first created.
     * If this is a new instance, create a new string arraylist storing references to dialogs that
     * have been opened, otherwise use the one passed through savedInstanceState.
     * Get a reference to the fragment manager to use for showing/dismissing dialogs.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            listShownDialogTags = new ArrayList();
        } else {
            Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onCreate() - Using listShownDialogTags from savedInstanceState");
            // Reusing the saved tags keeps showDialog from re-showing dialogs listed before
            // recreation.
            listShownDialogTags = savedInstanceState.getStringArrayList("listShownDialogTags");
        }

        // Assigned after super.onCreate. The dialog methods dereference fragmentManager, so they
        // must not run before onCreate.
        fragmentManager = getSupportFragmentManager();
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onCreate() - listShownDialogTags: " + listShownDialogTags);
    }

    /**
     * Saves the arraylist with the dialog tags.
     *
     * @param savedState Bundle in which to place this Activity's state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onSaveInstanceState()");
        // A copy is stored, so later changes to the live list leave the saved state unchanged.
        savedState.putStringArrayList("listShownDialogTags", new ArrayList(listShownDialogTags));
        Utils.logDebug("LockMeOut.ActivityShowingDialogs", "onSaveInstanceState() - listShownDialogTags: " + listShownDialogTags);
        super.onSaveInstanceState(savedState);
    }

}
