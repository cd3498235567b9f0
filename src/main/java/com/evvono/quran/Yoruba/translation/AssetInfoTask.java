package com.evvono.quran.Yoruba.translation;

import android.content.res.AssetFileDescriptor;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class AssetInfoTask extends AsyncLoader<AssetFileDescriptor> {
    public AssetInfoTask(AsyncLoaderCallback callback) { super(callback); }
    public AssetInfoTask(PodcastInfoListener listener) { super(null); }
    @Override protected LoadResult doInBackground(AssetFileDescriptor... files) { return LoadResult.empty(); }
}
