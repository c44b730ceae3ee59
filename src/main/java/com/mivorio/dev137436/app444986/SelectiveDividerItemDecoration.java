/*
 * Draws optional dividers between RecyclerView items in one orientation fixed at construction, and
 * reserves space for them plus extra padding around the first and last content items.
 * getItemOffsets sizes each item's leading gap from its adapter position and from
 * shouldDrawDivider. onDraw paints the theme's list divider at the leading edge of each attached
 * child except the first one on screen. Whether an item gets a divider is decided by its view
 * holder through DividerItem, with defaultDraw used for other holders.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Answer used for view holders that do not implement DividerItem.
     */
    private boolean defaultDraw;
    private int orientation;
    private Drawable divider;
    private int padding;
    private int edgeOffset;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        // Reads android:listDivider from the theme; getItemOffsets and onDraw use it without a
        // null check, so the theme is expected to define one.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // The TypedArray is already recycled here, so throwing for a bad orientation does not
        // leave it held.
        if ((orientation != LinearLayoutManager.HORIZONTAL) && (orientation != LinearLayoutManager.VERTICAL))
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Position 0 is treated as a header, so the first content item sits at position 1 and gets
        // the leading edge offset.
        hasHeader = true;

        Resources res = context.getResources();
        padding = res.getDimensionPixelOffset(R.dimen.material_padding);
        // The edge gap and the divider gap share the same material padding size.
        edgeOffset = padding;
    }

    /**
     * Asks the child's view holder; holders implementing DividerItem decide per item.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent)
    {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);

        if (viewHolder instanceof DividerItem)
        {
            return ((DividerItem)viewHolder).shouldDivide();
        }
        return defaultDraw;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildLayoutPosition(view);
        // Layout position is compared with the adapter's item count, so an adapter must be set
        // whenever offsets are computed.
        int itemCount = parent.getAdapter().getItemCount();

        int offset = 0;
        int bottomOffset = 0;

        // With hasHeader the first content item gets the leading edgeOffset and the last item gets
        // it as a trailing gap; because of the else-if, a single content item that is also last
        // gets only the leading gap.
        if (position == (hasHeader ? 1 : 0))
        {
            offset = edgeOffset;
        }
        else if (position == (parent.getAdapter().getItemCount() - 1))
        {
            bottomOffset = edgeOffset;
        }

        // Position 0 never reserves divider space. Example, vertical, padding 16 and a 2 px
        // divider: position 1 gets offset 16, dividerOffset 32 and a top inset of 34, while a
        // middle item gets 0 + 16 + 2 = 18.
        if ((position > 0) && shouldDrawDivider(view, parent))
        {
            int dividerOffset = offset + padding;

            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Final insets: the leading gap above the item and any trailing edge gap below it.
                outRect.set(0, dividerOffset + divider.getIntrinsicHeight(), 0, bottomOffset);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // Horizontal lists put the leading gap on the left and the trailing edge gap on
                // the right.
                outRect.set(dividerOffset + divider.getIntrinsicWidth(), 0, bottomOffset, 0);
            }
        }
        else
        {
            // Without a divider only the edge gaps, if any, are applied.
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, offset, 0, bottomOffset);
            }
            else
            {
                outRect.set(offset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            // The divider spans the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // Starts at 1, so the first attached child, whatever its adapter position, never gets
            // a divider drawn above it.
            for (int i = 1; i < childCount; i++)
            {
                View child = parent.getChildAt(i);

                if (!shouldDrawDivider(child, parent))
                {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The band starts at the child's top edge less its top margin and follows its Y
                // translation, so dividers move with animated items; adding 0.5 before the cast
                // rounds, e.g. a translation of 3.6 gives 4.
                final int top = child.getTop() - params.topMargin
                        + (int) (child.getTranslationY() + 0.5f);
                final int bottom = top + dividerHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
        else
        {
            // Vertical bars span the parent's height inside its vertical padding and sit at each
            // child's left edge, following its X translation.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++)
            {
                View child = parent.getChildAt(i);

                if (!shouldDrawDivider(child, parent))
                {
                    continue;
                }

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getLeft() - params.leftMargin
                        + (int) (child.getTranslationX() + 0.5f);
                final int right = left + dividerWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by view holders that choose for themselves whether a divider precedes them.
     */
    public interface DividerItem
    {
        boolean shouldDivide();
    }
}
