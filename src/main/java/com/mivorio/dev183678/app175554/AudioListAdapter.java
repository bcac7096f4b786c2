/*
 * Supplies the rows of a RecyclerView from a Playlist. Binding a row reads the track's title and
 * description, and reads the playlist's current index and state to mark the current row. Each
 * holder passes taps and long presses to the screen's listeners with its adapter position.
 * Replacing the playlist redraws every row, and a null playlist gives an empty list.
 */
package com.mivorio.dev183678.app175554;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a radio screen's list: one per track of the playlist, with its title and
 * description. The current track's row is marked, with the player's state when it plays or is
 * paused. A tap and a long press are handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int layoutId;
    /**
     * May be null, in which case getItemCount is 0 and getItem returns null. setPlaylist replaces
     * it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist,
                            int layoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in every row, so all rows are rebound rather than only some.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new TrackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TrackViewHolder holder = (TrackViewHolder) viewHolder;
        AudioItem item = getItem(position);
        // Only the current row shows a player state.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);

        if (holder.titleView != null)
            holder.titleView.setText((item != null) ? item.title : "");
        if (holder.descriptionView != null) {
            String description = (item != null) ? item.description : null;
            holder.descriptionView.setText(description);
            // A null or empty description hides its view with GONE, so the row takes no space for
            // it.
            holder.descriptionView.setVisibility(((description != null) && (description.length() > 0))
                    ? View.VISIBLE : View.GONE);
        }
        // Set on every bind because holders are reused, so a recycled row that was current loses
        // its mark.
        holder.itemView.setActivated(current);

        if (holder.stateView != null) {
            // Rows that are not current count as Stopped and hide the icon. For example, if row 2
            // is current and playlist.state is Paused, row 2 shows the pause icon and row 3 hides
            // its icon.
            AudioService.PlaybackState state = current ? playlist.state : AudioService.PlaybackState.Stopped;
            // Preparing shows the same play icon as Playing.
            if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                holder.stateView.setImageResource(R.drawable.ic_play);
                holder.stateView.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.stateView.setImageResource(R.drawable.ic_pause);
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                // Hiding the icon here keeps a recycled view from showing the icon of its earlier
                // row.
                holder.stateView.setVisibility(View.GONE);
            }
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            // findViewById returns null when the layout lacks the id. Binding checks each view for
            // null, so a layout given as layoutId may leave out any of these three views.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            stateView = (ImageView) itemView.findViewById(R.id.row_state);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // getAdapterPosition is -1 while the row has no position, such as during a data
            // change. In that case no menu items are added.
            if ((contextMenuListener != null) && (position >= 0))
                contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
