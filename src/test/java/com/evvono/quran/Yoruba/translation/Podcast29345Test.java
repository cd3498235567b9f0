/*
 * Drives the podcast list screen under Robolectric, with ServiceHost running the services and
 * LocalServer answering the feed, episode and status-page requests registered by WebData. Each
 * test starts the screen and pumps the host, then lays the RecyclerView out at a fixed size so its
 * rows exist as views and can be found by their text. A long-press on a row opens a context menu;
 * its track info entry starts a lookup off the main thread, and awaitTrackInfo polls for the
 * resulting dialog while idling the main looper. tearDown clears the manager's current playlist so
 * a list loaded in one test does not reach the next.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The podcast screen started as the app starts it, with the manager service run by ServiceHost
 * and the feed served by LocalServer.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast29345Test {
    private Application app;
    private ServiceHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        // Every test gets WebData's responses; the live-stream test adds one more page to the same
        // server.
        server = WebData.serveAll(new LocalServer());
    }

    @After
    public void tearDown() {
        server.close();
        Podcast29345_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void listsTheFeedsEpisodesAndLoadsThemFromTheSavedFileOnTheNextStart() throws Exception {
        // On the first start the list comes from the feed, and once it is written the manager
        // reports SAVED.
        ActivityController<Podcast29345> first = Robolectric.buildActivity(Podcast29345.class).setup();
        host.pump();
        assertTrue(rowText(first.get()).contains("Episode 1"));
        assertTrue(rowText(first.get()).contains("Episode 2"));
        assertEquals(PlaylistStatus.SAVED, Podcast29345_PlaylistManager.getStatus(first.get()));
        first.pause().stop().destroy();

        // Clearing the manager's playlist makes the second start load the list again instead of
        // reusing the first screen's copy.
        Podcast29345_PlaylistManager.setCurrentPlaylist(null);
        Podcast29345 second = Robolectric.buildActivity(Podcast29345.class).setup().get();
        host.pump();
        // FRESH: the list came from the saved file, not from the feed again.
        assertEquals(PlaylistStatus.FRESH, Podcast29345_PlaylistManager.getStatus(second));
        assertTrue(rowText(second).contains("Episode 1"));
        assertTrue(rowText(second).contains("Episode 2"));
    }

    @Test
    public void aTapOpensTheEpisodeScreenWithItsTrackIndex() throws Exception {
        Podcast29345 activity = startListed();
        // Rows follow playlist positions, so the second row, Episode 2, is sent as TRACK_INDEX 1.
        row(activity, "Episode 2").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Podcast29345_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        // The episode screen reads the tapped episode from the list the manager holds, and owns it.
        Playlist listed = Podcast29345_PlaylistManager.getCurrentPlaylist();
        assertEquals("Episode 2", listed.getItem(1).title);
        assertEquals(Podcast29345_Episode.class.getName(), listed.className);
    }

    @Test
    public void aLongPressShowsTheEpisodesTrackInfo() throws Exception {
        // The shadow retriever returns these values for Episode 2's data source, so artist, album
        // and year come from the file's metadata while title and description come from the feed.
        ShadowMediaMetadataRetriever.addMetadata(WebData.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(WebData.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata(WebData.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Podcast29345 activity = startListed();

        chooseTrackInfo(activity, "Episode 2");
        View info = awaitTrackInfo(activity);
        assertEquals("Episode 2", text(info, R.id.title_text));
        assertEquals("Reciter", text(info, R.id.artist_text));
        assertEquals("Juz 1", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The second placeholder episode", text(info, R.id.description_text));
        // A non-live episode has no status line, so that view stays GONE.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLiveStreamShowsItsStatusPageAndABadPageEndsInTheToastThenInTitleAndDescription()
            throws Exception {
        String badStream = "http://radio.example.com:8100/stream";
        // The second stream's host gets a page that the lookup cannot use, so that stream's track
        // info ends in the toast.
        server.serve("http://radio.example.com:8100/7.html", "text/html", "<html><body>Not here</body></html>");
        Playlist saved = new Playlist.PlaylistBuilder("podcast", "Podcast").addTracks(
            new String[] {WebData.STREAM, badStream}, new String[] {"Live reading", "Off air"},
            new String[] {"On air now", "A quiet station"}, new String[] {"live", "live"}).build();
        // Written under the manager's file name before the screen starts, so the screen lists
        // these two live streams instead of the feed's episodes.
        new Playlist.PlaylistFile(saved).write(app, "Podcast29345_playlist.json");
        Podcast29345 activity = startListed();

        chooseTrackInfo(activity, "Live reading");
        View info = awaitTrackInfo(activity);
        // For the working stream the title comes from its status page, and the status line starts
        // with the online label, while the description still comes from the playlist.
        assertTrue(text(info, R.id.title_text).endsWith("Surah Al-Fatiha"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertEquals("On air now", text(info, R.id.description_text));
        ((android.support.v7.app.AlertDialog) shadowOf(activity).getDialogById(2))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);

        chooseTrackInfo(activity, "Off air");
        // Waits up to 250 rounds of 20 ms (about 5 s) for the failed lookup's toast; no dialog 3
        // may appear and the flag must be cleared.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);

        // The bad page is not asked for again: the title and description show at once.
        chooseTrackInfo(activity, "Off air");
        info = awaitTrackInfo(activity);
        assertEquals("Off air", text(info, R.id.title_text));
        assertEquals("A quiet station", text(info, R.id.description_text));
        // This time the dialog holds only the playlist's title and description, with no status
        // line at all.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private Podcast29345 startListed() throws Exception {
        Podcast29345 activity = Robolectric.buildActivity(Podcast29345.class).setup().get();
        host.pump();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns its rows. */
    private static RecyclerView laidOut(Podcast29345 activity) {
        // Measuring at exactly 480 × 1600 and laying out makes the RecyclerView create child views
        // for its rows; only rows that fit in that height can be found.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Joins each row's text, one row per line, for contains checks and failure messages.
     */
    private static String rowText(Podcast29345 activity) {
        RecyclerView list = laidOut(activity);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(allText(list.getChildAt(i))).append('\n');
        }
        return text.toString();
    }

    /**
     * Returns the first row whose text contains the title, so a title contained in an earlier
     * row's text, such as Episode 1 within Episode 10, would match that earlier row.
     */
    private static View row(Podcast29345 activity, String title) {
        RecyclerView list = laidOut(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (allText(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + rowText(activity));
    }

    /**
     * Collects every TextView's text depth-first, each followed by a space; views that are neither
     * a TextView nor a ViewGroup add nothing.
     */
    private static String allText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Long-presses the row and picks "track info" from the context menu it opens. */
    private static void chooseTrackInfo(Podcast29345 activity, String title) {
        row(activity, title).performLongClick();
        idle();
        // The context menu is the latest dialog, and its items are compared through
        // String.valueOf, so items that are not strings still match by their displayed text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = activity.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no track info item");
    }

    /** Waits for the lookup's background thread and returns dialog 2's view once it shows. */
    private static View awaitTrackInfo(Podcast29345 activity) throws InterruptedException {
        // Tries 250 times 20 ms apart (about 5 s); a dialog counts only when the flag is set and
        // it contains title_text, so the context menu, which is still the latest dialog just after
        // the click, is never mistaken for it.
        for (int i = 0; i < 250; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (activity.showingTrackInfo && dialog != null && dialog.isShowing()
                && dialog.findViewById(R.id.title_text) != null) {
                return dialog.getWindow().getDecorView();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("track info never showed");
    }

    private static String text(View root, int id) {
        // Reads a text view below any root, such as a dialog's decor view, as a String.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
