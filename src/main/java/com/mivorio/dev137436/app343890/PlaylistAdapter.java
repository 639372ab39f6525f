/*
 * Adapts a swappable, possibly null Playlist to a RecyclerView of rows inflated from
 * playlist_item. Each ViewHolder wires its row's tap and context-menu events once, in its
 * constructor, and forwards the row's adapter position to the two listeners given at construction.
 * Binding fills both texts and colours the background only for the row the playlist reports as
 * current.
 */
package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, with its title and description; the playlist's current track is marked. A tap
 * plays the row and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistItemLongClickListener {
        void onPlaylistItemLongClick(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemLongClickListener longClickListener;
    /**
     * Not final because setPlaylist replaces it; null means an empty list rather than an error.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistItemLongClickListener longClickListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row must be rebound; without this the RecyclerView
        // would keep showing the old rows and count.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here; the explicit 0 clears the highlight a recycled view may still
        // carry from another row.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_row) : 0);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            // Listeners are attached once per holder, not per bind, so the position is read when
            // the event fires rather than captured at bind time.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The long-click listener fills the menu being built for the row that was pressed.
            longClickListener.onPlaylistItemLongClick(menu, getAdapterPosition());
        }
    }
}
