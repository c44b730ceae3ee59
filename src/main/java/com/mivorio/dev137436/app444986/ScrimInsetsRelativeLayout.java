/*
 * RelativeLayout that paints a drawable on the strips covered by system-window insets, over its
 * content. The insetForeground attribute supplies the drawable; fitSystemWindows saves the insets
 * and enables drawing, after which draw covers the four edges.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private Drawable scrimDrawable;
  private Rect insets;
  private Rect tmpRect = new Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initScrim(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initScrim(context, attrs, defStyle);
  }

  private void initScrim(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a != null) {
      scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      a.recycle();
      // Drawing is disabled here and re-enabled by fitSystemWindows only when a drawable was
      // loaded.
      setWillNotDraw(true);
    }
  }

  @Override
  public void draw(Canvas c) {
    super.draw(c);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int sc = c.save();
      // The scroll offset is applied so the strips stay on the visible edges, then the saved
      // canvas state is restored.
      c.translate(getScrollX(), getScrollY());

      // With a 1440 by 2560 view, top 84 and bottom 168, the strips are (0,0,1440,84) and
      // (0,2392,1440,2560); the side strips cover y 84 to 2392 and are empty when left or right is
      // 0.
      tmpRect.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(tmpRect);
      scrimDrawable.draw(c);

      tmpRect.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(tmpRect);
      scrimDrawable.draw(c);

      tmpRect.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(tmpRect);
      scrimDrawable.draw(c);

      tmpRect.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(tmpRect);
      scrimDrawable.draw(c);

      c.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy of the insets is kept, and returning true consumes them so children are not offset.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // The drawable may now request redraws of this view; detaching removes the callback so it no
      // longer refers to the view.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface OnInsetsCallback {
  }
}
