/*
 * Drives the single-episode screen under Robolectric against a feed and two 4096-byte audio files
 * served by LocalServer, with AudioCacheService and AudioService bound through ServiceHost. setUp
 * builds the feed, seeds the playlist manager with the playlist expanded from it, and only then
 * starts the services. Each test opens the screen through open with a track index, then acts
 * through clicks, toolbar menu items and the play button's long-press context menu. Results are
 * read back from text views, menu visibility, the cache service's status and files, and the audio
 * service's state. Work finished off the main thread is waited for with await, which keeps idling
 * the main looper until a condition holds.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The episode screen, its downloads and the play mode it reads. */
@RunWith(RobolectricTestRunner.class)
public class Podcast29345EpisodeTest {
    /**
     * Used both as the feed's enclosure URLs and as the keys the cache and audio services are
     * queried by; EP1 belongs to the first item (track index 0) and EP2 to the second (index 1).
     */
    static final String EP1 = "http://podcast.example.com/episodes/one.mp3";
    static final String EP2 = "http://podcast.example.com/episodes/two.mp3";

    private Application app;
    private LocalServer server;
    /**
     * Replaced whenever startServices runs, so services must always be fetched from the current
     * host rather than kept across a restart.
     */
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 60000 ms duration with no preparation delay, which is where
        // the 1:00 total time and the seek bar maximum of 60000 come from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The pattern ends in a literal GMT, so the formatter's zone is set to GMT as well;
        // otherwise the printed hour would follow the JVM's zone while still claiming GMT.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        // 3 × 86400000 ms is three days, and the extra 60000 ms places the item one minute past
        // that mark, so it is still shown as 3 days ago if the clock advances during the test.
        String threeDaysAgo = rfc822.format(new Date(System.currentTimeMillis() - 3 * 86400000L - 60000L));
        // The first description is escaped once for XML, with its ampersand escaped twice, so
        // after parsing it is the HTML <p>The <b>opening</b> &amp; its verses</p>; the screen must
        // drop the tags and unescape the entity to reach "The opening & its verses".
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Sura readings</title>"
                + item("Al-Fatiha", "&lt;p&gt;The &lt;b&gt;opening&lt;/b&gt; &amp;amp; its verses&lt;/p&gt;", EP1, threeDaysAgo)
                + item("Al-Baqara", "The cow", EP2, "Tue, 10 Jun 2025 04:00:00 GMT")
                + "</channel></rss>";
        // The feed answers at the first entry of the track files array, the same entry the
        // playlist builder below expands; both episodes return 4096 zero bytes, the size later
        // checked on the downloaded file.
        server = new LocalServer()
                .serve(app.getResources().getStringArray(R.array.Podcast29345_track_files)[0], "application/rss+xml", feed)
                .serve(EP1, "audio/mpeg", new byte[4096])
                .serve(EP2, "audio/mpeg", new byte[4096]);
        // As the list screen leaves it: the manager's playlist, expanded from the feed.
        Podcast29345_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast29345", "Podcast")
                .addTracks(app, R.array.Podcast29345_track_files, R.array.Podcast29345_track_titles,
                        R.array.Podcast29345_track_descriptions, R.array.Podcast29345_track_types).build());
        startServices();
    }

    private void startServices() {
        // Called again mid-test to get new service instances, which then hold only what they read
        // back from storage.
        host = new ServiceHost(app).bindable(AudioCacheService.class, AudioService.class);
    }

    /**
     * Title, description and date are inserted unescaped, so callers must pass XML-escaped text;
     * the enclosure length of 4096 matches the served bytes and the duration of 60 matches the
     * media shadow.
     */
    private static String item(String title, String description, String url, String date) {
        return "<item><title>" + title + "</title><description>" + description + "</description><pubDate>" + date
                + "</pubDate><enclosure url=\"" + url + "\" length=\"4096\" type=\"audio/mpeg\"/>"
                + "<itunes:duration>60</itunes:duration></item>";
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the server's listener does not outlive
        // the test.
        server.close();
    }

    /**
     * Starts the screen as a tap on the list would, with TRACK_INDEX giving the position in the
     * manager's playlist, or -1 for no episode; setup() runs create through resume, and the host
     * is pumped before any assertion.
     */
    private ActivityController<Podcast29345_Episode> open(int index) throws Exception {
        Intent intent = new Intent(app, Podcast29345_Episode.class).putExtra("TRACK_INDEX", index);
        ActivityController<Podcast29345_Episode> controller = Robolectric.buildActivity(Podcast29345_Episode.class, intent).setup();
        host.pump();
        return controller;
    }

    private static String text(Podcast29345_Episode a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Status text is compared with each state's own label, so the tests do not depend on the label
     * strings.
     */
    private String label(CacheItemState state) {
        return state.getLabel(app);
    }

    private static boolean visible(Podcast29345_Episode a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean menuShows(Podcast29345_Episode a, int id) {
        // Idles first so any menu refresh posted after a state change has run before visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    /** Long-presses the play button and picks the context menu entry with the given text. */
    private void contextMenu(Podcast29345_Episode a, int textId) throws Exception {
        a.findViewById(R.id.play).performLongClick();
        // The long-press opens an AlertDialog list whose entries are matched by their displayed
        // text; if none matches, the failure names the missing text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        String wanted = app.getString(textId);
        for (int i = 0; i < list.getCount(); i++) {
            if (wanted.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + wanted);
    }

    /**
     * Polls every 5 ms for up to 10 s, idling the main looper each round so results posted from
     * background threads reach the screen; fails with "timed out" once the deadline passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tapOpensEpisodeWithTitleRelativeDatePositionAndDescription() throws Exception {
        // Index 0 is Al-Fatiha: three days and a minute old, first of two items, and 60 s long, so
        // the total reads 1:00.
        Podcast29345_Episode a = open(0).get();
        assertEquals("Al-Fatiha", text(a, R.id.title_text));
        assertEquals("3 days ago", text(a, R.id.date_text));
        assertEquals("1 of 2", text(a, R.id.track_text));
        // The feed's HTML description reaches the screen as plain text.
        assertEquals("The opening & its verses", text(a, R.id.description_text));
        assertEquals("1:00", text(a, R.id.time_total));
    }

    @Test
    public void screenOpenedWithoutAnEpisodeTakesTheCacheAndItsBroadcasts() throws Exception {
        // With index -1 no episode is shown, yet a READY broadcast for EP1 must neither fill the
        // title nor make the download item appear.
        Podcast29345_Episode a = open(-1).get();
        host.get(AudioCacheService.class).setStatus(EP1, CacheItemState.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(a, R.id.title_text));
        assertFalse(menuShows(a, R.id.download));
    }

    @Test
    public void playStreamsEpisodeAndSeekBarFollowsAndSeeks() throws Exception {
        // Nothing is cached, so play must stream EP2 and swap the play button for pause.
        Podcast29345_Episode a = open(1).get();
        a.findViewById(R.id.play).performClick();
        host.pump();
        AudioService audio = host.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(visible(a, R.id.pause));
        assertFalse(visible(a, R.id.play));

        // After 3.5 s of looper time the seek bar has advanced at least 2000 and the clock reads
        // 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:03", text(a, R.id.time_current));

        // setProgress reports the change as not from the user, so the listener is called again
        // with fromUser true, as a drag would; that must seek the player to at least 30 s and
        // update the clock to 0:30.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getPosition() >= 30000);
        assertEquals("0:30", text(a, R.id.time_current));

        // Pausing brings the play button back and the status shows the PAUSED label.
        a.findViewById(R.id.pause).performClick();
        host.pump();
        assertTrue(audio.isPaused());
        assertTrue(visible(a, R.id.play));
        assertEquals(label(CacheItemState.PAUSED), text(a, R.id.status_text));
    }

    @Test
    public void downloadModeFromPreferencesDownloadsThenPlaysTheFile() throws Exception {
        ActivityController<Podcast29345_Episode> controller = open(0);
        Podcast29345_Episode a = controller.get();
        // The preferences item starts a separate activity; the episode screen is paused and
        // stopped while it runs and restarted afterwards, so the new play mode must be picked up
        // on resume.
        shadowOf(a).clickMenuItem(R.id.preferences);
        Intent prefs = shadowOf(a).getNextStartedActivity();
        controller.pause().stop();
        // Choice 1 selects the download play mode named by this test.
        PodcastPreferencesTest.choosePlayMode(Robolectric.buildActivity(PodcastPreferences.class, prefs).setup().get(), 1);
        controller.restart().resume();
        host.pump();

        // In that mode play must first cache EP1 in full (4096 bytes) and then play the local file
        // instead of streaming it.
        a.findViewById(R.id.play).performClick();
        host.pump();
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(cache.isCached(EP1));
        assertTrue(new File(cache.getFilePath(EP1)).length() == 4096);
        AudioService audio = host.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isLocal());
        assertEquals(EP1, audio.getCurrentItem().uri);
    }

    @Test
    public void downloadCancelAndDeleteChangeStatusAndMenu() throws Exception {
        Podcast29345_Episode a = open(0).get();
        // EP1 starts uncached, so download is offered and delete is hidden.
        assertTrue(menuShows(a, R.id.download));
        assertFalse(menuShows(a, R.id.delete));

        // A finished download shows the DOWNLOADED label and swaps download for delete in the
        // menu.
        shadowOf(a).clickMenuItem(R.id.download);
        host.pump();
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertTrue(cache.isCached(EP1));
        assertEquals(label(CacheItemState.DOWNLOADED), text(a, R.id.status_text));
        assertFalse(menuShows(a, R.id.download));
        assertTrue(menuShows(a, R.id.delete));

        String path = cache.getFilePath(EP1);
        contextMenu(a, R.string.audio_context_menu_delete);
        await(() -> app.getString(R.string.status_deleted).equals(text(a, R.id.status_text))); // deleted off the main thread
        assertFalse(new File(path).exists());
        assertTrue(menuShows(a, R.id.download));
        assertFalse(menuShows(a, R.id.delete));

        // The local server is held by an unfinished request, so the next download stays running.
        Socket stall = server.hold();
        contextMenu(a, R.string.audio_context_menu_download);
        // The download and the cancel each arrive as started-service intents, which the test hands
        // to FileDownloader itself with start ids 1 and 2.
        FileDownloader downloader = host.get(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        await(() -> cache.getStatus(EP1) == CacheItemState.DOWNLOADING);
        assertEquals(label(CacheItemState.DOWNLOADING), text(a, R.id.status_text));
        assertTrue(menuShows(a, R.id.cancel_download));
        shadowOf(a).clickMenuItem(R.id.cancel_download);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label(CacheItemState.CANCELLED), text(a, R.id.status_text));
        assertFalse(menuShows(a, R.id.cancel_download));
        assertTrue(menuShows(a, R.id.download));

        // Releasing the held request lets the download thread run out; once the worker is idle the
        // status must still be CANCELLED, with no partial file at the cache path.
        LocalServer.release(stall);
        ServiceHost.idleWorker(downloader);
        shadowOf(Looper.getMainLooper()).idle();
        // The stopped download ends cancelled, not failed, and leaves no file.
        assertEquals(CacheItemState.CANCELLED, cache.getStatus(EP1));
        assertFalse(cache.isCached(EP1));
        assertFalse(new File(cache.getFilePath(EP1)).exists());
    }

    @Test
    public void downloadedEpisodeStillOffersDeleteAfterReopening() throws Exception {
        // Delete still being offered after the reopen shows that the downloaded state survived
        // into the new service instances.
        ActivityController<Podcast29345_Episode> first = open(0);
        shadowOf(first.get()).clickMenuItem(R.id.download);
        host.pump();
        first.pause().stop().destroy();
        host.pump(); // saves the podcast's cache file
        startServices(); // new service instances read it back
        Podcast29345_Episode a = open(0).get();
        assertTrue(menuShows(a, R.id.delete));
        assertFalse(menuShows(a, R.id.download));
    }

    @Test
    public void stopRewindGotoCurrentTrackAndShare() throws Exception {
        Podcast29345_Episode first = open(0).get();
        first.findViewById(R.id.play).performClick();
        host.pump();
        AudioService audio = host.get(AudioService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time puts playback at least 4000 ms in, so rewinding to under
        // 1000 ms, with the seek bar at 0, is a visible change.
        assertTrue(audio.getPosition() >= 4000);

        shadowOf(first).clickMenuItem(R.id.rewind);
        host.pump();
        assertTrue(audio.getPosition() < 1000);
        assertEquals(0, ((SeekBar) first.findViewById(R.id.seekbar)).getProgress());

        // Share sends plain text that starts with "Listening to Al-Fatiha (" and ends with the
        // episode URL; the text in between is not checked.
        shadowOf(first).clickMenuItem(R.id.share);
        Intent share = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to Al-Fatiha (") && shared.endsWith(" " + EP1));

        // With Al-Fatiha still playing, the screen opened on index 1 offers goto current track,
        // which switches this screen to the playing episode, 1 of 2.
        Podcast29345_Episode second = open(1).get();
        assertTrue(menuShows(second, R.id.goto_current_track));
        shadowOf(second).clickMenuItem(R.id.goto_current_track);
        assertEquals("Al-Fatiha", text(second, R.id.title_text));
        assertEquals("1 of 2", text(second, R.id.track_text));

        // Stop brings the play button back on the screen that is open now.
        shadowOf(second).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(audio.isStopped());
        assertTrue(visible(second, R.id.play));
    }
}
