/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded, using the
 * Podcast29345 as the Context.
 */
package com.evvono.quran.Yoruba.translation;

import android.widget.Toast;

final class PodcastToastRunnable implements Runnable {
    final Podcast29345 podcast;

    PodcastToastRunnable(Podcast29345 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
