package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class FileMetadataTask extends AsyncLoader<String> {
    public FileMetadataTask(AsyncLoaderCallback callback) { super(callback); }
    public FileMetadataTask(PodcastInfoListener listener) { super(null); }
    @Override protected LoadResult doInBackground(String... urls) { return LoadResult.empty(); }
}
