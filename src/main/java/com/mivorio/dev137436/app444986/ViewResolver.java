/*
 * Lets list code fetch an item's icon, title, subtitle, detail and extra views from any binding,
 * without knowing its class.
 */
package com.mivorio.dev137436.app444986;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Finds the views of a list item's binding
 */
public interface ViewResolver
{
    View getIconView(ViewDataBinding binding);

    View getTitleView(ViewDataBinding binding);

    View getSubtitleView(ViewDataBinding binding);

    View getDetailView(ViewDataBinding binding);

    View getExtraView(ViewDataBinding binding);
}
