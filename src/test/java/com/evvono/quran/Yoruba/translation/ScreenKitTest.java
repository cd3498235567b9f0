package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenKitTest {
    private static final String PKG = "com.evvono.quran.Yoruba.translation";
    private static final String FOLDER = "Radio201249/radio_playlist_716871_644395_201249";

    /** A screen on AndromoActivity with a toolbar and a list, and the hooks' calls recorded. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener,
                       PodcastAdapter.ItemClickListener, PodcastAdapter.ItemLongClickListener {
        RecyclerView list;
        int controlsColor, textColor, selected = -1, pressed = -1;
        ContextMenu contextMenu;

        @Override protected String getActivityTitle() { return "Screen"; }

        @Override protected void setMainLayout() {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            root.addView(toolbar);
            list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            root.addView(list, new LinearLayout.LayoutParams(-1, -1));
            setContentView(root);
        }

        @Override protected void applyColors(int controlsColor, int controlsTextColor) {
            this.controlsColor = controlsColor;
            this.textColor = controlsTextColor;
        }

        @Override public boolean onCreateOptionsMenu(Menu menu) {
            return createOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override public void onTrackSelected(int index) { selected = index; }

        @Override public void onCreateContextMenu(ContextMenu menu, int index) {
            contextMenu = menu;
            pressed = index;
            menu.add("Item " + index);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist assetTracks(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("tracks", "Tracks");
        builder.folder = FOLDER;
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void toolbarTitleColoursAndMenuMoveToTheOtherListedScreens() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        idle();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals("Screen", toolbar.getTitle().toString());
        // The theme's primary colour for the controls, the dark toolbar overlay's text colour.
        TypedValue primary = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(primary.data, screen.controlsColor);
        assertEquals(Color.WHITE, screen.textColor);

        // The toolbar's menu is the one the screen built: both listed screens, in list order.
        Menu menu = toolbar.getMenu();
        assertEquals(2, menu.size());
        assertEquals("Radio", menu.getItem(0).getTitle().toString());
        assertEquals("Podcast", menu.getItem(1).getTitle().toString());

        assertTrue(menu.performIdentifierAction(menu.getItem(1).getItemId(), 0));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PKG + ".Podcast29345", next.getComponent().getClassName());

        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adapterRowsPassTapsAndLongPressesToTheListeners() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Playlist playlist = assetTracks("track1.mp3", "track2.mp3");
        playlist.setCurrentIndex(0);

        for (RecyclerView.Adapter<?> adapter : new RecyclerView.Adapter<?>[] {
                new PlaylistAdapter(screen, screen, screen, playlist),
                new PodcastAdapter(screen, screen, screen, playlist) }) {
            screen.list.setAdapter(adapter);
            screen.selected = screen.pressed = -1;
            idle();
            View row = screen.list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("Title 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            row.performClick();
            assertEquals(1, screen.selected);
            assertTrue(row.performLongClick());
            assertEquals(1, screen.pressed);
            assertEquals("Item 1", screen.contextMenu.getItem(0).getTitle().toString());
        }

        // The radio list marks the playlist's current track.
        screen.list.setAdapter(new PlaylistAdapter(screen, screen, screen, playlist));
        idle();
        TextView current = (TextView) screen.list.findViewHolderForAdapterPosition(0).itemView
            .findViewById(R.id.row_title);
        TextView other = (TextView) screen.list.findViewHolderForAdapterPosition(1).itemView
            .findViewById(R.id.row_title);
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());
        assertTrue(other.getTypeface() == null || other.getTypeface().getStyle() == Typeface.NORMAL);
    }

    private static Intent ringtoneIntent(Application app, AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void ringtoneServiceSetsAnAssetAsEachKindOfSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        AudioItem track = assetTracks("track1.mp3").getItem(0);
        byte[] asset = read(app.getAssets().open(FOLDER + "/track1.mp3"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };

        for (int t = 0; t < types.length; t++) {
            app.startService(ringtoneIntent(app, track, types[t]));
            host.pump();
            Intent done = lastBroadcast(app);
            assertEquals(PKG + ".SetRingtoneService.RINGTONE_SET", done.getAction());
            assertTrue(done.hasCategory(Intent.CATEGORY_DEFAULT));
            Uri sound = done.getData();
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, types[t]));
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(folders[t], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                for (int f = 0; f < flags.length; f++) {
                    assertEquals(flags[f], f == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
        }
    }

    @Test
    public void ringtoneServiceReportsAMissingTrackOrAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        Intent noItem = ringtoneIntent(app, null, RingtoneManager.TYPE_RINGTONE);
        Intent noAsset = ringtoneIntent(app, assetTracks("missing.mp3").getItem(0), RingtoneManager.TYPE_ALARM);
        for (Intent intent : new Intent[] { noItem, noAsset }) {
            app.startService(intent);
            host.pump();
            assertEquals(PKG + ".SetRingtoneService.ERROR", lastBroadcast(app).getAction());
        }
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
