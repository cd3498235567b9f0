package com.evvono.quran.Yoruba.translation;

/**
 * Shows resolved track info. For status codes -3 and -1 it keeps the HTML as the podcast's last
 * error and ignores other codes.
 */
final class PodcastTrackCallback implements MetadataTask.LoadCallback {
    final Podcast29345 podcast;
    final AudioItem item;

    PodcastTrackCallback(Podcast29345 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult ti) {
        podcast.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                podcast.lastErrorHtml = html;
                break;
            default: break;
        }
    }
}
