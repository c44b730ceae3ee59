package com.mivorio.dev137436.app444986;

import android.app.Activity;

/**
 * Holds no state; every screen gets the same fixed mode.
 */
public final class AdSettings
{
    /** The screen's ad mode: 0, no ads, since the app's ad provider is NullAdPolicy. */
    public static int getAdMode(Activity activity)
    {
        return 0;
    }
}
