/*
 * Tests Playlist with its nested PlaylistBuilder and PlaylistFile, without the services. It covers
 * building tracks from station lists and RSS feeds fetched through a LocalServer, and moving
 * through tracks under the repeat and shuffle modes. It also covers pausing and cancelling a build
 * whose fetch never gets an answer, and writing a playlist file to the app's files directory and
 * reading it back. list() makes network-free playlists of stream tracks. expand() builds a
 * one-entry playlist while a server for that entry is open, and returns null when nothing usable
 * came back.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import com.evvono.quran.Yoruba.translation.Playlist.AdvanceReason;
import com.evvono.quran.Yoruba.translation.Playlist.PlaylistBuilder;
import com.evvono.quran.Yoruba.translation.Playlist.PlaylistFile;
import com.evvono.quran.Yoruba.translation.Playlist.RepeatMode;
import com.evvono.quran.Yoruba.translation.Playlist.ShuffleMode;

/** The playlist rules the screens rest on: parsing, navigation and the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each file string is used as uri, title and description, and every track has type stream.
     * With no files, it gives an empty playlist.
     */
    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "stream");
        return new PlaylistBuilder(id, "t").addTracks(files, files, files, types).build();
    }

    private static Playlist expand(String url, String type, String contentType, String body) throws Exception {
        // build() runs inside the try, so the entry is fetched while the server is up. Closing the
        // server afterwards also clears the proxy properties.
        try (LocalServer server = new LocalServer().serve(url, contentType, body)) {
            return new PlaylistBuilder("id", null).addTracks(new String[] {url}, new String[] {"Entry"},
                    new String[] {"Entry text"}, new String[] {type}).build();
        }
    }

    @Test
    public void stationPlaylistsOfBothFormatsBecomeLiveStreams() throws Exception {
        // With a query after .m3u and an audio/x-mpegurl type, the body is read as M3U. The EXTINF
        // title goes to the URL after it, and the blank line with a carriage return and the #
        // comment are skipped. An entry without EXTINF keeps the builder's title Entry, and type
        // live makes both entries live streams.
        Playlist m3u = expand("http://radio.example.com/s.m3u?x=1", "live", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,First\nhttp://radio.example.com/a?id=1\n\r\n# note\nhttp://radio.example.com/b\n");
        assertEquals(2, m3u.size());
        // The entry's own query string is kept in its URI.
        assertEquals("http://radio.example.com/a?id=1", m3u.getItemUri(0));
        assertEquals("First", m3u.getItem(0).title);
        assertTrue(m3u.getItem(1).title.equals("Entry") && m3u.getItem(1).type.isLiveStream());

        // The .PLS suffix is upper case and the file2 key is lower case, yet both are read.
        // Entries are ordered by number, so File2 comes before File10 even though 10 sorts before
        // 2 as text.
        Playlist pls = expand("http://radio.example.com/s.PLS", "stream", "audio/x-scpls",
                "[playlist]\r\nFile10=http://radio.example.com/ten\r\nfile2=http://radio.example.com/two\r\nLength2=-1\r\n");
        assertEquals("http://radio.example.com/two", pls.getItemUri(0));
        assertEquals("http://radio.example.com/ten", pls.getItemUri(1));

        // A station list with no entries makes build return null.
        assertNull(expand("http://radio.example.com/empty.pls", "live", "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n"));
    }

    @Test
    public void feedItemsWithEnclosuresBecomeEpisodes() throws Exception {
        // Of the four items, the one with no enclosure is dropped, leaving 3 episodes. The
        // channel's plain link is used rather than atom:link, and the image title does not replace
        // the channel title.
        Playlist feed = expand("http://podcast.example.com/f.xml", "podcast", "text/xml",
                "<rss xmlns:itunes=\"x\" xmlns:atom=\"y\"><channel><atom:link href=\"http://a\"/><link>http://podcast.example.com/</link>"
                + "<title>Show</title><image><url>http://podcast.example.com/i.png</url><title>Logo</title></image>"
                + "<item><title>No audio</title></item>"
                + "<item><title>A</title><itunes:summary>Summary</itunes:summary><itunes:author>Guest</itunes:author>"
                + "<enclosure url=\"http://podcast.example.com/a.mp3\"/><itunes:duration>59:30</itunes:duration></item>"
                + "<item><description>Text</description><itunes:summary>Other</itunes:summary>"
                + "<enclosure url=\"http://podcast.example.com/b.mp3\"/><itunes:duration>12.5</itunes:duration></item>"
                + "<item><enclosure url=\"http://podcast.example.com/c.mp3\"/><itunes:duration>n/a</itunes:duration></item>"
                + "</channel></rss>");
        assertEquals(3, feed.size());
        assertEquals("Show", feed.title);
        assertEquals("http://podcast.example.com/ http://podcast.example.com/i.png", feed.link + " " + feed.imageUrl);
        AudioItem a = feed.getItem(0);
        assertEquals(AudioItem.Type.PODCAST, a.type);
        // With no description, itunes:summary is used. The item's itunes:author becomes the artist
        // and the channel title the album.
        assertEquals("Summary Guest Show", a.description + " " + a.artist + " " + a.album);
        // 59:30 reads as 59*60 + 30 = 3570 seconds.
        assertEquals(3570, a.duration);
        // When an item has both, the description wins over itunes:summary.
        assertEquals("Text", feed.getItem(1).description);
        // The durations 12.5 and n/a together must add up to 12 seconds.
        assertEquals(12, feed.getItem(1).duration + feed.getItem(2).duration);

        // A body that is not a well-formed feed yields null.
        assertNull(expand("http://podcast.example.com/bad.xml", "podcast", "text/html", "<html><p>unclosed"));
    }

    /**
     * A new list's first moveToNext lands on 0. Without repeat, moveToNext from the last track
     * returns false and leaves index -1, and moveToPrevious from there goes to the last track.
     * ALL_TRACKS wraps both ways. ONE_TRACK holds the track on an automatic advance but not on a
     * manual one.
     */
    @Test
    public void navigationFollowsRepeatAndShuffle() {
        Playlist p = list("id", "a", "b", "c");
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.moveToNext(AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertTrue(p.moveToNext(AdvanceReason.AUTOMATIC));
        assertTrue(p.isCurrentIndex(1));
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertTrue(p.isCurrentIndex(2));

        // Under shuffle, each of 60 alternating moves must land on a different valid index, and
        // all three tracks must come up.
        p.shuffleMode = ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            int before = p.getCurrentIndex();
            assertTrue(i % 2 == 0 ? p.moveToNext(AdvanceReason.MANUAL) : p.moveToPrevious());
            assertTrue(p.getCurrentIndex() != before && p.isValidIndex(p.getCurrentIndex()));
            seen.add(p.getCurrentIndex());
        }
        assertEquals(3, seen.size());
        // An empty list cannot advance.
        assertFalse(list("id").moveToNext(AdvanceReason.MANUAL));
    }

    @Test
    public void aWaitingExpansionIsPausedAndCancelStopsIt() throws Exception {
        // This socket never answers, and the proxy properties send the builder's fetch to it, so
        // the build waits.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            PlaylistBuilder builder = new PlaylistBuilder("id", "t").addTracks(new String[] {"http://radio.example.com/s.pls"},
                    new String[] {"S"}, new String[] {""}, new String[] {"live"});
            // The slot starts non-null, so a null after join shows that build itself returned
            // null.
            Playlist[] result = {list("x")};
            Thread thread = new Thread(() -> result[0] = builder.build());
            thread.start();
            // Polls for up to 500 * 10 ms = 5 seconds until the builder reports it is paused.
            for (int i = 0; i < 500 && !builder.isPaused(); i++) {
                Thread.sleep(10);
            }
            // A build waiting on its fetch counts as started and paused but not running. After
            // cancel, it is cancelled and no longer started.
            assertTrue(builder.isPaused() && builder.isStarted() && !builder.isRunning());
            builder.cancel();
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertNull(result[0]);
            assertTrue(builder.isCancelled());
            assertFalse(builder.isStarted());
        } finally {
            // The proxy properties are cleared even if an assertion fails, so later requests do
            // not go to the closed socket.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * Writes a playlist with a date, a duration, a folder, repeat and shuffle modes and a current
     * index, then reads it back. The timestamp must equal the file's modification time, and every
     * field must survive the round trip.
     */
    @Test
    public void playlistFileKeepsEverythingAndReportsMissingBrokenAndCancelledReads() throws Exception {
        Playlist saved = list("id", "http://podcast.example.com/a.mp3", "b");
        saved.getItem(0).date = "Tue, 02 Jan 2024";
        saved.getItem(0).duration = 61;
        saved.folder = "folder";
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.shuffleMode = ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        new PlaylistFile(saved).write(context, "p.json");

        PlaylistFile file = new PlaylistFile();
        file.read(context, "p.json");
        assertEquals(new File(context.getFilesDir(), "p.json").lastModified(), file.timestamp);
        Playlist loaded = file.getPlaylist(context);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("folder", loaded.folder);
        assertNull(loaded.author);
        assertTrue(loaded.repeatMode == RepeatMode.ALL_TRACKS && loaded.shuffleMode == ShuffleMode.SHUFFLE);
        assertEquals("Tue, 02 Jan 2024", loaded.getItem(0).date);
        assertEquals(61, loaded.getItem(0).duration);

        PlaylistFile cancelled = new PlaylistFile();
        // Setting CANCELLED before read makes the read end cancelled and yield no playlist.
        cancelled.state = PlaylistFile.State.CANCELLED;
        cancelled.read(context, "p.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));

        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "p.json"))) {
            // Valid JSON with the wrong shape still counts as a failed read, so getPlaylist gives
            // null.
            writer.write("{\"items\": 3}");
        }
        file.read(context, "p.json");
        assertTrue(file.hasFailed());
        assertNull(file.getPlaylist(context));
        try {
            // A missing file throws FileNotFoundException and leaves the file object no longer
            // reading.
            file.read(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertFalse(file.isReading());
        }
    }
}
