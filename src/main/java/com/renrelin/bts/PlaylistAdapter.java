/*
 * Supplies a RecyclerView with one row per track of the current Playlist. Each bind reads the
 * title and description from the playlist and asks it which index is current to choose bold or
 * normal type. Each row holder passes taps and context-menu creation to the two listeners, with
 * the row's adapter position, and drops the event when that position is NO_POSITION. The playlist
 * field is public and may be replaced: setPlaylist also refreshes every row, while assigning the
 * field directly does not.
 */
package com.renrelin.bts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track (title and description); the current track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Receives the adapter position of a tapped row, which is also the playlist index.
     */
    public interface TrackClickListener {
        void onClickTrackItem(int position);
    }

    /**
     * Lets the owner fill the context menu for the track at the given position.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null; getItemCount then reports no rows.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the row count and the bold current track follow the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // getItem returns null for an index out of range, so such a row shows empty text instead
        // of throwing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // NORMAL is set explicitly because holders are reused; a row bound once as current would
        // otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while an update is still pending; the tap is then
            // ignored rather than sent with a stale index.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onClickTrackItem(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
