/*
 * Binds a Playlist to a RecyclerView. Row count and titles come from the playlist at bind time, so
 * changes show only after a notify call such as the one setPlaylist makes. Listeners are attached
 * once per view holder in onCreateViewHolder and look up the holder's position when the event
 * happens, so recycled rows report the right item. A null playlist shows an empty list.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The audio screen's track list: one row per playlist item showing its title, with the
 * playlist's current track marked. A tap reports the row to the click listener; a long press
 * builds the row's context menu through the context menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu contextMenu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView currentMark;

        ViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.audio_item_title);
            this.currentMark = (ImageView) view.findViewById(R.id.audio_item_current);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist swaps it; it may be null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because nothing compares the old and new
        // playlists item by item.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist.
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
        // Set once here rather than in onBindViewHolder, so rebinding a recycled row does not make
        // new listeners.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AudioListAdapter.this.clickListener != null) {
                    // The position is read at tap time, not bind time; it is
                    // RecyclerView.NO_POSITION (-1) while the row is being removed or a data
                    // change waits for layout, and the listener receives that value as it is.
                    AudioListAdapter.this.clickListener.onItemClicked(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (AudioListAdapter.this.contextMenuListener != null) {
                    // The context menu uses the same position lookup, and the listener adds its
                    // own items to menu.
                    AudioListAdapter.this.contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // With no item at the position, the row shows an empty title instead of the previous one.
        holder.title.setText(item != null ? item.title : "");
        boolean current = this.playlist != null && this.playlist.isCurrent(position);
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The row is activated as well as marked, so a background selector with an activated state
        // can highlight the current row.
        holder.itemView.setActivated(current);
    }
}
