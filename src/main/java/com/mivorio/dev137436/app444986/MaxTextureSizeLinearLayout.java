package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} that records the size of the largest bitmap the
 * canvas can handle (in a hardware-accelerated context).
 * <p/>
 * The first time this LinearLayout is drawn, it stores the largest bitmap size in
 * {@link CanvasLimits} and then stops drawing itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default. Clearing this flag is what lets the measurement in
        // onDraw run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context,
                                        AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only a hardware-accelerated canvas reports the texture limit. On a software canvas,
        // CanvasLimits keeps its previous values.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && canvas.isHardwareAccelerated()) {
            CanvasLimits.maxWidth = canvas.getMaximumBitmapWidth();
            CanvasLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // This measures only once. Later draws skip onDraw.
        setWillNotDraw(true);
    }

}
