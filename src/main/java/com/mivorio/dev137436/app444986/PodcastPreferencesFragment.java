/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * set to its selected entry. The change listener is registered on the default shared preferences
 * only between onResume and onPause. For that reason, onResume first refreshes the play-mode
 * summary directly, which covers changes made while the screen was paused.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    // Inflates the preference screen and looks up the play mode preference.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast requires the DEFAULT_PLAY_MODE key to be a ListPreference in the XML, and
        // onResume dereferences this field without a null check.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the listener is registered, because the listener only sees changes made after
        // this point.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String sharedPreferenceKey) {
        // Keys that are not on this screen, or that belong to non-list preferences, make the
        // instanceof test false and are ignored.
        Preference preference = findPreference(sharedPreferenceKey);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
