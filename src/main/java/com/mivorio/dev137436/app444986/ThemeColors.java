package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeColors
{
    /** The colour a theme attribute gives in the context's theme. */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a colour is followed, so data holds the colour
        // itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The alpha for primary text of this colour: 87% for dark text, full for light text. */
    public static int getTextAlpha(Context context, int color)
    {
        // Perceived brightness, weighted 299/587/114 per thousand: pure red gives 76, so it counts
        // as dark.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // 0xDE is 222, about 87% of 255.
        return brightness < 128 ? 0xDE : 0xFF;
    }
}
