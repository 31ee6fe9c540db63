/*
 * Serves as the base for the app's dialogs. It remembers the tag a dialog was shown under and
 * saves it across recreation. When the dialog's view is destroyed, it reports that tag to the host
 * activity, which must implement DialogHostActivity. On start it attaches a touch listener, once,
 * that clears focus from an EditText and hides the keyboard when a touch lands outside that field.
 * Subclasses call super.onCreateDialog so the saved tag is restored.
 */
package com.ralnora.lockmeout.ui.dialogs;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralnora.lockmeout.ui.DialogHostActivity;
import com.ralnora.lockmeout.utils.Utils;

public class CustomAppCompatDialogFragment extends AppCompatDialogFragment {
    /**
     * Stays null if the dialog was shown with plain show() instead of showWithTag and no tag was
     * restored.
     */
    private String dialogTag;

    /**
     * onStart runs again each time the dialog becomes visible, so this flag stops the listener
     * being set twice.
     */
    private boolean touchListenerAttached;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logDebug("LockMeOut.CustomAppCompatDialogFragment", "onSaveInstanceState()");
        outState.putString("dialogTag", dialogTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!touchListenerAttached) {
            final Dialog dialog = getDialog();
            // If the dialog or window is missing, the flag stays false and the next onStart tries
            // again.
            if (dialog != null && dialog.getWindow() != null) {
                // Touching outside a focused text field clears its focus and hides the keyboard
                dialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            View currentFocus = dialog.getCurrentFocus();
                            if (currentFocus instanceof EditText) {
                                Rect rect = new Rect();
                                currentFocus.getGlobalVisibleRect(rect);
                                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                                    currentFocus.clearFocus();
                                    Utils.hideKeyboard(currentFocus.getContext(), currentFocus);
                                }
                            }
                        }
                        // Returning false leaves the touch unconsumed, so normal event handling
                        // goes on after the focus check.
                        return false;
                    }
                });
                touchListenerAttached = true;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.logDebug("LockMeOut.CustomAppCompatDialogFragment", "onCreateDialog()");
        // The tag is restored here, which is why subclasses must call this method even when they
        // build their own dialog.
        if (savedInstanceState != null)
            dialogTag = savedInstanceState.getString("dialogTag");
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * The tag is stored before show() so it is saved on recreation and reported when the view is
     * destroyed.
     */
    public void showWithTag(FragmentManager manager, String tag) {
        Utils.logDebug("LockMeOut.CustomAppCompatDialogFragment", "showAndManageInActivity(dialogTag[" + tag + "])");
        dialogTag = tag;
        show(manager, tag);
    }

    @Override
    public void onDestroyView() {
        Utils.logDebug("LockMeOut.CustomAppCompatDialogFragment", "onDestroyView()");
        FragmentActivity activity = getActivity();
        // The cast throws ClassCastException if the host activity does not implement
        // DialogHostActivity.
        if (activity != null)
            ((DialogHostActivity) activity).onDialogDestroyed(dialogTag);

        super.onDestroyView();
    }
}
