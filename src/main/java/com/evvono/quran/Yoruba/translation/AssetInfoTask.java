/*
 * Reads an asset track's tags in the background through TagTask, pointing the metadata retriever
 * at the byte range that an AssetFileDescriptor marks inside the app's packaged file.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track, given as the AssetFileDescriptor of its file.
 */
public class AssetInfoTask extends TagTask<AssetFileDescriptor> {
    public AssetInfoTask(PodcastInfoListener listener) { super(listener); }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... files) {
        try {
            // Only the first descriptor is read, and the finally block closes it whether readTags
            // returns or throws.
            return readTags(files[0]);
        } finally {
            // The task owns the descriptor it was given.
            try {
                files[0].close();
            } catch (Exception ignored) {
                // Closing only frees it; the tags are read.
            }
        }
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // Offset and length are needed because an asset's descriptor points into a shared package
        // file, not at a file of its own.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
