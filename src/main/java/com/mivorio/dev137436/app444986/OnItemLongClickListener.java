/*
 * Callback for a long press on a list item, returning a boolean flag.
 */
package com.mivorio.dev137436.app444986;

import android.view.View;

public interface OnItemLongClickListener
{
    boolean onItemLongClick(View v, ItemViewHolder itemHolder);
}
