/*
 * Binds a list of chat messages to a RecyclerView, with one row layout for the assistant and one
 * for the user, chosen by each message's isUser flag. onCreateViewHolder inflates the chosen
 * layout, ViewHolder looks up its three views, and onBindViewHolder fills whichever of those views
 * that layout contains. The list is the caller's own object, so rows change only after the caller
 * notifies the adapter. A tap on the regenerate control reaches the listener set through
 * setOnRegenerateClickListener, which is read at tap time and so can be set after rows are bound.
 */
package com.eltetec.txtreaderlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetec.txtreaderlib.R;
import com.eltetec.txtreaderlib.bean.Message;

import java.util.List;

/**
 * Chat rows: the user's messages with their cite, the assistant's with a regenerate control only on
 * the last row, when it answers the user's row before it.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * Receives the adapter position the tapped row has at the time of the tap, which may differ
     * from the position it was bound at.
     */
    public interface OnRegenerateClickListener {
        void onRegenerateClick(int position);
    }

    /**
     * Read on every bind and count, never copied, so edits by the caller show only once the
     * adapter is notified.
     */
    private final List<Message> messageList;
    private final Context context;
    /**
     * Stays null until set; the click handler checks for that, so a tap with no listener does
     * nothing.
     */
    private OnRegenerateClickListener onRegenerateClickListener;

    public MessageAdapter(List<Message> messageList, Context context) {
        this.messageList = messageList;
        this.context = context;
    }

    public void setOnRegenerateClickListener(OnRegenerateClickListener onRegenerateClickListener) {
        this.onRegenerateClickListener = onRegenerateClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the assistant; any other value is the user, as in the chat request
        return messageList.get(position).getIsUser() == 0 ? 0 : 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 takes the assistant layout and 1 the user layout; attachToRoot is false because
        // the RecyclerView adds the row itself.
        int layout = viewType == 0 ? R.layout.item_message_assistant : R.layout.item_message_user;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messageList.get(position);
        holder.text.setText(message.getText());
        // Null when the inflated layout has no message_cite view. A null or empty cite hides the
        // view, so rows without one take no space.
        if (holder.cite != null) {
            String cite = message.getCite();
            holder.cite.setText(cite);
            holder.cite.setVisibility(cite == null || cite.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (holder.regenerate != null) {
            // Example: with rows [user, assistant], position 1 is last and follows a user row, so
            // the control shows; position 0 never shows it. The visibility is only recomputed on
            // bind, so an older last row keeps its control until it is rebound.
            boolean answersUser = position == messageList.size() - 1 && position > 0
                    && messageList.get(position - 1).getIsUser() != 0;
            holder.regenerate.setVisibility(answersUser ? View.VISIBLE : View.GONE);
            // Set again on each bind because holders are reused. The position is read at click
            // time, so it is NO_POSITION (-1) if the row is being removed.
            holder.regenerate.setOnClickListener(v -> {
                if (onRegenerateClickListener != null) {
                    onRegenerateClickListener.onRegenerateClick(holder.getBindingAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each of these is null when the inflated layout lacks that id; onBindViewHolder checks
         * cite and regenerate before use.
         */
        final TextView text;
        final TextView cite;
        final TextView regenerate;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.message_text);
            cite = view.findViewById(R.id.message_cite);
            regenerate = view.findViewById(R.id.message_regenerate);
        }
    }
}
