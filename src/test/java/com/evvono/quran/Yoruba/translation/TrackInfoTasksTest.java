/*
 * Runs MetadataTask and FileMetadataTask under Robolectric and records every callback in one
 * ordered list, so a single assertion checks both what arrived and in what order. Each task runs
 * through run, which blocks until the task finishes and then drains the main looper before the
 * next task starts. The network cases use a LocalServer loaded with fixed pages for two ports.
 */
package com.evvono.quran.Yoruba.translation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** What the callbacks heard, in order. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set only by onLoaded, so a later failing task leaves the title from the first success in
     * place.
     */
    private LoadResult loaded;
    private TrackInfo info;

    private final MetadataTask.LoadCallback loadCallback = new MetadataTask.LoadCallback() {
        @Override public void onLoaded(LoadResult result) { loaded = result; heard.add("loaded"); }
        @Override public void onError(String error, int type) { heard.add(type + " " + error); }
    };
    private final AsyncLoaderCallback loaderCallback = new AsyncLoaderCallback() {
        @Override public void onLoaded(AsyncLoader loader, LoadResult result) { heard.add("loader loaded"); }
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

    /** The screens' tests take a good status page, a bad one and tagged tracks; these are the rest. */
    @Test
    public void aSongWithCommasAndEntitiesAnUnparsablePageAndNoConnection() throws Exception {
        String unparsable = "http://radio.example.com:8002/live";
        try (LocalServer server = new LocalServer()) {
            // The port-8000 title holds commas and an &amp; entity. The port-8002 page has letters
            // where the other page has numbers, and the test expects it to fail.
            server.serve("http://radio.example.com:8000/7.html", "text/html",
                    "<html><body>12,1,30,100,9,128,Reciter &amp; Translator - Al-Fatiha, Yoruba</body></html>")
                    .serve("http://radio.example.com:8002/7.html", "text/html", "a,b,c,d,e,f,song");
            run(new MetadataTask(loadCallback), "http://radio.example.com:8000/stream");
            run(new MetadataTask(loadCallback), unparsable);
            // Port 8003 serves nothing.
            run(new MetadataTask(loaderCallback, loadCallback), "http://radio.example.com:8003/live");
        }
        // Everything after the six leading fields is kept, commas included, and the entity is
        // decoded.
        assertEquals("Reciter & Translator - Al-Fatiha, Yoruba", loaded.getSongTitle());
        assertEquals("[loaded, -3 " + unparsable + ", -2 null, loader error FileNotFoundException]",
                heard.toString());
    }

    @Test
    public void anUntaggedTrackGivesNoTrackInfo() throws Exception {
        // The callback still fires once, with null, rather than not at all.
        run(new FileMetadataTask(trackInfo -> { info = trackInfo; heard.add("info"); }), "/sdcard/untagged.mp3");
        assertEquals("[info]", heard.toString());
        assertNull(info);
    }
}
