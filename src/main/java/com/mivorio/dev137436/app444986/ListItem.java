/*
 * Holds the data a list row is built from: subclasses give title, description, date and a style
 * builder, while the base keeps layout id, click handlers, refresh flag and accent color copied
 * from a Builder. Builder is self-typed, so chained setters return the concrete subclass builder.
 * Style.Builder carries the image URL, image cache signature and colors that the adapter reads
 * when binding a row.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

/** An item of a list: what its row shows, the row's layout and what a click on the row does. */
public abstract class ListItem
{
    /**
     * Also the adapter's view type, so items with equal ids share recycled views.
     */
    final int layoutId;
    final OnItemClickListener onItemClickListener;
    final OnItemLongClickListener onItemLongClickListener;
    final boolean pendingRefresh;
    final int accentColor;

    /**
     * Copies the builder's values once; later changes to the builder do not reach this item.
     */
    protected ListItem(Builder<?, ?> b)
    {
        this.layoutId = b.layoutId;
        this.onItemClickListener = b.onItemClickListener;
        this.onItemLongClickListener = b.onItemLongClickListener;
        this.pendingRefresh = b.pendingRefresh;
        this.accentColor = b.accentColor;
    }

    public abstract Style.Builder createStyleBuilder(Context context);

    public abstract CharSequence getTitle();

    public abstract CharSequence getDescription();

    public abstract Date getPubDate();

    /** How an item's row looks. */
    public static final class Style
    {
        public static final class Builder
        {
            public ListItem item;
            public String imageUrl;
            public Key imageSignature;
            public int colorValue;
            public int accentColor;
            /**
             * Package-private, so code in other packages sets it only through setTextColor, which
             * returns this for chaining.
             */
            int textColor;

            public final Builder setTextColor(int textColor)
            {
                this.textColor = textColor;
                return this;
            }
        }
    }

    public static abstract class Builder<T extends ListItem, B extends Builder<T, B>>
    {
        private boolean pendingRefresh;
        private int layoutId;
        private OnItemClickListener onItemClickListener;
        private OnItemLongClickListener onItemLongClickListener;
        private int accentColor;

        /**
         * Subclasses return themselves here; each setter casts that to B without a check, which
         * holds only if the subclass's own type is B.
         */
        protected abstract Builder self();

        public final B setPendingRefresh(boolean pendingRefresh)
        {
            this.pendingRefresh = pendingRefresh;
            return (B) self();
        }

        public final B setLayoutId(int layoutId)
        {
            this.layoutId = layoutId;
            return (B) self();
        }

        public final B setOnItemClickListener(OnItemClickListener listener)
        {
            this.onItemClickListener = listener;
            return (B) self();
        }

        public final B setOnItemLongClickListener(OnItemLongClickListener listener)
        {
            this.onItemLongClickListener = listener;
            return (B) self();
        }

        public final B setAccentColor(int accentColor)
        {
            this.accentColor = accentColor;
            return (B) self();
        }
    }
}
