/*
 * Handles a track-info result by removing dialog 3 and filling the Podcast29345's track-info
 * fields: the title and description always come from the item, while artist, album and year come
 * from the result when there is one. It then refreshes the views, prepares the dialog and shows
 * dialog 2.
 */
package com.evvono.quran.Yoruba.translation;

final class PodcastInfoCallback implements PodcastInfoListener {
    final Podcast29345 podcast;
    final AudioItem item;

    PodcastInfoCallback(Podcast29345 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.hideTrackInfoLoading();
        podcast.trackInfoTitle = item.title;
        // A null result leaves those three fields as empty strings, not null, for the views.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
