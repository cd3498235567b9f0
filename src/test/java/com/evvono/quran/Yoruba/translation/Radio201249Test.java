/*
 * Each test starts the screen, clicks views, menus or context menu items, and then calls pump so
 * the intents sent to the app's services are delivered and their actions recorded. setUp stubs
 * media durations and asset descriptors so playback and tag lookups work without real audio.
 * Assertions read the playlist held by the RecyclerView's adapter, the bound AudioService, shared
 * preferences, toasts, dialogs and started activities. Responses from the local server can be
 * replaced within a test to change what the screen fetches next.
 */
package com.evvono.quran.Yoruba.translation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The radio screen started as the app starts (the launcher activity with its services served by
 * ServiceHost), with the station playlist and its status page served by LocalServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio201249Test {
    /**
     * Prefix of the playlist manager's intent actions; tests append EXPAND or LOAD and look for
     * the result in actions.
     */
    private static final String MANAGER = "com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.";
    /**
     * Name of the shared preferences file where the shuffle and repeat modes are stored.
     */
    private static final String PREFS = "com.evvono.quran.Yoruba.translation.AudioActivity";

    private Application app;
    private LocalServer server;
    private ServiceHost host;
    /**
     * Every action delivered by pump, in order; tests clear it before the step whose actions they
     * check.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // serveAll registers the station playlist and status page; a test may replace either with
        // server.serve before the screen fetches it.
        server = WebData.serveAll(new LocalServer());
        // Every media source reports a 60000 ms duration and no preparation delay, so playback
        // starts as soon as the looper idles and positions can pass two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An asset's descriptor is known by its offset in the package, so tags can be given for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // AudioService binds the cache service when it is created; the screen then binds AudioService.
        host = new ServiceHost(app).bindable(AudioCacheService.class, AudioService.class);
    }

    @After
    public void tearDown() {
        // Closed after each test so the next setUp starts with a fresh server.
        server.close();
    }

    /** Delivers every started service intent, recording its action. */
    private void pump() throws Exception {
        // Idling first lets posted work make its startService calls before the queue is read.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // Runs until the queue is empty; intents that services start while handling one are picked
        // up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            host.deliver(intent);
        }
    }

    private Radio201249 start() throws Exception {
        // setup takes the activity through create, start and resume; pump then delivers the
        // intents sent along the way.
        Radio201249 activity = Robolectric.buildActivity(Radio201249.class).setup().get();
        pump();
        return activity;
    }

    private static RecyclerView recycler(Radio201249 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static Playlist playlist(Radio201249 activity) {
        return ((PlaylistAdapter) recycler(activity).getAdapter()).playlist;
    }

    private static View row(Radio201249 activity, int index) {
        // A row outside the laid-out range gives a null holder, which the assertion reports with
        // its index.
        RecyclerView.ViewHolder holder = recycler(activity).findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index + " is laid out", holder);
        return holder.itemView;
    }

    /** All the text a view shows. */
    private static String text(View view) {
        // A TextView, buttons included, gives its own text; a group gives each child's text
        // followed by a newline; any other view adds nothing. Example: a row holding title and
        // duration TextViews yields "title\nduration\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return out.toString();
    }

    private static String text(Radio201249 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int indexOf(Playlist playlist, boolean live) {
        for (int i = 0; i < playlist.size(); i++) {
            // Returns the first item whose live-stream flag matches, so tests need not rely on the
            // playlist order.
            if (playlist.getItem(i).type.isLiveStream() == live) {
                return i;
            }
        }
        throw new AssertionError("no " + (live ? "stream" : "asset") + " in the playlist");
    }

    private static Menu menu(Radio201249 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void select(Radio201249 activity, int id) {
        // performIdentifierAction returns false for an unknown id; the presence check makes a
        // wrong id fail instead of passing silently.
        assertNotNull("menu item " + id, menu(activity).findItem(id));
        menu(activity).performIdentifierAction(id, 0);
    }

    /** The context menu a long press on a row builds, and the item of the given group chosen. */
    private static void choose(Radio201249 activity, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Uses the activity's overload that takes a row index, filling the menu as a long press on
        // that row would.
        activity.onCreateContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is chosen; tests use group 6 for track info and group 4
            // for sharing a row.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context menu item of group " + group);
    }

    /** Asks for a row's track info and waits for the info dialog. */
    private static Dialog trackInfo(Radio201249 activity, int index) throws Exception {
        choose(activity, index, 6);
        // Polls for up to 200 rounds of 25 ms, about five seconds, because the dialog can wait on
        // work that idling the main looper alone does not finish; each round idles the looper and
        // then sleeps.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog stays the latest one, so the isShowing check keeps an earlier,
            // closed dialog from being returned.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
     * creates it (Android prepares it at every showing), so it is removed for the next one.
     */
    private static void close(Radio201249 activity, Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as null, so tests can assert that a tag or the status line is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String sharedText(Radio201249 activity) {
        // Consumes the next started activity, so each call checks the share started by the step
        // just before it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTheExpandedPlaylistSavesItAndLoadsItOnTheNextStart() throws Exception {
        ActivityController<Radio201249> first = Robolectric.buildActivity(Radio201249.class).setup();
        pump();
        // The first start expands the station playlist; on failure the message lists every
        // recorded action.
        assertTrue(actions.toString(), actions.contains(MANAGER + "EXPAND"));
        Playlist playlist = playlist(first.get());
        // The expanded playlist has one item per configured track title.
        assertEquals(app.getResources().getStringArray(R.array.Radio201249_track_titles).length,
            playlist.size());
        assertEquals(WebData.STREAM, playlist.getItem(indexOf(playlist, true)).uri);
        int asset = indexOf(playlist, false);
        assertTrue(text(row(first.get(), asset)).contains(playlist.getItem(asset).title));

        // Pumping after the first activity is destroyed delivers what it sent on the way out
        // before the second start.
        first.pause().stop().destroy();
        pump();
        // Cleared so that only the second start's actions are checked.
        actions.clear();
        Radio201249 second = start();
        assertTrue(actions.toString(), actions.contains(MANAGER + "LOAD"));
        // On the second start the saved playlist is loaded, and nothing is expanded.
        assertFalse(actions.toString(), actions.contains(MANAGER + "EXPAND"));
        assertEquals(playlist.size(), playlist(second).size());
        // The stream index found in the first playlist still holds in the second because the order
        // is kept.
        assertEquals(WebData.STREAM, playlist(second).getItem(indexOf(playlist, true)).uri);
    }

    @Test
    public void playsATappedRowPausesBlinkingResumesStepsAndStops() throws Exception {
        Radio201249 activity = start();
        AudioService service = host.get(AudioService.class);
        Playlist playlist = playlist(activity);
        int asset = indexOf(playlist, false);

        // A row click reaches the player through a started service, so pump must run before the
        // service reports playing.
        row(activity, asset).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertTrue(text(activity, R.id.track_title).contains(playlist.getItem(asset).title));
        // Advances the clock by 2.1 s, so the position reaches at least 2000 ms and the shown time
        // must equal formatTime of it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.getPosition() >= 2000);
        assertEquals(TimeFormatter.formatTime(service.getPosition()), text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.next).performClick();
        pump();
        AudioItem next = service.getCurrentItem();
        // next must change the item, and prev must return to the asset.
        assertFalse(AudioItem.areSame(playlist.getItem(asset), next));
        assertTrue(text(activity, R.id.track_title).contains(next.title));
        activity.findViewById(R.id.prev).performClick();
        pump();
        assertTrue(AudioItem.areSame(playlist.getItem(asset), service.getCurrentItem()));

        activity.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks by switching its visibility; the loop advances 100
        // ms at a time for up to 3 s until it sees INVISIBLE.
        View time = activity.findViewById(R.id.time_current);
        boolean blinked = false;
        for (int i = 0; i < 30 && !blinked; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            blinked = time.getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks while paused", blinked);

        activity.findViewById(R.id.play).performClick();
        pump();
        assertTrue(service.isPlaying());
        // Resuming must leave the time visible even if it was caught mid-blink.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.stop).performClick();
        pump();
        assertTrue(service.isStopped());
        // Stopping resets the shown time to zero.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void togglesShuffleAndRepeatAndKeepsThemForTheNextStart() throws Exception {
        ActivityController<Radio201249> first = Robolectric.buildActivity(Radio201249.class).setup();
        pump();
        Radio201249 activity = first.get();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);

        // The indicator updates at once: the toast and saved value are checked without pumping.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Starting from OFF, clicks cycle the repeat mode through ONE_TRACK and ALL_TRACKS back to
        // OFF; toasts[i] and modes[i] are the expected pair after click i.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }

        // The menu sets both modes directly, leaving shuffle on and repeat on all tracks for the
        // restart below.
        select(activity, R.id.shuffle_mode_on);
        select(activity, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(activity).repeatMode);
        first.pause().stop().destroy();
        pump();
        Radio201249 again = start();
        // Both modes come back from preferences on the next start.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(again).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(again).repeatMode);
    }

    @Test
    public void sharesTheStationThenNowPlayingAndARowsText() throws Exception {
        Radio201249 activity = Robolectric.buildActivity(Radio201249.class).setup().get();
        // Shared before pump, so nothing plays yet and the text names the default station.
        select(activity, R.id.share);
        assertEquals(app.getString(R.string.listening_to, StationNames.getStationName(activity,
            StationNames.getDefaultStation(activity))), sharedText(activity));

        pump();
        Playlist playlist = playlist(activity);
        row(activity, indexOf(playlist, false)).performClick();
        pump();
        select(activity, R.id.share);
        // Once a row plays, the text begins with the service's now-playing text; startsWith allows
        // more text after it.
        assertTrue(sharedText(activity).startsWith(app.getString(R.string.listening_to,
            host.get(AudioService.class).getNowPlayingText())));

        AudioItem stream = playlist.getItem(indexOf(playlist, true));
        // Group 4 of a row's context menu shares that row's title, here the stream's.
        choose(activity, indexOf(playlist, true), 4);
        assertTrue(sharedText(activity).startsWith(app.getString(R.string.listening_to, stream.title)));
    }

    @Test
    public void showsAnAssetsTagsAndTheStreamsStatusPage() throws Exception {
        Radio201249 activity = start();
        Playlist playlist = playlist(activity);
        int asset = indexOf(playlist, false);
        // Opening the asset gives its start offset, which the descriptor transform in setUp uses
        // for the key; tags added under that key are the ones the app's retriever finds.
        AssetFileDescriptor afd =
            app.getAssets().openFd(playlist.folder + "/" + playlist.getItem(asset).uri);
        String source = "asset@" + afd.getStartOffset();
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Surah 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");

        Dialog dialog = trackInfo(activity, asset);
        assertEquals(playlist.getItem(asset).title, shown(dialog, R.id.title_text));
        assertEquals("Reciter", shown(dialog, R.id.artist_text));
        assertEquals("Surah 1", shown(dialog, R.id.album_text));
        assertEquals("2015", shown(dialog, R.id.year_text));
        // An asset has no status page, so the status line is hidden.
        assertNull(shown(dialog, R.id.shoutcast_text));
        close(activity, dialog);

        int live = indexOf(playlist, true);
        dialog = trackInfo(activity, live);
        // For the stream, the title begins with the item's title and ends with the current song
        // from the served status page. The listener and bitrate figures must match those on that
        // page.
        assertTrue(shown(dialog, R.id.title_text).startsWith(playlist.getItem(live).title));
        assertTrue(shown(dialog, R.id.title_text).endsWith("Surah Al-Fatiha"));
        String status = shown(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
        // Tag fields are hidden for a stream.
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedShowsTheFallbackAndIsNotAskedAgain() throws Exception {
        // A page that is not a status page makes the status lookup fail.
        server.serve(WebData.STATUS_PAGE, "text/html", "<html><body>Not a status</body></html>");
        Radio201249 activity = start();
        Playlist playlist = playlist(activity);
        int live = indexOf(playlist, true);

        Dialog dialog = trackInfo(activity, live);
        assertEquals(playlist.getItem(live).title, shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        close(activity, dialog);

        // Even with a good page served now, the second dialog still shows the fallback, so the
        // failure is kept for the item and the page is not fetched again.
        server.serve(WebData.STATUS_PAGE, "text/html", WebData.STATUS);
        dialog = trackInfo(activity, live);
        assertEquals(playlist.getItem(live).title, shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinnerUntilDoneAndKeepsThePlayingRowCurrent()
            throws Exception {
        Radio201249 activity = start();
        int live = indexOf(playlist(activity), true);
        row(activity, live).performClick();
        pump();
        // The station playlist now lists a new station after the playing one.
        String added = "http://radio.example.com:8002/stream";
        server.serve(WebData.STATION_PLS, "audio/x-scpls", WebData.PLS.replace("NumberOfEntries=1",
            "NumberOfEntries=2\nFile2=" + added + "\nTitle2=New station"));
        actions.clear();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // No action view before refresh; selecting refresh puts a progress view on the item until
        // expansion is handled.
        assertNull(MenuItemCompat.getActionView(refresh));
        select(activity, R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        pump();
        assertTrue(actions.toString(), actions.contains(MANAGER + "EXPAND"));
        // The progress view is gone once the EXPAND action has been delivered.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(WebData.STREAM, playlist(activity).getItem(live).uri);
        assertEquals(added, playlist(activity).getItem(live + 1).uri);
        // The playing stream stays the current index and its row title stays bold, though the list
        // was rebuilt.
        assertTrue(playlist(activity).isCurrentIndex(live));
        TextView title = (TextView) row(activity, live).findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

        // next must move to the entry added right after the playing one.
        activity.findViewById(R.id.next).performClick();
        pump();
        assertEquals(added, host.get(AudioService.class).getCurrentItem().uri);
    }

    @Test
    public void theOptionsMenuMovesToThePodcastScreen() throws Exception {
        Radio201249 activity = start();
        Menu menu = menu(activity);
        // Items belonging to the radio screen itself; every other item is tried as the podcast
        // link.
        List<Integer> radioItems = Arrays.asList(R.id.share, R.id.refresh, R.id.stop, R.id.shuffle_mode_on,
            R.id.shuffle_mode_off, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all,
            R.id.goto_current_track);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each other item is performed; one that starts no activity leaves
            // getNextStartedActivity null.
            if (!radioItems.contains(item.getItemId()) && menu.performIdentifierAction(item.getItemId(), 0)) {
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().endsWith(".Podcast29345")) {
                    return;
                }
            }
        }
        fail("no options menu item opens Podcast29345");
    }
}
