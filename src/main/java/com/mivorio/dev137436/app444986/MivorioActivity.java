package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The base of the app's screens: the screen's layout, its toolbar with Up when the parent is
 * reachable, and the launch notice on the first start
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar is looked up by its id.
        setContentView();

        if (isToolbarEnabled()) {
            // A screen that enables the toolbar must have R.id.toolbar in its layout; the action
            // bar exists only after this call.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());

            // -1 lets the screen derive the text colour from the primary colour.
            onToolbarSwatchReady(ThemeColors.resolveColor(this, R.attr.colorPrimary), -1);
        }

        // Until launch_notice_shown is true, every screen creation starts a country lookup.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("launch_notice_shown", false)) {
            CountryLookup.lookup(this, new EuCountryCallback(this));
        }
    }

    /**
     * Sets the screen's layout
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    /**
     * Hooks for an analytics service; this app includes none
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The toolbar's colour and its text colour (-1: the screen derives it) once the toolbar is set up
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    protected final void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's options menu, which the screen has inflated itself; the base adds no items
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        // The inflater and addBaseItems are not used here; the screen's own items stay as it
        // inflated them.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The views of a screen's list item bindings; null for screens without bound items
     */
    public ViewResolver getItemBindingUtils()
    {
        return null;
    }

    /**
     * Tells whether a screen has a parent: activity 000, the app's first screen (the style names
     * its look, which this app doesn't vary), is another screen than this one
     */
    static class ParentChecker
    {
        boolean isReachable(Activity activity, String style)
        {
            // A screen listed among the activity 000 classes has no parent. The style is not used.
            for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
                if (className.equals(activity.getClass().getName())) {
                    return false;
                }
            }
            return true;
        }
    }
}
