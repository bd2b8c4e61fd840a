/*
 * Holds a Playlist reference and reads it at bind time; no track is copied, so playlist changes
 * show only when the RecyclerView rebinds, which setPlaylist forces. The layout id passed in must
 * contain R.id.row_title and R.id.row_description. Clicks and long presses report the adapter
 * position, and getItem maps a position back to its track.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track with its title and description. The row of
 * the playlist's current track has a bold title. A tap on a row goes to the click listener, and a
 * long press asks the context listener to fill the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    /**
     * Called with the position of the long-pressed row.
     */
    public interface ItemContextListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the playlist, or when there is no playlist.
     */
    public AudioItem getItem(int position)
    {
        // Positions that playlist.isValidIndex rejects never reach playlist.getItem.
        if ((playlist == null) || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row's layout params are resolved against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;
        // The title falls back to the uri when it is null or empty, and to "" with no item; for
        // example, title "" and uri "a.mp3" show a.mp3.
        holder.titleView.setText(((title != null) && (title.length() > 0)) ? title : ((item != null) ? item.uri : ""));
        // playlist is non-null here, because getItemCount is 0 without one and no row is then
        // bound.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(description);
        // GONE rather than INVISIBLE, so a row without a description collapses instead of keeping
        // an empty gap.
        holder.descriptionView.setVisibility(((description != null) && (description.length() > 0)) ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        /**
         * Looked up once per holder and reused on every bind.
         */
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View row)
        {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextListener != null)
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
