/*
 * Fallback for when no track metadata is available: removes dialog 3 and fills the track-info
 * fields of the Podcast29345 from the item's title and description alone, blanking artist, album,
 * year and shoutcast before refreshing the views and showing dialog 2.
 */
package com.evvono.quran.Yoruba.translation;

final class PodcastFallbackRunnable implements Runnable {
    final Podcast29345 podcast;
    final AudioItem item;

    PodcastFallbackRunnable(Podcast29345 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideTrackInfoLoading();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
