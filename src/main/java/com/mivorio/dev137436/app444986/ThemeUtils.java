package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.ColorUtils;

/**
 * Colours of the screens' themes
 */
final class ThemeUtils
{
    /**
     * @return The style the theme attribute names, or 0
     */
    static int getThemeResId(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        // Resolving references follows the attribute to the style it names. 0 means the theme
        // lacks the attribute, and 0 is not a usable style.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The primary colour of the screen's theme with the given style applied over it
     */
    static int getToolbarColor(Context context, int themeResId)
    {
        return ThemeColors.resolveColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * @return Black or white, whichever reads better on the colour
     */
    static int getContrastColor(int color)
    {
        // Luminance runs from 0 for black to 1 for white. Anything brighter than the midpoint gets
        // black text.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return The text colour moved a quarter of the way towards the background colour
     */
    static int getDerivedColor(int backgroundColor, int textColor)
    {
        // Ratio 0.25 keeps three quarters of the text colour. White text on black gives about 0xBF
        // per channel (255 × 0.75).
        return ColorUtils.blendARGB(textColor, backgroundColor, 0.25f);
    }
}
