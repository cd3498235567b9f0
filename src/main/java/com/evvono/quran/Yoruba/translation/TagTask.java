/*
 * Reads a track's artist, album and year tags on the loader's background work and hands them to
 * the listener once loading finishes. Subclasses only say how to point the retriever at their kind
 * of source. readTags leaves its result in trackInfo and onPostExecute reads it there, so readTags
 * must run first. The LoadResult carries nothing either way; the tags travel only through that
 * field.
 */
package com.evvono.quran.Yoruba.translation;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's artist, album and year tags with MediaMetadataRetriever. A
 * {@link PodcastInfoListener} gets them as a TrackInfo (null when none could be read).
 */
abstract class TagTask<P> extends AsyncLoader<P> {
    private final PodcastInfoListener listener;
    /**
     * Stays null when every tag is null or the source fails, and the listener then gets null.
     */
    private TrackInfo trackInfo;

    TagTask(PodcastInfoListener listener) {
        super(null);
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, P source);

    /** doInBackground's work: reads the tags of source. */
    LoadResult readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, source);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One present tag is enough to build a TrackInfo; the tags it lacks become "".
            if (artist != null || album != null || year != null) {
                trackInfo = new TrackInfo(artist, album, year);
            }
            return LoadResult.empty();
        } catch (Exception e) {
            // A source the retriever cannot open has no tags.
            return LoadResult.empty();
        } finally {
            // Runs on success and failure alike; a failing release is swallowed so it cannot
            // replace the returned result.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
        super.onPostExecute(result);
    }
}
