/*
 * An AdProvider that never loads or attaches an ad, reports itself disabled and returns ad type 0.
 */
package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The null {@link AdProvider}
 */
public final class NullAdPolicy extends AdProvider
{
    @Override
    public final boolean loadAd(Activity activity, ViewGroup container, AdController.AdListenerContainer listenerContainer)
    {
        // Returning false tells the caller that no ad was loaded into the container.
        return false;
    }

    @Override
    protected final boolean isEnabled()
    {
        return false;
    }

    @Override
    protected final boolean attachAdView(Activity activity, View v)
    {
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return 0;
    }
}
