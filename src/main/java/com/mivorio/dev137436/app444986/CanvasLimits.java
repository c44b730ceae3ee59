package com.mivorio.dev137436.app444986;

import android.graphics.BitmapFactory;

/**
 * Static variables to help determine the limits of graphical representation
 * This class is used especially for Bitmap objects
 */
public final class CanvasLimits
{
    /**
     * The maximum width for a decoded bitmap; only applied when positive and below 1024
     */
    static int maxWidth;

    /**
     * The maximum height for a decoded bitmap; only applied when positive and below 1024
     */
    static int maxHeight;

    /**
     * Calculate an inSampleSize for use in a {@link android.graphics.BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link android.graphics.BitmapFactory}. This implementation calculates
     * the smallest inSampleSize that is a power of 2 and will result in a final decoded bitmap
     * whose width and height are less than or equal to the requested width and height. A
     * {@link #maxWidth} or {@link #maxHeight} below 1024 replaces the requested value.
     * <br />
     * Note that the decoder will try to fulfill this request, but the resulting
     * bitmap may have different dimensions that precisely what has been requested.
     * Also, powers of 2 are often faster/easier for the decoder to honor.
     *
     * @param options   An {@link android.graphics.BitmapFactory.Options} object that
     *                  contains decoded bitmaps' dimensions
     * @param reqWidth  The requested width
     * @param reqHeight The requested height
     * @return The value to be used for inSampleSize
     */
    static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Example: a 4000x3000 image, no max set, request 1000x1000: 3000/2 and 4000/2 still
        // exceed 1000; at 4, 750 and 1000 fit, so the result is 4.
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Zero or negative limits fall back to 1024, which then defers to the requested size.
        final int maxW = maxWidth > 0 ? maxWidth : 1024;
        final int maxH = maxHeight > 0 ? maxHeight : 1024;
        // A max below 1024 wins over the request, even when the request is smaller.
        final int widthLimit = 1024 > maxW ? maxW : reqWidth;
        final int heightLimit = 1024 > maxH ? maxH : reqHeight;
        int inSampleSize = 1;

        // Halves until both sides fit. The result is always a power of 2 and at least 1.
        while ((height / inSampleSize) > heightLimit || (width / inSampleSize) > widthLimit) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
