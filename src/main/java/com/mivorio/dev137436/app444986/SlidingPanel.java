/*
 * LinearLayout panel that reads an animation duration from its XML attributes and loads a fade
 * animation when inflated. Its animation listener hides the panel with GONE once an animation
 * ends. SavedState carries the panel's visibility through a Parcel alongside the superclass's
 * saved state.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Default of 300 used when the layout gives no duration attribute.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        // Loaded once per view and kept for reuse.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Attached to an animation, it leaves the panel GONE, removed from layout, when the animation
     * finishes; repeat and start need no action.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }
    };

    /**
     * Saved view state that adds the visibility int to what BaseSavedState stores.
     */
    static class SavedState extends BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            // Superclass state is read first, so the field order here must match writeToParcel.
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.visibility);
        }

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a Parcel when state
         * is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
