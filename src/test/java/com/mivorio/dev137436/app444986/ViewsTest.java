package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Activity activity = Robolectric.buildActivity(LaunchNoticeTest.ThemedActivity.class).setup().get();

    @Test
    public void viewsTakeTheirAttributesAndBehave() throws Exception
    {
        AttributeSet panelAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, panelAttrs);
        java.lang.reflect.Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));

        AttributeSet tintAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        assertNotNull(new TintableImageView(activity, tintAttrs).getColorFilter());
        assertEquals(null, new TintableImageView(activity, Robolectric.buildAttributeSet().build()).getColorFilter());

        ScrollingTextView marquee = new ScrollingTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.ellipsize, "marquee").addAttribute(android.R.attr.singleLine, "true").build());
        assertTrue(marquee.isFocused());

        NestedScrollWebView webView = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        assertTrue(webView.isNestedScrollingEnabled());
        assertFalse(webView.hasNestedScrollingParent());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, Robolectric.buildAttributeSet().build());
        assertFalse(layout.willNotDraw());
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() { return true; }

            @Override
            public int getMaximumBitmapWidth() { return 4096; }

            @Override
            public int getMaximumBitmapHeight() { return 2048; }
        });
        assertTrue(layout.willNotDraw());
        assertEquals(4096, CanvasLimits.maxWidth);
        assertEquals(2048, CanvasLimits.maxHeight);
    }

    @Test
    public void webViewTellsItsNestedScrollingParentTheDistanceItScrolled()
    {
        final int[] reported = new int[2];
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) { return true; }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
            {
                reported[0] = dyConsumed;
                reported[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        parent.addView(webView);
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 60, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 100, 0));
        assertArrayEquals(new int[] {0, -40}, reported);
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsDividedRows()
    {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new DividedHolder(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() { return 3; }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity,
                Robolectric.buildAttributeSet().build(), LinearLayoutManager.VERTICAL);
        recycler.addItemDecoration(decoration);
        activity.setContentView(recycler, new FrameLayout.LayoutParams(480, 800));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect offsets = new Rect();
        decoration.getItemOffsets(offsets, recycler.getChildAt(0), recycler, null);
        assertEquals(new Rect(0, 0, 0, 0), offsets);
        decoration.getItemOffsets(offsets, recycler.getChildAt(1), recycler, null);
        assertTrue(offsets.top >= 2 * padding);
        decoration.getItemOffsets(offsets, recycler.getChildAt(2), recycler, null);
        assertEquals(padding, offsets.bottom);

        final List<RectF> drawn = new ArrayList<RectF>();
        decoration.onDraw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) { drawn.add(new RectF(rect)); }
        }, recycler, null);
        assertEquals(2, drawn.size());
        assertEquals(recycler.getChildAt(1).getTop(), (int) drawn.get(0).top);
    }

    static class DividedHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerItem
    {
        DividedHolder(View itemView) { super(itemView); }

        @Override
        public boolean shouldDivide() { return true; }
    }
}
