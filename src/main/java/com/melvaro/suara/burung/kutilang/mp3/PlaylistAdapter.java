/*
 * Shows a Playlist in a RecyclerView: the row count and each row's text come from the playlist,
 * and the row at its current index gets the currentRow colour. Taps and long presses pass the
 * row's adapter position to the two listeners, and the owner decides what playing a track or its
 * menu does. The highlight is set only when a row is bound, so after the cursor moves the owner
 * must notify the adapter.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each track's name and description, the current track marked. A tap plays a
 * track, a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int index);
    }

    public interface OnTrackMenuListener {
        void onTrackMenuRequested(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                    Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ in length and in cursor.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // position is below getItemCount, so the playlist is non-null here and getItem returns a
        // track.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.displayName);
        holder.description.setText(item.description);
        // Each row is coloured either way, so a recycled row never keeps an old highlight.
        holder.itemView.setBackgroundColor(position == playlist.getCurrentIndex()
                ? ContextCompat.getColor(context, R.color.currentRow) : Color.TRANSPARENT);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION, which is -1, while the adapter is updating,
            // and the listener receives that value as it is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onTrackMenuRequested(menu, getAdapterPosition());
        }
    }
}
