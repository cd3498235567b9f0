package com.evvono.quran.Yoruba.translation;

/**
 * Shows resolved track info. For PARSE_FAILED and NOT_STATUS_PAGE it keeps the error text (the stream
 * whose status page was bad) as the podcast's last error and ignores other codes.
 */
final class PodcastTrackCallback implements MetadataTask.LoadCallback {
    final Podcast29345 podcast;
    final AudioItem item;

    PodcastTrackCallback(Podcast29345 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int type) {
        switch (type) {
            case MetadataTask.PARSE_FAILED:
            case MetadataTask.NOT_STATUS_PAGE:
                podcast.lastErrorHtml = error;
                break;
            default: break;
        }
    }
}
