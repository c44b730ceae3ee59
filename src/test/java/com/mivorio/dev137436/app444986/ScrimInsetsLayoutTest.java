package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScrimInsetsLayoutTest {
    @Test
    public void drawsInsetForegroundOverSystemWindowInsets() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        // Insets 5, 20, 6, 30 on a 100x200 view: top 0..20, bottom 200-30=170..200, left 0..5 and
        // right 100-6=94..100, both between 20 and 170
        float[][] scrims = {{0, 0, 100, 20}, {0, 170, 100, 200}, {0, 20, 5, 170}, {94, 20, 100, 170}};
        for (View view : new View[] {new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs)}) {
            // Insets are applied before layout and drawing, as the window would do
            view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 20, 6, 30)).build());
            view.layout(0, 0, 100, 200);
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
            view.draw(canvas);
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            assertEquals(scrims.length, drawn.getRectPaintHistoryCount());
            for (int i = 0; i < scrims.length; i++) {
                ShadowLegacyCanvas.RectPaintHistoryEvent rect = drawn.getDrawnRect(i);
                // The colour from the insetForeground attribute, black at half alpha
                assertEquals(0x80000000, rect.paint.getColor());
                assertEquals(scrims[i][0], rect.left, 0);
                assertEquals(scrims[i][1], rect.top, 0);
                assertEquals(scrims[i][2], rect.right, 0);
                assertEquals(scrims[i][3], rect.bottom, 0);
            }
        }
    }
}
