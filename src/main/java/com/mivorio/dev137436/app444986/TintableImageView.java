/*
 * ImageView that tints its drawable with a colour filter taken from a ColorStateList for the
 * view's current drawable state. The tint comes from the tint XML attribute at inflation or from
 * setTint at runtime. drawableStateChanged reapplies it whenever the list is stateful, so pressed
 * or selected states change colour.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import androidx.databinding.ObservableInt;
import android.graphics.PorterDuff;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Reads no attributes, so there is no tint until setTint is called.
     */
    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // A state with no matching entry and no default yields 0, a fully transparent colour.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try
        {
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources so colour selector
                // resources work; otherwise the attribute is read directly as a colour or list,
                // which may be null.
                int resid = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (resid != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, resid);
                }
                else
                {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException e)
        {
            // A missing resource leaves the view without a tint instead of failing inflation.
            return;
        }
    }

    /**
     * Wraps the int held by oi in a one-colour list, so every state gets the same colour.
     */
    public static void bindTint(TintableImageView imageView, ObservableInt oi)
    {
        imageView.setTint(ColorStateList.valueOf(oi.get()), PorterDuff.Mode.SRC_IN);
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
    {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list removes the filter; otherwise the colour for the current state is applied
        // and a redraw is requested.
        if (tintList != null)
        {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful list can give a different colour for the new state, so other lists are
        // not reapplied.
        if (tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }
}
