/*
 * Binds a Playlist to a RecyclerView, restyling the row at the playlist's current index, and
 * routes taps and long presses back with the row's adapter position. The adapter reads the
 * playlist live, so after its items or current index change the caller must call setPlaylist or a
 * notify method before rows restyle.
 */
package com.elrobex.wardamusic;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one title a row, with the current track in bold on its own
 * background. A tap selects the track, and a long press opens the track's context menu, whose
 * choices reach the activity's onContextItemSelected through the window.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    private final int currentTrackColor;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        // Resolved once here and reused for every bind.
        currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row; no per-item change is reported.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);

        // Both branches set typeface and background because holders are recycled: a row that once
        // showed the current track would otherwise stay bold when bound to another track.
        if (playlist.isCurrentIndex(position)) {
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.title.setBackgroundColor(currentTrackColor);
        }
        else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.title.setBackground(holder.background);
        }
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list instead of throwing.
        return playlist == null ? 0 : playlist.getCount();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        // The row's own background, put back when the row stops being the current track
        final Drawable background;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            // Captured at creation, before any bind replaces it with the highlight colour.
            background = title.getBackground();
            itemView.setOnClickListener(this);
            // This also makes the row long-clickable, and a long click then shows the menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data has just changed, and that value reaches the listener unchanged.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The group is the action and the item id the track's position, as
            // onContextItemSelected decodes them; onCreateTrackMenu adds the header and the rest.
            int position = getAdapterPosition();
            AudioItem item = playlist.getItem(position);
            // Download entries show only for items that report themselves cacheable and whose type
            // is not a live stream.
            boolean cacheable = item.isCacheable() && !item.type.isLiveStream();

            if (cacheable) {
                // Example: a long press on a cacheable track at row 3 adds groups 11, 12, 13, 14,
                // 16, 17, 18 and 19, all with item id 3; a non-cacheable one gets only 14, 16, 17
                // and 18.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }

            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);

            if (cacheable)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);

            // Called after the built-in entries are added.
            menuListener.onCreateTrackMenu(menu, position);
        }
    }
}
