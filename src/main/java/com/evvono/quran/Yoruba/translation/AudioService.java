/*
 * A single MediaPlayer, created lazily and reused across tracks through reset, moves between
 * Preparing, Playing, Paused and Stopped. Every change goes through setState, which mirrors the
 * state into the playlist and broadcasts it. Commands arrive as intents in onStartCommand or as
 * calls from bound screens. loadTrack picks the data source and prepares asynchronously, and
 * onPrepared starts playback unless a pause came first. The service stays bound to
 * AudioCacheService for its whole life to find downloaded files.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer for both screens. Screens bind it through
 * ServiceBinder, hand it a playlist and send the actions below; it reports back through the
 * broadcasts below (category DEFAULT). Asset tracks are read from the playlist's folder, an item
 * the audio cache holds plays from its file, any other item is streamed from its URI.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.evvono.quran.Yoruba.translation.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Which screen's player this is (2 episode, 3 radio); echoed in STATE_CHANGED. */
    public int playerType;
    /**
     * Volatile so that screens reading it from another thread see the latest value.
     */
    public volatile PlayerState state = PlayerState.Stopped;
    /** Index in the playlist of the track loaded last; -1 before the first. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /** The data source now in the player: an asset path, a file path or a stream URI. */
    private String source;
    /**
     * This flag has meaning only while source is set; stop clears source, so isStreaming and
     * isLocal both become false.
     */
    private boolean streaming;
    /**
     * True only from onPrepared until the next reset or stop. getPosition and getDuration query
     * the player only then, because querying an unprepared MediaPlayer puts it in an error state.
     */
    private boolean prepared;
    /**
     * A pause during preparation clears this, so onPrepared leaves the track paused.
     */
    private boolean startWhenPrepared;
    /**
     * The position in milliseconds to seek to once prepared; -1 means none.
     */
    private int pendingSeek = -1;
    private boolean autoResume;
    /**
     * Set only for transient losses, so a permanent loss never resumes playback on its own.
     */
    private boolean pausedByFocusLoss;

    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // A binder of any other kind leaves the field null, and the cache is then not
                // consulted.
                audioCacheService = (AudioCacheService) ((ServiceBinder<?>) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the cache gone, cachedPath returns null and items play from their URI.
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache service tells which episodes are downloaded and where their files are.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioService>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a system restart, or an intent without an action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Only an intent that carries the extra changes the player type; otherwise the last value
        // stays.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Missing extras give -1, which means the current track with no seek.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // moveToNext and moveToPrevious move the playlist's own current index and report
                // whether it moved; loadTrack then loads that index.
                if (ACTION_NEXT.equals(action) ? playlist.moveToNext(Playlist.AdvanceReason.MANUAL)
                        : playlist.moveToPrevious()) {
                    loadTrack(playlist.getCurrentIndex(), -1);
                } else {
                    // Past either end (repeat off) the loaded track stays current.
                    playlist.setCurrentIndex(trackIndex);
                }
            }
        }
        // START only starts (or binds) the service.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getNextAction() { return ACTION_NEXT; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Takes the playlist the screens play from. The loaded track keeps playing; its index is looked
     * up in the new list, as an item and then by URI (-1 when it is not there), and a list without
     * a current track takes it as current. The list's player state follows this one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            if (currentItem != null) {
                // The URI lookup is the fallback when looking up the item itself gives -1.
                trackIndex = playlist.indexOf(currentItem);
                if (trackIndex == -1) {
                    trackIndex = playlist.indexOfUri(currentItem.uri);
                }
                if (playlist.getCurrentIndex() == -1) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // Copied so the list shows this service's state right away, without waiting for the
            // next setState.
            playlist.playerState = state;
        }
    }

    /** The track loaded last (still the last one after a stop), or an empty item before any. */
    public AudioItem getCurrentItem() { return currentItem != null ? currentItem : AudioItem.empty(); }
    public String getNowPlayingText() { return nowPlayingText; }
    public int getPlayerType() { return playerType; }
    public PlayerState getState() { return state; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether playback paused by a passing loss of audio focus (a call) resumes when it returns. */
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    /** Playback position in milliseconds, -1 when no track is loaded. */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** Length of the loaded track in milliseconds, 0 when unknown. */
    public int getDuration() { return prepared ? Math.max(0, player.getDuration()) : 0; }

    /** Seeks the loaded track and broadcasts POSITION_CHANGED; while preparing, seeks once ready. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // When the track is neither prepared nor preparing (stopped, or paused during
            // preparation), the seek is dropped.
            broadcastPosition(position);
        } else if (state == PlayerState.Preparing) {
            pendingSeek = position;
        }
    }

    public boolean isTrackLoaded() { return prepared; }
    public boolean isPlaying() { return state == PlayerState.Playing; }
    public boolean isPaused() { return state == PlayerState.Paused; }
    public boolean isStopped() { return state == PlayerState.Stopped; }
    /** True while the loaded track comes over the network. */
    public boolean isStreaming() { return source != null && streaming; }
    /** True while the loaded track comes from an asset or a file on the device. */
    public boolean isLocal() { return source != null && !streaming; }

    /**
     * Plays a track. An index outside the playlist means the current one. The track already loaded
     * from the same source resumes (and seeks when asked); any other is loaded.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        // For example, index -1 with a valid trackIndex of 3 plays track 3. With no valid
        // trackIndex and a current index of -1, it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(trackIndex) ? trackIndex
                    : Math.max(0, playlist.getCurrentIndex());
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // All five checks must hold to resume instead of reloading. The source check catches a
        // track that finished downloading after it began streaming: sourceOf now names the cached
        // file, so the track reloads from it.
        if (index == trackIndex && player != null && state != PlayerState.Stopped
                && item.isSameItem(currentItem) && sourceOf(item).equals(source)) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                // Going through seekTo means that while preparing, the position is held for
                // onPrepared.
                seekTo(seekTo);
            }
            resume();
        } else {
            playlist.setCurrentIndex(index);
            loadTrack(index, seekTo);
        }
    }

    /** The file of an item that the audio cache holds, or null. */
    private String cachedPath(AudioItem item) {
        if (audioCacheService != null && item.uri != null && audioCacheService.isCached(item.uri)) {
            final String path = audioCacheService.getFilePath(item.uri);
            // The cache flag alone is not enough; the file must still exist, otherwise the item is
            // streamed.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** The data source for an item: its cached file, its asset path in the folder, or its URI. */
    private String sourceOf(AudioItem item) {
        final String path = cachedPath(item);
        if (path != null) {
            return path;
        }
        if (item.isAsset()) {
            final String folder = playlist != null ? playlist.folder : null;
            // For example, folder "x" and uri "a.mp3" give the asset path "x/a.mp3"; without a
            // folder the name is used as is.
            return folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        }
        return item.uri != null ? item.uri : "";
    }

    /** Loads the playlist's track at index and starts it once prepared. */
    private void loadTrack(int index, int seekTo) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        currentItem = item;
        // The screens show this text and the error message names it; an empty title falls back to
        // the URI.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        prepared = false;
        startWhenPrepared = true;
        // -1 means no seek, and onPrepared seeks only for values above 0.
        pendingSeek = seekTo;

        if (player == null) {
            player = new MediaPlayer();
            // Listeners are set once, when the player is created; the reused player keeps them
            // across resets.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the reused player to the idle state, in which setDataSource may be
            // called again.
            player.reset();
        }
        // A cached file takes precedence over an asset or a stream, and the flags below follow
        // from that order.
        final boolean cached = cachedPath(item) != null;
        final boolean asset = !cached && item.isAsset();
        streaming = !cached && !asset && !item.isLocalFile();
        source = sourceOf(item);
        // The track and its text are broadcast before preparing, so the screens update even if the
        // source then fails.
        broadcastTrackChanged(index);
        broadcastNowPlayingText();
        try {
            if (asset) {
                // An asset lives inside the app package rather than as a file with a path, so the
                // player needs the descriptor's offset and length.
                final AssetFileDescriptor fd = getAssets().openFd(source);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player needs the caller's descriptor only during setDataSource, so it is
                    // closed right afterwards.
                    fd.close();
                }
            } else {
                player.setDataSource(source);
            }
            // The state becomes Preparing before prepareAsync, so a pause or seek that arrives
            // meanwhile is stored for onPrepared.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure in opening or setting the source ends in fail.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive seeks are applied, since 0 is where the track starts anyway.
        if (pendingSeek > 0) {
            seekTo(pendingSeek);
        }
        // Cleared after use so that a later prepare does not repeat the seek.
        pendingSeek = -1;
        if (startWhenPrepared) {
            startPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // In AUTOMATIC order the playlist's shuffle and repeat choose the next track; at the end
        // of the list, or in MANUAL order, playback stops.
        if (playlist != null && playlist.playbackOrder == Playlist.PlaybackOrder.AUTOMATIC
                && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            loadTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every change other than a gain pauses a playing track, but only non-permanent losses
        // mark it for resuming. For example, AUDIOFOCUS_LOSS_TRANSIENT pauses with the mark set,
        // and the next gain resumes if autoResume is on.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedByFocusLoss && autoResume && state == PlayerState.Paused) {
                resume();
            }
            // Cleared on every gain, so a single loss resumes playback at most once.
            pausedByFocusLoss = false;
        } else if (state == PlayerState.Playing) {
            pause();
            pausedByFocusLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void startPlayer() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A fresh start clears the mark, so an earlier loss cannot trigger a resume later.
        pausedByFocusLoss = false;
        player.start();
        setState(PlayerState.Playing);
    }

    private void resume() {
        // A prepared track starts unless it is already playing. A track paused during preparation
        // goes back to Preparing and starts in onPrepared. From Stopped, nothing happens.
        if (prepared) {
            if (state != PlayerState.Playing) {
                startPlayer();
            }
        } else if (state == PlayerState.Paused) {
            // Paused while still preparing: start once ready.
            startWhenPrepared = true;
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // Preparation carries on; only the automatic start is cancelled.
            startWhenPrepared = false;
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset keeps the player for reuse; only onDestroy releases it.
            player.reset();
        }
        prepared = false;
        source = null;
        pendingSeek = -1;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        // stopSelf ends the started service, but while screens are still bound to it the service
        // stays alive.
        stopSelf();
    }

    /** The track cannot be played: ERROR with a message, then stopped. */
    private void fail() {
        final String title = nowPlayingText;
        stop();
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        // The message is built from R.string.audio_error_unable_to_play with the track's
        // now-playing text.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_unable_to_play, title));
        sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with every change.
            playlist.playerState = newState;
        }
        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem returns an empty item before any track is loaded, so this extra is never
        // null.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // The track is named by its URI, which is null before any track is loaded.
        intent.putExtra(PREFIX + "extra.FILE", currentItem != null ? currentItem.uri : null);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        final Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // release frees the native player, and the field is cleared so nothing uses it
            // afterwards.
            player.release();
            player = null;
        }
        prepared = false;
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // Matches the bind made in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
