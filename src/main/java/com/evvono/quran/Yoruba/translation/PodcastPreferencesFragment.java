/*
 * Preference screen built from R.xml.podcast_preferences that keeps the summary of a list
 * preference showing its selected entry. The play mode summary is set on resume. While resumed,
 * the fragment listens to the default SharedPreferences, so any changed list preference updates
 * its own summary.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    // Inflates the preference screen and looks up the default play mode preference.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not ListPreferences, or not on this screen, are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters what onResume registered, so no callbacks arrive while the fragment is
        // paused.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (pref != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

}
