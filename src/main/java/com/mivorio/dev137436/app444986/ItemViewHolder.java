package com.mivorio.dev137436.app444986;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/** A list row: the binding of its layout. */
public final class ItemViewHolder extends RecyclerView.ViewHolder
{
    final ViewDataBinding binding;

    ItemViewHolder(ViewDataBinding binding)
    {
        // itemView is the binding's root, so the holder's view and the bound views share one
        // hierarchy.
        super(binding.getRoot());
        this.binding = binding;
    }
}
