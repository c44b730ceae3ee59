package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads and sessions. The app's ad provider is {@link NullAdPolicy}: it loads no ad,
 * and the app includes no analytics service to keep sessions.
 */
final class SessionHelper
{
    private static final AdProvider adProvider = new NullAdPolicy();

    static void attach(Activity activity, LinearLayout adLayout)
    {
        adProvider.loadAd(activity, adLayout, new AdController.AdListenerContainer());
    }

    /**
     * Empty because no sessions are kept; the screens still call it in their lifecycle.
     */
    static void resume()
    {
    }

    static void endSession(Activity activity)
    {
    }
}
