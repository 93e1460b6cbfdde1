/*
 * Shows a Playlist in a RecyclerView. The row count and each row's text come straight from the
 * playlist, and the row mark comes from its current index and playback state. The adapter keeps no
 * copy of the tracks: setPlaylist swaps the whole list and notifies RecyclerView that all rows
 * changed. Taps and long presses are passed back, with the row's adapter position, to the
 * listeners given at construction.
 */
package com.dev.app.amal.mahire;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description and, on the current track, a mark that
 * tells playing from not playing. A tap goes to the item-click listener; a long press opens the
 * screen's context menu for that row.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    interface ItemClickListener
    {
        void onItemClick(int position);
    }

    interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context ctx, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    AudioItem getItem(int position)
    {
        // Returns null for a null playlist or an out-of-range position, and onBindViewHolder shows
        // empty text for it.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // Only the current row shows the mark; INVISIBLE rather than GONE keeps the mark's space,
        // so every row lays out the same.
        boolean current = playlist.getCurrentIndex() == position;
        holder.mark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The playing icon needs both the current row and playbackState Playing; a current track
        // that is paused or stopped gets ic_current.
        holder.mark.setImageResource(current && playlist.playbackState == AudioService.PlaybackState.Playing ?
                                     R.drawable.ic_playing : R.drawable.ic_current);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView mark;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            mark = (ImageView) row.findViewById(R.id.row_mark);
            // The holder itself handles clicks and context-menu creation for its row, so one
            // object serves the row for as long as the holder is reused.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition() gives the row's position at tap time, which can differ from the
            // position it was bound at. It is RecyclerView.NO_POSITION (-1) while an update is
            // pending.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
        {
            // The listener gets the row's position, not the view, and fills the menu for that
            // track.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
