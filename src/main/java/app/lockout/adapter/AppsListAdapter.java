/*
 * Shows AppListItems as checkable rows in the app chooser dialog, plus a progress row for a marker
 * item. Tapping a row asks the ChooseAppsDialog to add or remove the app, and the item's enabled
 * flag and checkbox flip only when the dialog accepts, so the dialog decides which changes are
 * allowed.
 */
package app.lockout.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.models.AppListItem;
import com.ralnora.lockmeout.ui.dialogs.ChooseAppsDialog;
import com.ralnora.lockmeout.utils.Utils;

import java.util.List;

/**
 * Adapter for the RecyclerView used in the app list chooser dialog.
 */
public class AppsListAdapter extends RecyclerView.Adapter {

    private static final String LOG_TAG = "LockMeOut.AppsListAdapter";

    final private Context context;
    private final List<AppListItem> items;
    final private ChooseAppsDialog chooserDialog;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    final private int appViewType = 0;
    private final int placeholderViewType = 1;

    public AppsListAdapter(Context context, List<AppListItem> items, ChooseAppsDialog chooserDialog) {
        this.context = context;
        this.items = items;
        this.chooserDialog = chooserDialog;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An item whose app name equals the fixed marker string becomes a progress row; every
        // other item is an app row.
        String appName = items.get(position).getAppName();
        if (appName.equals("zzzzzzzz_packageNamePlaceHolderForProgress")) {
            return placeholderViewType;
        } else {
            return appViewType;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        // Progress rows have nothing to bind.
        if (holder instanceof AppsListAdapter.PlaceholderViewHolder) {
            return;
        }

        final AppsListAdapter.AppViewHolder viewHolder = (AppsListAdapter.AppViewHolder) holder;
        final AppListItem item = items.get(i);

        // A new listener is set on every bind, so it captures the item at this position rather
        // than one from an earlier bind.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Hide keyboard when toggling
                Dialog dialog = chooserDialog.getDialog();
                if (dialog != null) {
                    View focusedView = dialog.getCurrentFocus();
                    if (focusedView instanceof EditText) {
                        focusedView.clearFocus();
                        Utils.hideKeyboard(context, viewHolder.container);
                    }
                }

                // Add/remove app to the list in the ChooseAppsDialog
                boolean enabled = item.isEnabled();
                boolean canChange;
                // The dialog may refuse the change; then neither the item nor the row is touched.
                if (enabled) {
                    canChange = chooserDialog.tryRemoveApp(item);
                } else {
                    canChange = chooserDialog.tryAddApp(item);
                }

                // Actually toggle the enabled flag
                if (canChange) {
                    item.toggleEnabled();
                    // The checkbox flips from its own state and matches the item only because
                    // binding sets it from item.isEnabled().
                    viewHolder.enabledCheck.setChecked(!viewHolder.enabledCheck.isChecked());
                    viewHolder.nameText.setText(item.getAppName());
                    chooserDialog.resetSpinnerSelection();
                }
            }
        });

        viewHolder.nameText.setText(item.getAppName());
        viewHolder.enabledCheck.setChecked(item.isEnabled());
        // A package the PackageManager cannot find is logged and its icon cleared, so a recycled
        // row never keeps the previous app's icon.
        try {
            viewHolder.iconImage.setImageDrawable(
                    context.getPackageManager().getApplicationIcon(item.getPackageName())
            );
        } catch (
                PackageManager.NameNotFoundException e
        ) {
            Utils.logError(LOG_TAG, "Error for: " + item.getPackageName());
            viewHolder.iconImage.setImageDrawable(null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        // Any view type other than appViewType gets the progress layout.
        if (viewType == appViewType) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(2131492933, viewGroup, false);
            return new AppsListAdapter.AppViewHolder(view);
        } else {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(2131492935, viewGroup, false);
            return new AppsListAdapter.PlaceholderViewHolder(view);
        }
    }

    /**
     * Row views looked up once when the holder is created, then reused on each bind.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView nameText;
        ImageView iconImage;
        CheckBox enabledCheck;

        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            nameText = itemView.findViewById(R.id.appNameTextView);
            iconImage = itemView.findViewById(R.id.appIconImageView);
            enabledCheck = itemView.findViewById(R.id.enabledCheckBox);
        }
    }

    /**
     * Holder for the progress row; binding leaves it as inflated.
     */
    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        View progressView;

        PlaceholderViewHolder(@NonNull View itemView) {
            super(itemView);
            progressView = itemView.findViewById(R.id.progress);
        }
    }
}
