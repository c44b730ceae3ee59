/*
 * Static view helpers: replacing a view in its parent with a newly inflated layout, a three-value
 * swipe direction, and a small-screen test based on display height.
 */
package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {

    /**
     * Returns the new view, or null when v is null, no inflater is available or v has no parent;
     * in those cases nothing is changed.
     */
    public static View replaceView(View v, int newLayoutResourceId) {

        if (v == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        ViewGroup parent = (ViewGroup) v.getParent();
        if (parent == null) {
            return null;
        }

        int index = parent.indexOfChild(v);

        parent.removeView(v);

        // Inflated against the parent for layout parameters but not attached, then inserted at the
        // old index so sibling order is kept.
        v = inflater.inflate(newLayoutResourceId, parent, false);

        parent.addView(v, index);

        return v;

    }

    public enum SwipeDirection {
        NONE,
        DOWN,
        UP
    }

    public static final class ScreenUtils {

        /**
         * Uses the Activity's default display metrics when given an Activity, and the Resources
         * metrics otherwise; a null context gives false. A display 480 pixels high counts as
         * small, 800 does not.
         */
        public static boolean isSmallScreen(Context context) {

            boolean isSmallScreen = false;

            DisplayMetrics displayMetrics = new DisplayMetrics();

            if (context != null) {
                if (context instanceof Activity) {
                    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                } else {
                    Resources res = context.getResources();
                    displayMetrics = new DisplayMetrics();
                    if (res != null) {
                        displayMetrics = res.getDisplayMetrics();
                    }
                }
            }

            if (context != null && displayMetrics != null) {
                isSmallScreen = displayMetrics.heightPixels <= 500;
            }

            return isSmallScreen;

        }

    }

}
