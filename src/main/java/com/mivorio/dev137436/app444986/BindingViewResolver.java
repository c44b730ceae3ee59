/*
 * Hands out the title, subtitle, detail and extra views of an item row, taking them from the
 * fields of its ItemBinding, and gives no icon view. Every getter other than the icon one casts
 * the binding, so it must be an ItemBinding or a ClassCastException is thrown.
 */
package com.mivorio.dev137436.app444986;

import android.view.View;

import com.mivorio.dev137436.app444986.databinding.ItemBinding;

public final class BindingViewResolver implements ViewResolver
{
    @Override
    public final View getIconView(androidx.databinding.ViewDataBinding binding)
    {
        // Callers get null here for any binding, so they must handle a row without an icon view.
        return null;
    }

    @Override
    public final View getTitleView(androidx.databinding.ViewDataBinding binding)
    {
        return ((ItemBinding) binding).title;
    }

    @Override
    public final View getSubtitleView(androidx.databinding.ViewDataBinding binding)
    {
        return ((ItemBinding) binding).subtitle;
    }

    @Override
    public final View getDetailView(androidx.databinding.ViewDataBinding binding)
    {
        return ((ItemBinding) binding).detail;
    }

    @Override
    public final View getExtraView(androidx.databinding.ViewDataBinding binding)
    {
        return ((ItemBinding) binding).extra;
    }
}
