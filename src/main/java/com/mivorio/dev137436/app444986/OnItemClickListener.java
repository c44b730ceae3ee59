/*
 * Callback for a tap on a list item, given its view and holder.
 */
package com.mivorio.dev137436.app444986;

import android.view.View;

public interface OnItemClickListener
{
    void onItemClick(View v, ItemViewHolder itemHolder);
}
