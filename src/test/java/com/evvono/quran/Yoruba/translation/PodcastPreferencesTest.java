/*
 * Drives the preferences activity through Robolectric and checks the default play mode end to end.
 * playMode finds the preference in the hosted fragment, and choosePlayMode picks an entry through
 * the dialog a user sees. The test then reads the result from the default shared preferences, from
 * PodcastPreferences.getDefaultPlayMode and from the summary.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The preferences screen: the default play mode, its summary, up navigation. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    static ListPreference playMode(PodcastPreferences screen) {
        // The fragment is looked up by its container id, so this works only after the activity has
        // been set up and its fragment is attached.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    /** Opens the play mode list as a user taps it and picks the entry at position. */
    static void choosePlayMode(PodcastPreferences screen, int position) {
        playMode(screen).performClick();
        // The click only asks for the dialog; idling the main looper lets it be shown before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getChildAt counts visible children, so it matches the adapter position only while the
        // list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Lets the work posted by the item click run before callers read the stored value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsStoresAndSummarisesThePlayMode() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With nothing stored yet, the mode reads as STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Stream", playMode(screen).getSummary().toString());

        // Entry 1 is the download mode, as the assertions below show.
        choosePlayMode(screen, 1);
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Download, then play", playMode(screen).getSummary().toString());

        // A fresh activity reads the stored value, so its summary shows the choice rather than the
        // default.
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Download, then play", playMode(again).getSummary().toString());
        // The home item, shown as up by the display option checked above, must finish the
        // activity.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }
}
