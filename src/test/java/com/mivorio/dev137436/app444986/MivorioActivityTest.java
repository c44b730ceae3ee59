/*
 * Tests a base activity through a small subclass that builds its own layout: a toolbar plus an
 * empty ad container. After setup it checks the toolbar title, the up arrow and that the ad
 * container has no children. It also checks the launch notice dialog. That test shares the
 * application's default SharedPreferences across three launches, so order matters: a "de" launch
 * shows the dialog and stores flags, a second launch must add no dialog, and then preferences and
 * recorded dialogs are cleared before a "us" launch.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest
{
    /** A screen on the base activity, as the radio and YouTube screens are */
    public static class Screen extends MivorioActivity
    {
        /**
         * Kept as a field so the test can count how many views SessionHelper.attach put into it.
         */
        LinearLayout adLayout;

        @Override
        protected void setContentView()
        {
            LinearLayout root = new LinearLayout(this);
            Toolbar toolbar = new Toolbar(this);
            // The id lets the test find this toolbar with findViewById(R.id.toolbar).
            toolbar.setId(R.id.toolbar);
            root.addView(toolbar);
            adLayout = new LinearLayout(this);
            root.addView(adLayout);
            // This calls the setContentView(View) overload, not the no-argument override it sits
            // in.
            setContentView(root);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.options_menu_preferences);
            // adLayout is only assigned inside setContentView(), so this line needs super.onCreate
            // to have built the layout first.
            SessionHelper.attach(this, adLayout);
        }

        @Override
        protected boolean isToolbarEnabled() { return true; }

        /**
         * Reachability is left to ParentChecker with the key "material".
         */
        @Override
        protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }

        @Override
        protected boolean isDetailActivity() { return false; }

        @Override
        protected boolean getHandleCustomWindowColor() { return false; }

        @Override
        public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

        @Override
        protected String getActivityTypeForAnalytics() { return "Test"; }

        @Override
        protected String getActivityTitleForAnalytics() { return "Test"; }
    }

    @Test
    public void screenHasItsTitleUpAndAnEmptyAdContainer()
    {
        // setup() takes the activity through create, start and resume, so onCreate and the attach
        // call have run before the asserts.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertEquals(screen.getString(R.string.options_menu_preferences),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // DISPLAY_HOME_AS_UP is one bit in the display options mask, so it is tested with a
        // bitwise AND.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Zero children means attach added nothing to the container during setup.
        assertEquals(0, screen.adLayout.getChildCount());
    }

    @Test
    public void launchNoticeShowsOnceForAnEuCountryOnly()
    {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // AsyncTask work now runs inline on the calling thread, so background work started by the
        // launch finishes before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // A network country of "de" is the case that must show the notice and store eu_country as
        // true.
        shadowOf(telephony).setNetworkCountryIso("de");
        Robolectric.buildActivity(Screen.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.launch_notice_title),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Privacy policy"));
        assertTrue(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable() != null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the messages the click posted, so the dialog is dismissed before isShowing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(preferences.getBoolean("launch_notice_shown", false));
        assertTrue(preferences.getBoolean("eu_country", false));

        Robolectric.buildActivity(Screen.class).setup();
        // launch_notice_shown is now true, so the second launch must create no dialog and the
        // latest one is still the first.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // commit() writes at once, and reset() empties the dialog record so that getLatestDialog
        // is null unless a new dialog appears.
        preferences.edit().clear().commit();
        ShadowDialog.reset();
        shadowOf(telephony).setNetworkCountryIso("us");
        Robolectric.buildActivity(Screen.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(preferences.getBoolean("launch_notice_shown", false));
        // contains() together with a default of true proves eu_country was stored as false, not
        // merely left unset.
        assertTrue(preferences.contains("eu_country"));
        assertFalse(preferences.getBoolean("eu_country", true));
    }
}
