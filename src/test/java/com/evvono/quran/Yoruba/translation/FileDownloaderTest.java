/*
 * Tests the FileDownloader service through the broadcasts it sends. Each test registers bodies
 * with a LocalServer, sends an intent built by download(), then checks the broadcast actions,
 * their extras and whether the target file exists in the cache directory. setUp registers a
 * receiver that appends every download broadcast to received, and actions() and last() read that
 * list. Assertions run right after host.deliver, so they rely on the download and its broadcasts
 * being finished by then. The cancel test calls onStartCommand itself and stalls the server, so
 * one download is still running when the cancel arrives.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Every action and extra name the service uses starts with this prefix. Names here are built
     * by concatenation, so a name changed in the service must be changed here too.
     */
    static final String PACKAGE = "com.evvono.quran.Yoruba.translation.";
    static final String URI = "http://podcast.example.com/episodes/ep1.mp3";

    private Application app;
    private ServiceHost host;
    private LocalServer server;
    /**
     * Broadcasts in arrival order. Tests that check several cases in one method clear it between
     * them, so actions() shows only the latest case.
     */
    private final List<Intent> received = new ArrayList<>();
    private File target;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        server = new LocalServer();
        target = new File(app.getCacheDir(), "ep1.mp3");
        IntentFilter filter = new IntentFilter();
        // Only these five actions reach received, so a new broadcast type must be added here
        // before a test can see it.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PACKAGE + "FileDownloader.broadcast." + a);
        }
        // An intent that carries a category only matches a filter that lists that category, so
        // broadcasts sent with the default category still reach this receiver.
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

    private Intent download(String uri, String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        if (uri != null) intent.putExtra(PACKAGE + "extra.FROM_URI", uri);
        if (path != null) intent.putExtra(PACKAGE + "extra.TO_PATH", path);
        intent.putExtra(PACKAGE + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(PACKAGE + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Keeps only the part after the last dot, so a full action ending in broadcast.ERROR
        // becomes ERROR.
        for (Intent i : received) list.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return list;
    }

    /**
     * Returns the latest broadcast whose action ends with the given name, or null if none came.
     * The leading dot stops one name from matching as the tail of a longer one.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) if (i.getAction().endsWith("." + action)) found = i;
        return found;
    }

    /**
     * The body is 100000 zero bytes. The last PROGRESS broadcast must report 100000 for both total
     * and bytes read, so the final report covers the whole body.
     */
    @Test
    public void progressReportsTheBytesReadOfTheTotal() throws Exception {
        // The download itself is AudioCacheTest's; the episode screen's progress text reads these.
        byte[] body = new byte[100000];
        server.serve(URI, "audio/mpeg", body);

        host.deliver(download(URI, target.getPath()));

        Intent progress = last("PROGRESS");
        // The default of 0 makes a missing extra fail the comparison.
        assertEquals(body.length, progress.getLongExtra(PACKAGE + "extra.TOTAL_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(PACKAGE + "extra.PROGRESS_BYTES", 0));
    }

    @Test
    public void refusedTypeFailedRequestAndMissingPathGiveErrorAndNoFile() throws Exception {
        // The refused type is matched without its parameters.
        server.serve(URI, "text/html; charset=UTF-8", "<html>moved</html>");
        host.deliver(download(URI, target.getPath()));
        // DOWNLOADING goes out before the refused type is seen, so the list holds both the start
        // and the ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(target.exists());

        received.clear();
        // This URL is not registered, so LocalServer answers it with 404.
        host.deliver(download("http://podcast.example.com/missing.mp3", target.getPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertFalse(target.exists());

        received.clear();
        host.deliver(download(URI, null));
        // A missing path fails before any download starts, so ERROR comes alone. It still carries
        // the requested URI, so a listener can tell which download failed.
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), last("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertEquals(URI, last("ERROR").getStringExtra(PACKAGE + "extra.FROM_URI"));
    }

    @Test
    public void cancellingTheRunningDownloadLeavesTheQueuedOneToFinish() throws Exception {
        String other = "http://podcast.example.com/episodes/ep2.mp3";
        File second = new File(app.getCacheDir(), "ep2.mp3");
        server.serve(URI, "audio/mpeg", new byte[4096]).serve(other, "audio/mpeg", new byte[4096]);
        // The local server is held by an unfinished request, so the first download stays running.
        Socket stall = server.hold();
        // Start ids 1, 2 and 3 queue the first download, then the second, then a cancel that names
        // the first by its FROM_URI.
        FileDownloader downloader = host.get(FileDownloader.class);
        downloader.onStartCommand(download(URI, target.getPath()), 0, 1);
        downloader.onStartCommand(download(other, second.getPath()), 0, 2);
        // Polls for up to 10 seconds until the first download has announced DOWNLOADING. Each pass
        // idles the main looper so posted broadcasts are delivered.
        for (long end = System.currentTimeMillis() + 10000; last("DOWNLOADING") == null; Thread.sleep(5)) {
            assertTrue("downloading", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        downloader.onStartCommand(new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PACKAGE + "extra.FROM_URI", URI), 0, 3);
        // Finishing the held request frees the server, so the first download's request can go on
        // and meet the cancel.
        LocalServer.release(stall);
        ServiceHost.idleWorker(downloader);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(URI, last("CANCELLED").getStringExtra(PACKAGE + "extra.FROM_URI"));
        // The cancelled download leaves no file, while the queued second download still completes
        // and writes its file.
        assertFalse(target.exists());
        assertEquals(other, last("DOWNLOADED").getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertTrue(second.exists());
    }

    /**
     * With overwrite off and the file present, only DOWNLOADED is sent and the old contents stay.
     * A second request without the extra replaces them with the new body.
     */
    @Test
    public void existingFileIsReturnedUntouchedWhenOverwriteIsOff() throws Exception {
        server.serve(URI, "audio/mpeg", "new");
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Intent intent = download(URI, target.getPath()).putExtra(PACKAGE + "extra.OVERWRITE", false);

        host.deliver(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // Overwrite is on unless the intent turns it off.
        received.clear();
        host.deliver(download(URI, target.getPath()));
        assertEquals("new", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
