package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class MetadataTask extends AsyncLoader<String> {
    public interface LoadCallback {
        void onLoaded(LoadResult result);
        void onError(String error, int type);
    }

    public MetadataTask(AsyncLoaderCallback callback) { super(callback); }
    public MetadataTask(LoadCallback loadCallback) { super(null); }
    @Override protected LoadResult doInBackground(String... urls) { return LoadResult.empty(); }
}
