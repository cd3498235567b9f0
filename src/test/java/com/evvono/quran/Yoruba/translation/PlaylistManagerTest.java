/*
 * Drives Radio201249_PlaylistManager and Podcast29345_PlaylistManager with LOAD, SAVE, EXPAND and
 * CANCEL intents. For each it checks the broadcasts sent, the status from getStatus and the
 * current playlist the manager holds statically. setUp serves a PLS station list and an RSS feed
 * and clears both current playlists, so each test starts with none. template() installs a minimal
 * playlist for EXPAND and SAVE to work on. sent() reads and then clears Robolectric's record of
 * broadcasts, so each assertion covers only the delivery just before it. Most tests loop over both
 * names because the two services answer the same intents the same way.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Both playlist manager services, driven by their intents (station and feed lists through EXPAND). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.evvono.quran.Yoruba.translation.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * Two stream entries in PLS form, served as the radio station list.
     */
    static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://radio.example.com/live1\n"
            + "Title1=Live one\nFile2=http://radio.example.com/live2\nVersion=2\n";
    /**
     * Two feed items. The first has a description, a date, a typed enclosure and an
     * hours:minutes:seconds duration. The second has only a title, an enclosure and a duration in
     * plain seconds.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Feed</title><description>About the feed</description><itunes:author>Reader</itunes:author>"
            + "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://podcast.example.com/e2.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>Episode 1</title><enclosure url=\"http://podcast.example.com/e1.mp3\"/>"
            + "<itunes:duration>95</itunes:duration></item></channel></rss>";

    private Application app;
    private ServiceHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        server = new LocalServer().serve("http://radio.example.com/station.pls", "audio/x-scpls", PLS)
                .serve("http://podcast.example.com/feed.xml", "application/rss+xml", RSS);
        // The current playlists are static, so they are reset here to keep one test's list out of
        // the next.
        Radio201249_PlaylistManager.setCurrentPlaylist(null);
        Podcast29345_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Any name other than Radio201249 maps to the podcast manager, so a misspelt name silently
     * tests the podcast service.
     */
    private static Class<? extends Service> cls(String name) {
        return name.equals("Radio201249") ? Radio201249_PlaylistManager.class : Podcast29345_PlaylistManager.class;
    }

    /**
     * The action is named per service, for example PACKAGE +
     * Podcast29345.PlaylistManager.action.LOAD, and the intent targets that service's class. A
     * null filename leaves the FILENAME extra out.
     */
    private Intent intent(String name, String action, String filename) {
        Intent intent = new Intent(PACKAGE + name + ".PlaylistManager.action." + action, null, app, cls(name));
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * EXPAND asks for a save afterwards and passes the chosen service's four string-array
     * resources, which list the tracks to expand.
     */
    private Intent expand(String name, String filename) {
        boolean radio = name.equals("Radio201249");
        return intent(name, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", radio ? R.array.Radio201249_track_files : R.array.Podcast29345_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", radio ? R.array.Radio201249_track_titles : R.array.Podcast29345_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", radio ? R.array.Radio201249_track_descriptions : R.array.Podcast29345_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", radio ? R.array.Radio201249_track_types : R.array.Podcast29345_track_types);
    }

    /** The broadcasts sent since the last call, as "ACTION" or "ACTION:STATUS". */
    private List<String> sent() {
        List<String> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The STATUS extra is appended when present, so a failed load reported as STALE reads
            // PLAYLIST_NOT_LOADED:STALE.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            result.add(status == null ? action : action + ":" + status);
        }
        // Clearing the record makes the next call return only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return result;
    }

    private static PlaylistStatus status(String name) {
        return name.equals("Radio201249") ? Radio201249_PlaylistManager.getStatus(RuntimeEnvironment.getApplication())
                : Podcast29345_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    private static Playlist current(String name) {
        return name.equals("Radio201249") ? Radio201249_PlaylistManager.getCurrentPlaylist()
                : Podcast29345_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Installs an empty playlist with id PACKAGE + name, a fixed folder and the owning service's
     * name. Both services get the same folder value.
     */
    private static void template(String name) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PACKAGE + name, name);
        builder.folder = "Radio201249/radio_playlist_716871_644395_201249";
        builder.ownerClassName = PACKAGE + name;
        if (name.equals("Radio201249")) {
            Radio201249_PlaylistManager.setCurrentPlaylist(builder.build());
        } else {
            Podcast29345_PlaylistManager.setCurrentPlaylist(builder.build());
        }
    }

    /**
     * EXPAND on the template must broadcast PLAYLIST_EXPANDED, then PLAYLIST_SAVED. It must leave
     * a 4-item list whose folder survives expansion, with an asset first and the second PLS entry
     * last as a live stream.
     */
    @Test
    public void radioExpandsItsStationSavesTheListAndLoadsItBack() throws Exception {
        template("Radio201249");
        host.deliver(expand("Radio201249", "Radio201249_playlist.json"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals(PlaylistStatus.SAVED, status("Radio201249"));
        Playlist expanded = current("Radio201249");
        assertEquals(4, expanded.size());
        assertEquals("Radio201249/radio_playlist_716871_644395_201249", expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://radio.example.com/live2", expanded.getItemUri(3));
        assertTrue(expanded.getItem(3).type.isLiveStream());

        // Clearing the current playlist forces LOAD to rebuild it from the file just saved. The
        // status is FRESH because the file is new, and the loaded list must match the expanded one
        // and keep its folder and owner class.
        Radio201249_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(intent("Radio201249", "LOAD", "Radio201249_playlist.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), sent());
        assertEquals(PlaylistStatus.FRESH, status("Radio201249"));
        Playlist loaded = current("Radio201249");
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(PACKAGE + "Radio201249", loaded.className);
    }

    /**
     * Both feed items become episodes in feed order. The joined fields check title, date,
     * duration, the feed's itunes:author as artist and the channel title as album. The duration
     * 1:02:03 reads as 1*3600 + 2*60 + 3 = 3723 seconds.
     */
    @Test
    public void podcastExpandsItsFeedIntoEpisodes() throws Exception {
        template("Podcast29345");
        host.deliver(expand("Podcast29345", "Podcast29345_playlist.json"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        Playlist podcast = current("Podcast29345");
        assertEquals(2, podcast.size());
        AudioItem episode = podcast.getItem(0);
        assertEquals("http://podcast.example.com/e2.mp3", episode.uri);
        assertEquals("Episode 2|Tue, 02 Jan 2024 10:00:00 GMT|3723|Reader|Feed",
                episode.title + "|" + episode.date + "|" + episode.duration + "|" + episode.artist + "|" + episode.album);
        assertTrue(episode.requiresDownload());
        // The channel description becomes the playlist's description.
        assertEquals("About the feed", podcast.description);
    }

    /**
     * For each service: a missing file gives NOT_FOUND, and a saved file backdated two days (2 *
     * 86400000 = 172800000 ms) gives STALE. The same file loads once the age check is off, and
     * unreadable contents give ERROR_LOADING.
     */
    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        for (String name : new String[] {"Radio201249", "Podcast29345"}) {
            host.deliver(intent(name, "LOAD", "none.json"));
            // A failed load arrives as PLAYLIST_NOT_LOADED, with the reason in STATUS.
            assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), sent());
            assertEquals(PlaylistStatus.NOT_FOUND, status(name));

            template(name);
            host.deliver(intent(name, "SAVE", name + ".json"));
            assertEquals(List.of("PLAYLIST_SAVED"), sent());
            File file = new File(app.getFilesDir(), name + ".json");
            // The assertTrue confirms the backdating took effect; without it, the STALE check
            // could pass or fail for the wrong reason.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            host.deliver(intent(name, "LOAD", name + ".json"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), sent());
            assertEquals(PlaylistStatus.STALE, status(name));
            // A maximum age of 0 turns the age check off.
            host.deliver(intent(name, "LOAD", name + ".json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals(List.of("PLAYLIST_LOADED"), sent());

            try (FileWriter writer = new FileWriter(file)) {
                writer.write("not a playlist");
            }
            host.deliver(intent(name, "LOAD", name + ".json"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), sent());
            assertEquals(PlaylistStatus.ERROR_LOADING, status(name));
            // Without a filename, the failure is a general ERROR with status ERROR_LOADING instead
            // of PLAYLIST_NOT_LOADED.
            host.deliver(intent(name, "LOAD", null));
            assertEquals(List.of("ERROR:ERROR_LOADING"), sent());
        }
    }

    /**
     * CANCEL is passed to onStartCommand directly before the next request. That next LOAD or
     * EXPAND then reports its cancelled status instead of its result.
     */
    @Test
    public void cancelMarksTheQueuedWorkCancelled() throws Exception {
        for (String name : new String[] {"Radio201249", "Podcast29345"}) {
            host.get(cls(name)).onStartCommand(intent(name, "CANCEL", null), 0, 1);
            host.deliver(intent(name, "LOAD", name + ".json"));
            assertEquals(List.of("ERROR:CANCELLED_LOADING"), sent());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(name));

            template(name);
            host.get(cls(name)).onStartCommand(intent(name, "CANCEL", null), 0, 1);
            host.deliver(expand(name, name + ".json"));
            assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), sent());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(name));
        }
    }

    /**
     * setUp cleared the current playlist and no template is installed here. So SAVE gives
     * ERROR_SAVING and EXPAND gives ERROR_EXPANDING.
     */
    @Test
    public void expandAndSaveReportTheirErrors() throws Exception {
        for (String name : new String[] {"Radio201249", "Podcast29345"}) {
            host.deliver(intent(name, "SAVE", name + ".json"));
            assertEquals(List.of("ERROR:ERROR_SAVING"), sent());
            assertEquals(PlaylistStatus.ERROR_SAVING, status(name));
            host.deliver(expand(name, name + ".json"));
            assertEquals(List.of("ERROR:ERROR_EXPANDING"), sent());
        }
        // A station or feed that cannot be fetched leaves the list unexpanded.
        server.close();
        // The new server has nothing registered, so the feed URL gets a 404. Its constructor also
        // points the proxy properties at it, and tearDown closes this replacement.
        server = new LocalServer();
        template("Podcast29345");
        host.deliver(expand("Podcast29345", "Podcast29345.json"));
        // Unlike the loop above, a template exists here, so the failure comes from the fetch
        // itself.
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), sent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status("Podcast29345"));
    }
}
