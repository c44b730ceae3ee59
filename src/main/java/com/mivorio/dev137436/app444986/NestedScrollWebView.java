/*
 * A WebView that acts as a nested-scrolling child, with all nested-scroll calls delegated to a
 * NestedScrollingChildHelper built in each constructor. onTouchEvent turns vertical drags into a
 * pre-scroll offered to the parent, then a scroll that reports how much the WebView used and how
 * much was left over. When the parent moves the view on screen, that movement is added to
 * totalScrollOffset and subtracted from the drag anchor, so finger deltas stay relative to the
 * moved view for the rest of the gesture.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView which allows nested scrolling.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Drag anchor in view coordinates, corrected for parent movement, from which each MOVE delta
     * is taken.
     */
    private int lastTouchY;

    /**
     * Sum of the parent's on-screen shifts during one gesture; it is reset on ACTION_DOWN.
     */
    private int totalScrollOffset;

    /**
     * Reused output arrays filled by the helper; index 1 is the vertical value.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumedScroll = new int[2];

    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpNestedScrolling();
    }

    /**
     * Must run in both constructors, because every nested-scroll method, including
     * setNestedScrollingEnabled, dereferences childHelper.
     */
    private void setUpNestedScrolling() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Checks only touch-type nested scrolls, matching the TYPE_TOUCH used by start and stop.
     */
    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;

        // Copied before ev is offset, so the MOVE branch can apply its own parent offsets to the
        // copy and hand that to the WebView.
        MotionEvent currentEvent = MotionEvent.obtain(ev);

        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            totalScrollOffset = 0;
        }

        // Taken before the offset below, so deltas and the anchor use raw coordinates.
        int eventY = (int) ev.getY();

        // Offset event position by the accumulated nested scroll offset
        ev.offsetLocation(0, totalScrollOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                // start NestedScroll
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Extra pointers also end the nested scroll, so multi-touch gestures stop coordinating
            // with the parent.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // end NestedScroll
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // default WebView handling plus nested scrolling
                int dY = lastTouchY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, dY, consumedScroll, offsetInWindow)) {
                    // For example, a finger going from y=500 to y=470 gives dY=30; if the parent
                    // consumes 20 of that, 10 is left for the WebView.
                    dY -= consumedScroll[1];
                    currentEvent.offsetLocation(0, offsetInWindow[1]);
                    totalScrollOffset += offsetInWindow[1];
                }
                int oldY = getScrollY();
                // adjust the anchor position to take the next deltas into account
                lastTouchY = eventY - offsetInWindow[1];
                // Clamped only at the top. With oldY=5 and dY=-20, newScrollY is 0, dyConsumed is
                // -5 and dyUnconsumed is -15, and that remainder is then offered to the parent.
                int newScrollY = Math.max(0, oldY + dY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = dY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    // If the parent moved the view again, the anchor shifts too, so the next delta
                    // does not count that movement.
                    lastTouchY -= offsetInWindow[1];
                    currentEvent.offsetLocation(0, offsetInWindow[1]);
                    totalScrollOffset += offsetInWindow[1];
                }
                // The WebView receives the shifted copy, so its own scrolling follows the finger
                // relative to the view's new position.
                returnValue = super.onTouchEvent(currentEvent);
                break;
            // Other actions reach neither the WebView nor the parent, and false is returned for
            // them.
            default:
                break;
        }
        // Every branch, including the default one, reaches this point, so the obtained copy is
        // always returned to the pool.
        currentEvent.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
