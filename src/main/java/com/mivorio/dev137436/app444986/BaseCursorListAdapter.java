/*
 * Shows a Cursor in a RecyclerView by turning the row at each position into a ListItem through the
 * subclass's createItem. swapCursor keeps the new cursor and, when an old one exists, lets
 * createDiffResult compare rows by their _ID columns and dispatch exact changes. Each ListItem's
 * layoutId serves as the view type, so the same item decides both which layout is inflated and
 * what is bound into it. All reads go through the one cursor that getCursorAt repositions.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivorio.dev137436.app444986.databinding.ItemBinding;

import java.text.DateFormat;
import java.util.Date;

/**
 * A RecyclerView adapter over a Cursor: each row of the cursor becomes a ListItem (createItem) shown
 * in its layout; a new cursor updates the rows through a DiffUtil result (createDiffResult).
 */
public abstract class BaseCursorListAdapter extends RecyclerView.Adapter<ItemViewHolder>
{
    private Cursor cursor;

    public BaseCursorListAdapter(ListItemConfig config)
    {
    }

    protected abstract DiffUtil.DiffResult createDiffResult(Cursor oldCursor, Cursor newCursor, int idColumnOld, int idColumnNew);

    public abstract ListItem createItem(Cursor cursor);

    protected abstract void bindVariables(ViewDataBinding binding);

    public final void swapCursor(Cursor newCursor)
    {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // A diff needs two cursors; on the first cursor, or a swap to null, there is nothing to
        // compare and the whole list is redrawn.
        if ((oldCursor != null) && (newCursor != null))
        {
            // Indexes are found per cursor since the two may order columns differently; a cursor
            // without _ID makes getColumnIndexOrThrow throw.
            createDiffResult(oldCursor, newCursor, oldCursor.getColumnIndexOrThrow(BaseColumns._ID),
                    newCursor.getColumnIndexOrThrow(BaseColumns._ID)).dispatchUpdatesTo(this);
        }
        else
        {
            notifyDataSetChanged();
        }
    }

    /** The cursor moved to the row at this position. */
    public final Cursor getCursorAt(int position)
    {
        // Moves the shared cursor, so a reference returned for one position reads another row
        // after any later call.
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public final int getItemCount()
    {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public final int getItemViewType(int position)
    {
        // The layout resource id is the view type, handed back to onCreateViewHolder as layoutId
        // to inflate.
        return createItem(getCursorAt(position)).layoutId;
    }

    @Override
    public final ItemViewHolder onCreateViewHolder(ViewGroup parent, int layoutId)
    {
        ItemBinding binding = ItemBinding.bind(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        bindVariables(binding);
        return new ItemViewHolder(binding);
    }

    @Override
    public final void onBindViewHolder(final ItemViewHolder holder, int position)
    {
        final ListItem item = createItem(getCursorAt(position));
        Context context = holder.itemView.getContext();
        ListItem.Style.Builder style = item.createStyleBuilder(context);
        // The row's context must be a MivorioActivity, else this cast throws.
        ViewResolver views = ((MivorioActivity) context).getItemBindingUtils();
        Date pubDate = item.getPubDate();

        showText(views.getTitleView(holder.binding), item.getTitle(), style.textColor);
        showText(views.getSubtitleView(holder.binding), item.getDescription(), style.textColor);
        showText(views.getDetailView(holder.binding), (pubDate == null) ? null : DateFormat.getDateInstance().format(pubDate), style.textColor);
        Glide.with(context).load(style.imageUrl).signature(style.imageSignature).into(((ItemBinding) holder.binding).image);

        holder.itemView.setOnClickListener(v -> item.onItemClickListener.onItemClick(v, holder));
        holder.itemView.setOnLongClickListener(v -> item.onItemLongClickListener.onItemLongClick(v, holder));
    }

    private static void showText(View view, CharSequence text, int color)
    {
        TextView textView = (TextView) view;
        textView.setText(text);
        textView.setTextColor(color);
        // Null text hides the view entirely with GONE, while setText still clears any text left
        // from a recycled row.
        textView.setVisibility((text == null) ? View.GONE : View.VISIBLE);
    }
}
