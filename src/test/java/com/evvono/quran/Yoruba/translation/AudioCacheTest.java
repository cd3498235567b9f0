/*
 * Drives the cache service as the screens do, through a bound connection and the broadcasts it
 * sends. It covers downloads, cache hits, forced replacement and deletion. It checks that saved
 * state survives a cache switch and a new service, and how failures are handled. It also covers
 * the map's parcel round trip. setUp records every cache broadcast into received, which statuses,
 * last and await read. LocalServer answers the downloads, and ServiceHost.pump runs the work the
 * service queued.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the service uses; names are built from it and compared
     * as strings.
     */
    static final String PACKAGE = "com.evvono.quran.Yoruba.translation.";
    static final String URI = "http://podcast.example.com/episodes/ep1.mp3";
    /**
     * Served as the download and compared byte for byte with the cached file.
     */
    static final byte[] BODY = "ID3 placeholder episode audio".getBytes();

    private Application app;
    private ServiceHost host;
    private LocalServer server;
    /**
     * Broadcasts in arrival order, never cleared within a test.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        server = new LocalServer();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + a);
        }
        filter.addAction(PACKAGE + "FileDownloader.broadcast.CANCELLED");
        // An intent matches only if every category it carries is in the filter, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Binds as the screens do and returns the service their connection hands them. */
    private AudioCacheService bind(ServiceHost host) {
        host.bindable(AudioCacheService.class);
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(PACKAGE + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder the host returns carries the service object itself, so the
                        // test calls it directly.
                        bound[0] = (AudioCacheService) ((ServiceBinder) binder).service.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /**
     * The STATUS extra of every STATUS_CHANGE so far, oldest first; it is cumulative because
     * received is not cleared.
     */
    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().endsWith(".STATUS_CHANGE")) list.add(i.getStringExtra(PACKAGE + "extra.STATUS"));
        }
        return list;
    }

    /**
     * The most recent intent with exactly this action, or null.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) if (i.getAction().equals(action)) found = i;
        return found;
    }

    /**
     * Polls every 5 ms, idling the main looper each round so posted broadcasts are delivered, and
     * fails after 10 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsToCachedFileThenAnswersFromCacheAndDeletes() throws Exception {
        server.serve(URI, "audio/mpeg", BODY);
        AudioCacheService cache = bind(host);

        // Accepted downloads sit QUEUED until the host pumps the service's work.
        assertTrue(cache.download(URI, false, true));
        assertEquals(CacheItemState.QUEUED, cache.getStatus(URI));
        host.pump();

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(cache.isCached(URI));
        String path = cache.getFilePath(URI);
        assertTrue(path.startsWith(cache.getCacheDirectory() + File.separator));
        assertTrue(Arrays.equals(BODY, Files.readAllBytes(new File(path).toPath())));
        Intent done = last(PACKAGE + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(path, done.getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(PACKAGE + "extra.AUTOPLAY", false));

        // Already cached and not forced: nothing is queued (pump returns 0) and ALREADY_IN_CACHE
        // names the same path.
        assertTrue(cache.download(URI, false, false));
        assertEquals(0, host.pump());
        assertEquals(path, last(PACKAGE + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.TO_PATH"));
        // A forced download replaces the cached file.
        server.serve(URI, "audio/mpeg", "ID3 newer episode audio");
        // Forced, so it downloads again into the same path as the first copy.
        assertTrue(cache.download(URI, true, false));
        host.pump();
        assertEquals("ID3 newer episode audio", new String(Files.readAllBytes(new File(path).toPath())));

        assertTrue(cache.deleteCachedFile(URI));
        // Deletion finishes asynchronously; waiting for DELETED keeps the file checks from running
        // before it.
        await(() -> last(PACKAGE + "AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(URI));
        assertEquals(CacheItemState.READY, cache.getStatus(URI));

        // A deletion that ends after the service is destroyed still removes the file, quietly.
        assertTrue(cache.download(URI, false, false));
        host.pump();
        assertTrue(cache.deleteCachedFile(URI));
        // Destroys the service while the deletion may still be pending.
        cache.onDestroy();
        CountDownLatch deleterDone = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this marker runs, any
        // task queued before it there has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(deleterDone::countDown);
        assertTrue(deleterDone.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void statusAndPositionSurviveSwitchAndNewService() throws Exception {
        AudioCacheService cache = bind(host);
        // Nothing is loaded yet, and the file does not exist: an empty map is loaded.
        cache.switchCache("Podcast29345_cache.dat");
        host.pump();
        assertEquals("Podcast29345_cache.dat", last(PACKAGE + "AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        // The map now holds a path, the downloaded flag and a position of 4200 in the PAUSED
        // state, all expected back after a reload.
        cache.setPath(URI, cache.computePath(URI));
        cache.setDownloaded(URI, true);
        cache.setStatusAt(URI, 4200, CacheItemState.PAUSED);

        // Switching saves the loaded cache first, then loads the other file.
        cache.switchCache("Radio201249_cache.dat");
        host.pump();
        assertEquals("Podcast29345_cache.dat", last(PACKAGE + "AudioCache.broadcast.SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertEquals("Radio201249_cache.dat", last(PACKAGE + "AudioCache.broadcast.LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        // After the switch only the new file's map is loaded, and it has never seen URI.
        assertFalse(cache.contains(URI));

        // A separate host binds a separate service instance, so anything it knows of URI must come
        // from the saved file.
        ServiceHost next = new ServiceHost(app);
        AudioCacheService fresh = bind(next);
        assertFalse(fresh == cache);
        fresh.switchCache("Podcast29345_cache.dat");
        next.pump();
        assertEquals(CacheItemState.PAUSED, fresh.getStatus(URI));
        assertEquals(4200, fresh.getIndex(URI));
        assertTrue(fresh.isCached(URI));
        // Equal paths show computePath depends only on the URI.
        assertEquals(cache.computePath(URI), fresh.getFilePath(URI));
        // Status changes of the loaded map are broadcast too.
        fresh.setStatus(URI, CacheItemState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PLAYING", statuses().get(statuses().size() - 1));
    }

    @Test
    public void failedDownloadUnreadableCacheFileAndNoNetwork() throws Exception {
        AudioCacheService cache = bind(host);
        // Nothing is served at URI: the downloader's error marks the item.
        assertTrue(cache.download(URI, false, false));
        host.pump();
        assertEquals(CacheItemState.ERROR, cache.getStatus(URI));
        assertFalse(cache.isCached(URI));
        // The ERROR broadcast's FILE extra carries the server's 404.
        assertTrue(last(PACKAGE + "AudioCache.broadcast.ERROR").getStringExtra(PACKAGE + "extra.FILE").contains("404"));

        // A cache file that cannot be read leaves the current map in place.
        Files.write(app.getFileStreamPath("broken.dat").toPath(), new byte[] {0, 0, 0, 1, 0});
        cache.switchCache("broken.dat");
        host.pump();
        // No LOADED broadcast, and URI keeps its ERROR status, so the earlier map stayed loaded.
        assertNull(last(PACKAGE + "AudioCache.broadcast.LOADED"));
        assertEquals(CacheItemState.ERROR, cache.getStatus(URI));

        // With no active network the download is refused (false) and no work is queued.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download("http://podcast.example.com/ep2.mp3", false, false));
        assertEquals(0, host.pump());
    }

    @Test
    public void mapParcelsWholeAndGivesEachUriItsOwnFile() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(URI, map.computePath(URI));
        map.setDownloaded(URI, true);
        map.setStatusAt(URI, 99, CacheItemState.DOWNLOADED);
        map.setStatus("http://podcast.example.com/ep2.mp3", CacheItemState.QUEUED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds to the start; reading from the write position would find nothing.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy has been read out of it.
        parcel.recycle();

        assertEquals(map.getFilePath(URI), copy.getFilePath(URI));
        assertTrue(copy.isCached(URI));
        assertEquals(99, copy.getIndex(URI));
        assertEquals(CacheItemState.DOWNLOADED, copy.getStatus(URI));
        assertEquals(CacheItemState.QUEUED, copy.getStatus("http://podcast.example.com/ep2.mp3"));

        // Same file name in another directory: the path differs, keeps the .mp3 ending and lies
        // directly in the cache directory.
        String other = map.computePath("http://podcast.example.com/other/ep1.mp3");
        assertFalse(other.equals(map.computePath(URI)));
        assertTrue(other.endsWith(".mp3"));
        assertEquals(map.getCacheDirectory(), new File(other).getParent());
    }
}
