/*
 * Shows the dialog's list of websites or keyword sets as rows, and lets each row's button remove
 * its entry from that same list. Binding sets the row text and a click listener. The listener asks
 * the dialog whether removal is allowed, removes the entry by value, redraws all rows and has the
 * dialog reset its spinner.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.lockmeout.R;
import com.ralnora.lockmeout.ui.dialogs.ChooseURLsDialog;

import java.util.List;

/**
 * The rows of the website chooser: one website or keyword set each, with a button that removes it
 * when the dialog allows the removal.
 */
public class UrlListAdapter extends RecyclerView.Adapter<UrlListAdapter.UrlViewHolder> {
    private final List<String> urls;
    private final ChooseURLsDialog dialog;

    /**
     * The list is the dialog's own selection, so removals here change it.
     */
    public UrlListAdapter(List<String> urls, ChooseURLsDialog dialog) {
        this.urls = urls;
        this.dialog = dialog;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public UrlViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UrlViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_url, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UrlViewHolder holder, int position) {
        final String url = urls.get(position);
        holder.urlText.setText(url);
        // The listener holds the string, not the position, so a click after earlier removals still
        // removes the right entry; with duplicates such as "a","a", each click drops one copy.
        holder.removeButton.setOnClickListener(v -> {
            if (dialog.canRemoveUrl(url)) {
                urls.remove(url);
                // Every row is rebound because the positions after the removed entry shift.
                refresh();
                dialog.resetSpinner();
            }
        });
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class UrlViewHolder extends RecyclerView.ViewHolder {
        final TextView urlText;
        final ImageView removeButton;

        UrlViewHolder(@NonNull View itemView) {
            super(itemView);
            urlText = itemView.findViewById(R.id.url_text);
            removeButton = itemView.findViewById(R.id.remove_url);
        }
    }
}
