/*
 * Drives AudioService against Robolectric's ShadowMediaPlayer, which reports every source as
 * LENGTH long. Idling the main looper past that length ends a track. bind registers both services
 * with ServiceHost, records the playback broadcasts and binds. send starts the service with an
 * action intent and pumps its work, and states and last read the recorded broadcasts. The cases
 * cover next and previous, seeking, file versus stream sources, unplayable sources, and what
 * follows a track's end under each repeat, shuffle and order setting.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service as the screens drive it: bound, handed a playlist, sent actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.evvono.quran.Yoruba.translation.";
    /**
     * Duration in ms every source reports; endTrack idles one ms past it.
     */
    private static final int LENGTH = 60000;

    private Application app;
    private ServiceHost host;
    private AudioService service;
    private ShadowMediaPlayer player;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void bind() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay; a delay of 0 makes preparing
        // complete without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Keeps the shadow of the most recently created player, so player always follows the
        // service's latest MediaPlayer.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player = shadow);
        // AudioCacheService is bindable too because the cached-episode case reads it back through
        // host.get.
        host = new ServiceHost(app).bindable(AudioCacheService.class, AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        app.bindService(new Intent(PACKAGE + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder<?>) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // Runs the connection callback so service is set before any test method uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds count stream tracks, "Track 0" at track0.mp3 and so on, with AUTOMATIC order so a
     * track's end moves on.
     */
    private static Playlist streams(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int count) {
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://audio.example.com/track" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "stream";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("streams", "Streams").addTracks(files, titles, descriptions, types);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        builder.playbackOrder = Playlist.PlaybackOrder.AUTOMATIC;
        return builder.build();
    }

    /**
     * A negative index or seekTo leaves that extra out; PLAYER_TYPE is always 2, and pump runs the
     * work the start queued.
     */
    private void send(String action, int index, int seekTo) throws Exception {
        Intent intent = new Intent(PACKAGE + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(PACKAGE + "extra.TRACK_INDEX", index);
        if (seekTo >= 0) intent.putExtra(PACKAGE + "extra.SEEK_TO", seekTo);
        intent.putExtra(PACKAGE + "extra.PLAYER_TYPE", 2);
        app.startService(intent);
        host.pump();
    }

    /** The states broadcast since the last call, as the screens read them. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
        }
        // Clearing also empties what last can find afterwards.
        broadcasts.clear();
        return states;
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE + "broadcast." + name)) found = intent;
        }
        return found;
    }

    private void endTrack() {
        // Moving the looper clock past LENGTH lets the shadow player reach the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1));
    }

    @Test
    public void nextAndPreviousMoveTheTrack() throws Exception {
        Playlist playlist = streams(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 3);
        service.setPlaylist(playlist);
        send("PLAY", 0, -1);
        send("NEXT", -1, -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        assertEquals(1, service.trackIndex);
        // The player was given the track's URI, so the track streams rather than playing a file.
        assertEquals(DataSource.toDataSource(playlist.getItem(1).uri), player.getDataSource());
        assertTrue(service.isStreaming() && service.isPlaying());
        send("PREVIOUS", -1, -1);
        assertEquals(0, service.trackIndex);
        // Before the first track (repeat off) the first one stays current and playing.
        send("PREVIOUS", -1, -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeksWithPositionChanged() throws Exception {
        Playlist playlist = streams(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
        service.setPlaylist(playlist);
        // PLAY with index 1 and seekTo 5000 reports the track's file and the 5000 ms position.
        send("PLAY", 1, 5000);
        Intent position = last("POSITION_CHANGED");
        assertEquals(playlist.getItem(1).uri, position.getStringExtra(PACKAGE + "extra.FILE"));
        assertEquals(5000, position.getIntExtra(PACKAGE + "extra.SEEK_POSITION", 0));
        service.seekTo(20000);
        // A direct seekTo needs the looper idled before its POSITION_CHANGED arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20000, last("POSITION_CHANGED").getIntExtra(PACKAGE + "extra.SEEK_POSITION", 0));
        assertEquals(20000, service.getPosition());
    }

    @Test
    public void playsACachedEpisodeFromItsFileAndStreamsOtherwise() throws Exception {
        Playlist playlist = streams(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 1);
        String uri = playlist.getItem(0).uri;
        service.setPlaylist(playlist);
        send("PLAY", 0, -1);
        assertTrue(service.isStreaming());
        // Stopped so the next PLAY prepares the track afresh after the cache entry is added.
        send("STOP", -1, -1);

        AudioCacheService cache = host.get(AudioCacheService.class);
        // As a finished download leaves it: the file at the cache's path, marked downloaded.
        File file = new File(cache.computePath(uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        cache.setPath(uri, file.getAbsolutePath());
        cache.setDownloaded(uri, true);
        // With the path set and marked downloaded, the same PLAY now opens the local file instead
        // of the URL.
        send("PLAY", 0, -1);
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player.getDataSource());
        assertTrue(service.isLocal() && service.isPlaying());
    }

    @Test
    public void reportsAnUnplayableSourceWithError() throws Exception {
        Playlist playlist = streams(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 1);
        // setDataSource for this URI will throw, so the service reports the title in ERROR and
        // stops; Stopped is the only state broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("unplayable"));
        service.setPlaylist(playlist);
        send("PLAY", 0, -1);
        assertEquals(app.getString(R.string.audio_error_unable_to_play, "Track 0"),
                last("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void endOfTrackFollowsRepeat() throws Exception {
        Playlist playlist = streams(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
        service.setPlaylist(playlist);
        send("PLAY", 0, -1);
        // Repeat off: the end of track 0 plays track 1, and the end of the last track stops.
        endTrack();
        assertEquals(1, service.trackIndex);
        endTrack();
        assertTrue(service.isStopped());

        // ALL_TRACKS wraps from the last track back to 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1, -1);
        endTrack();
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Discards earlier broadcasts so only the ONE_TRACK restart is compared: the same index
        // prepared again, then playing.
        states();
        endTrack();
        assertEquals(0, service.trackIndex);
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void endOfTrackFollowsShuffleAndManualOrder() throws Exception {
        Playlist playlist = streams(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 2);
        service.setPlaylist(playlist);
        send("PLAY", 1, -1);
        // With two tracks, the shuffled track after 1 is asserted to be the other one, 0.
        endTrack();
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        // MANUAL order: the track's end stops playback and the index stays where it was.
        playlist.playbackOrder = Playlist.PlaybackOrder.MANUAL;
        endTrack();
        assertTrue(service.isStopped());
        assertEquals(0, service.trackIndex);
    }
}
