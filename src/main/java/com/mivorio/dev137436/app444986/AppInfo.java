package com.mivorio.dev137436.app444986;

import android.content.Context;

/**
 * The app's name and accent colour
 */
final class AppInfo
{
    /**
     * @param accentColor The screen's accent colour; the name is plain text and doesn't use it
     */
    static String getAppName(Context context, int accentColor)
    {
        return context.getString(R.string.app_name);
    }

    /**
     * Resolved through the given context, so differently themed contexts may give different
     * colours.
     */
    static int getAccentColor(Context context)
    {
        return ThemeColors.resolveColor(context, R.attr.colorAccent);
    }
}
