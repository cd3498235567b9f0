package com.evvono.quran.Yoruba.translation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** What the callbacks heard, in order. */
    private final List<String> heard = new ArrayList<>();
    private LoadResult loaded;
    private TrackInfo info;

    private final MetadataTask.LoadCallback loadCallback = new MetadataTask.LoadCallback() {
        @Override public void onLoaded(LoadResult result) { loaded = result; heard.add("loaded"); }
        @Override public void onError(String error, int type) { heard.add(type + " " + error); }
    };
    private final AsyncLoaderCallback loaderCallback = new AsyncLoaderCallback() {
        @Override public void onLoaded(AsyncLoader loader, LoadResult result) {
            heard.add(result == LoadResult.empty() ? "loader empty" : "loader loaded");
            loaded = result;
        }
        @Override public void onError(AsyncLoader loader, Throwable error) {
            heard.add("loader error " + error.getClass().getSimpleName());
        }
        @Override public void onProgress(AsyncLoader loader, int actionCode) { }
    };

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusPageIsReadIntoTheResult() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("http://radio.example.com:8000/7.html", "text/html",
                    "<html><head></head><body>12,1,30,100,9,128,Reciter &amp; Translator - Al-Fatiha, Yoruba</body></html>");
            run(new MetadataTask(loaderCallback, loadCallback), "http://radio.example.com:8000/stream");
        }
        assertEquals("[loaded, loader loaded]", heard.toString());
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.streamStatus);
        assertEquals(30, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Reciter & Translator - Al-Fatiha, Yoruba", loaded.getSongTitle());
    }

    @Test
    public void badPagesAndFailedConnectionsReachOnError() throws Exception {
        String notStatus = "http://radio.example.com:8001/live";
        String unparsable = "http://radio.example.com:8002/live";
        try (LocalServer server = new LocalServer()) {
            server.serve("http://radio.example.com:8001/7.html", "text/html", "<html><body>Welcome</body></html>")
                    .serve("http://radio.example.com:8002/7.html", "text/html", "a,b,c,d,e,f,song");
            run(new MetadataTask(loaderCallback, loadCallback), notStatus);
            run(new MetadataTask(loadCallback), unparsable);
            // Port 8003 serves nothing.
            run(new MetadataTask(loaderCallback, loadCallback), "http://radio.example.com:8003/live");
        }
        // The bad page's stream is what Radio201249 keeps as lastBadHtml and compares with a
        // track's uri before asking again.
        assertEquals("[-1 " + notStatus + ", loader error IOException, -3 " + unparsable
                + ", -2 null, loader error FileNotFoundException]", heard.toString());
    }

    @Test
    public void tagsComeBackInTrackInfo() throws Exception {
        PodcastInfoListener listener = trackInfo -> { info = trackInfo; heard.add("info"); };
        String path = "/sdcard/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        run(new FileMetadataTask(listener), path);
        assertEquals("Imam", info.artist);
        assertEquals("Al-Fatiha", info.album);
        assertEquals("2016", info.year);

        File file = File.createTempFile("track", ".mp3");
        new FileOutputStream(file).close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        run(new AssetInfoTask(listener), asset);
        assertEquals("Reciter", info.artist);
        assertEquals("", info.album);

        // A track with no tags gives no TrackInfo.
        run(new FileMetadataTask(listener), "/sdcard/untagged.mp3");
        assertNull(info);
    }
}
