/*
 * Adapts a playlist that may be null to a RecyclerView; with no playlist there are no rows, and
 * getItem returns null. Each holder wires its click and context-menu callbacks once, when it is
 * created, and reads the row's current adapter position only when the event fires, so recycled
 * rows report their present index. Replacing the playlist rebinds every row through
 * notifyDataSetChanged, since no finer change information is available.
 */
package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of a radio screen's playlist: each row shows its track's title and description, plays
 * the track when tapped and gives the screen its context menu
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onContextCreate(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final OnItemClickListener clickListener;

    private final OnItemContextMenuListener contextListener;

    private final int layoutRes;

    private Playlist playlist;

    /**
     * @param layoutRes The row layout, with the TextViews row_title and row_description
     */
    AudioListAdapter(Activity activity, OnItemClickListener clickListener,
            OnItemContextMenuListener contextListener, Playlist playlist, int layoutRes)
    {
        this.inflater = LayoutInflater.from(activity);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    final void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    final Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.getItemCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(layoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while a change is pending
                // layout or after the row was removed, so the listener can receive -1.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position is read when the menu is built, so it names the row that was
                // long-pressed even after recycling.
                contextListener.onContextCreate(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is not null here; a null item shows as empty text.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
    }

    static final class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        final TextView description;

        RowHolder(View row)
        {
            super(row);
            // The views are looked up once per holder, so each bind reuses them instead of
            // searching the row again.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
