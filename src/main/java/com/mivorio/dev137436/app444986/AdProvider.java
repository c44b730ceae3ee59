/*
 * Declares what an ad source must do. Subclasses report whether they are enabled and their ad
 * type, attach an ad view to a screen, and load an ad into a container along with the ad's
 * listeners.
 */
package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Loads ads into a screen's ad container
 */
public abstract class AdProvider
{
    public abstract boolean loadAd(Activity activity, ViewGroup container, AdController.AdListenerContainer listenerContainer);

    protected abstract boolean isEnabled();

    protected abstract boolean attachAdView(Activity activity, View v);

    protected abstract int getAdType();
}
