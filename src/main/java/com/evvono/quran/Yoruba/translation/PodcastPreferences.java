/*
 * Settings activity: it shows PodcastPreferencesFragment in the podcast_pref_content container
 * under a toolbar that serves as the action bar, and it offers getDefaultPlayMode, which reads the
 * play mode chosen on that screen.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace puts a new fragment into the container on each onCreate, including after the
        // activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Reads the DEFAULT_PLAY_MODE key from the default SharedPreferences, the same key the
     * fragment's list preference uses, and falls back to STREAM when it is unset. The stored
     * string must be a PlayMode constant name, since valueOf throws IllegalArgumentException for
     * anything else.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String encodedValue = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            result = PlayMode.valueOf(encodedValue);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
