/*
 * Drives PodcastPreferences from start to finish. It checks the toolbar title and the visible up
 * button, then the fragment's DEFAULT_PLAY_MODE list preference. It then picks that preference's
 * second entry in its dialog and confirms it is stored as PlayMode.DOWNLOAD. Last, it checks that
 * up finishes the activity.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void choosingAPlayModeStoresItAndUpCloses()
    {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle());
        ImageButton up = null;
        // The up button is found as an ImageButton child of the toolbar, keeping the last match;
        // if there were none, up would stay null and the test would fail at getVisibility.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, up.getVisibility());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // "Stream" is the summary shown before any choice is made.
        assertEquals("Stream", playMode.getSummary().toString());

        // Clicking the first row opens the play mode dialog, so this depends on DEFAULT_PLAY_MODE
        // being the first row in the list.
        fragment.getListView().getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry; after idle() runs the posted work, the summary reads
        // "Download, then play" and getDefaultPlayMode returns DOWNLOAD.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        up.performClick();
        // isFinishing() being true shows that the up click called finish on the activity.
        assertTrue(activity.isFinishing());
    }
}
