/*
 * Glide target that receives a decoded palette and passes it to a listener through the
 * one-argument onPaletteReady. The public constructor sets both dimensions to Integer.MIN_VALUE,
 * which is Glide's Target.SIZE_ORIGINAL. getSize checks those dimensions with
 * Util.isValidDimensions and reports them to Glide.
 */
package com.mivorio.dev137436.app444986;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;

public final class PaletteTarget extends BaseTarget {
    private final int width;
    private final int height;
    PaletteReadyListener listener;
    public PaletteTarget(PaletteReadyListener listener) {
        this(listener, Integer.MIN_VALUE);
    }
    /**
     * Uses one value for both width and height, and the public constructor is its only caller.
     */
    private PaletteTarget(PaletteReadyListener listener, int size) {
        this.listener = listener;
        this.width = size;
        this.height = size;
    }

    @Override
    public final void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public final void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        // Anything other than two positive sizes or the original-size marker throws here; with the
        // public constructor the check passes.
        if (!com.bumptech.glide.util.Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given width: "
                    + width + " and height: " + height + ", either provide dimensions in the constructor"
                    + " or call override()");
        }
        cb.onSizeReady(width, height);
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public final void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
        final androidx.palette.graphics.Palette palette = (androidx.palette.graphics.Palette) resource;
        // With a null listener the palette is dropped silently, and the overload that takes a view
        // and key is never called from this class.
        if (listener!=null) {
            listener.onPaletteReady(palette);
        }
    }

}
