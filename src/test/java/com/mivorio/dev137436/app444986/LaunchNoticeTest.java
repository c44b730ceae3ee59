/*
 * Shows LaunchNotice on a themed activity and checks its dialog. The message starts with the
 * privacy policy text, holds one link and uses UrlToastMovementMethod. It closes only from its
 * button and records that it was shown in the default shared preferences. The second test makes
 * the link's activity start fail and expects a toast naming the URL instead of a crash.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchNoticeTest
{
    @Test
    public void showsNoticeThatOnlyItsButtonCloses() throws InterruptedException
    {
        // Uses the themed activity below, so the AppCompat AlertDialog has the theme it needs.
        Activity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();

        LaunchNotice.show(activity);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Privacy policy"));
        // The message must hold exactly one link span.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof UrlToastMovementMethod);

        // Back does not cancel the notice, so only the button can close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference may be written after the click returns; this polls for up to 50 × 100 ms,
        // about 5 seconds.
        for (int i = 0; i < 50 && !preferences.getBoolean("launch_notice_shown", false); i++) {
            Thread.sleep(100);
        }
        assertTrue(preferences.getBoolean("launch_notice_shown", false));
    }

    @Test
    public void linkThatNoAppOpensToastsTheUrl()
    {
        Activity activity = Robolectric.buildActivity(ThemedActivity.class).setup().get();
        LaunchNotice.show(activity);
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);

        // URLSpan catches ActivityNotFoundException itself since API 24; an old host's URLSpan lets it through
        Spannable text = (Spannable) message.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        // The replacement span starts the activity itself, so a failure to resolve it reaches the
        // movement method as on an old platform.
        text.setSpan(new URLSpan(link.getURL()) {
            @Override
            public void onClick(View widget)
            {
                widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
            }
        }, text.getSpanStart(link), text.getSpanEnd(link), 0);
        // Removing the original span leaves the replacement as the only link.
        text.removeSpan(link);
        // A point one pixel inside the text's top-left corner, on the first character. The
        // asserted toast requires the link to lie under that point.
        float x = message.getTotalPaddingLeft() + 1;
        float y = message.getTotalPaddingTop() + 1;
        // With checks on, startActivity throws when no activity matches the intent, as it would on
        // a device without a browser.
        Shadows.shadowOf(activity.getApplication()).checkActivities(true);
        // A press, then a release at the same point, as a tap delivers to the movement method.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            message.getMovementMethod().onTouchEvent(message, text, MotionEvent.obtain(0, 0, action, x, y, 0));
        }

        assertEquals("Unable to open https://www.mivorio.com/privacy", ShadowToast.getTextOfLatestToast());
    }

    public static class ThemedActivity extends Activity
    {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState)
        {
            // The theme is set before super.onCreate, so it is in place when the window is
            // created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }
}
