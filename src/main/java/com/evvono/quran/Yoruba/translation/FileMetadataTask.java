/*
 * Reads tags for the first argument only, through TagTask.readTags in doInBackground; setSource
 * passes that path or URL to MediaMetadataRetriever.setDataSource.
 */
package com.evvono.quran.Yoruba.translation;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by file path or URL.
 */
public class FileMetadataTask extends TagTask<String> {
    public FileMetadataTask(PodcastInfoListener listener) { super(listener); }

    @Override
    protected LoadResult doInBackground(String... urls) { return readTags(urls[0]); }

    @Override
    void setSource(MediaMetadataRetriever retriever, String pathOrUrl) {
        retriever.setDataSource(pathOrUrl);
    }
}
