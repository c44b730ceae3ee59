/*
 * Sets or replaces the alpha byte, the top eight bits, of ARGB color ints.
 */
package com.mivorio.dev137436.app444986;

public final class ColorHelper
{
    public static int toOpaque(int color)
    {
        return color | 0xFF000000;
    }

    public static int applyAlpha(int color, int alpha)
    {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
