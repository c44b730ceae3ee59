package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.util.TypedValue;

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

    static int getAccentColor(Context context)
    {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }
}
