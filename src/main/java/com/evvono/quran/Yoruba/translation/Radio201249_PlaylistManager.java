/*
 * Background service that loads, expands and saves a playlist, one request at a time, on the
 * IntentService worker thread, and reports each outcome by broadcast. LOAD reads a file and, if it
 * is recent enough, makes it the process-wide current playlist. EXPAND rebuilds that current
 * playlist with tracks from four string-array resources and can then save it. SAVE writes the
 * current playlist to a file. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags cancellation and cancels whatever file or builder the worker holds. Every phase goes
 * through setStatus, which also stores it in SharedPreferences so the static getStatus helpers can
 * read it from any context. EXPAND and SAVE need a current playlist, set by an earlier successful
 * LOAD or EXPAND or by setCurrentPlaylist.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio201249_PlaylistManager extends IntentService {
    /**
     * Last phase set by setStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread, and broadcastError copies its name into every error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives any one service instance; read by EXPAND and SAVE, and replaced only
     * after a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * The file being read or written, kept in a field so that CANCEL and onDestroy, on the main
     * thread, can mark it cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The builder of the EXPAND in progress, held for the same reason; it keeps its last value
     * after the expansion ends.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every intent this instance handles
     * afterwards takes its cancelled path.
     */
    private volatile boolean cancelled;

    public Radio201249_PlaylistManager() {
        super("Radio201249_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file read, or a write made while the status is not SAVING, is marked cancelled; a
        // write while the status is SAVING is left alone.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPaused())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy and its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the limit is one day. Zero or a negative value turns the age
                // check off (see loadPlaylist).
                final long maxAgeMillis = intent.getLongExtra(
                        "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        AlarmManager.INTERVAL_DAY);
                // A missing or empty filename fails before any read; with a null name the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the read returns, since a CANCEL can arrive during it. Any of
                    // the three signals wins over a loaded playlist, which is then dropped.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Taken now so that error broadcasts can name the playlist even when no
                    // expanded one gets built.
                    final String id = currentPlaylist.id;
                    // Each of the four array ids defaults to 0 when absent, which is not a valid
                    // resource id, so getStringArray throws for it; callers must pass all four.
                    final int filesResId =
                            intent.getIntExtra(
                                    "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent.getStringExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename still passes here: for example, a true flag with no FILENAME extra
                    // makes saveAfterExpansion true, and savePlaylist then rejects the null name
                    // and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpansion = intent.getBooleanExtra(
                            "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Published to the field before the tracks are added, so a CANCEL
                                // arriving during addTracks or build can cancel it.
                                playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder expander = playlistExpander;
                                    // Copies the current playlist's metadata onto the new one;
                                    // only the tracks come from the resources.
                                    expander.author = currentPlaylist.author;
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.link = currentPlaylist.link;
                                    expander.folder = currentPlaylist.folder;
                                    expander.ownerClassName = currentPlaylist.className;
                                    playlist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Builder cancellation is checked first. The last branch skips a second error
                    // report when the earlier cancelled check has already sent one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so listeners get that first and then
                        // the save's SAVED or ERROR broadcast. The status ends as SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a missing filename is not checked here; savePlaylist
                // turns either into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME");
                playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the read completes without being cancelled or failing, and the
     * file is within maxAgeMillis. Every other path returns null, with status showing why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local, so CANCEL and onDestroy can reach the reader.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the read starts, so the time the read takes does not
                // count toward the age. Example: with the default one-day limit of 86,400,000 ms,
                // a timestamp 90,000,000 ms old gives STALE. A timestamp in the future gives a
                // negative age and also STALE, and a limit of 0 skips the check and gives FRESH.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read that has not failed sets no status and returns null;
                // onHandleIntent then sees the cancellation and reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTimeMillis - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a completed write returns early. A null or empty argument, or an IOException from the
     * write, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVING is set before the writer is stored, so onDestroy sees SAVING and leaves this
            // write alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the stored copy. commit writes synchronously, so a getStatus call
     * made after this returns reads the new value. The stored value outlasts the service, so
     * getStatus reports the last phase reached even after the service stops.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager",
                                                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored name back into the enum, or returns UNKNOWN when nothing has been stored
     * yet; valueOf throws if the stored string is not a constant's name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager",
                                                        MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS",
                                                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read only the stored status, so they work from any context without the service
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra is whatever status was last set, so callers set the failing status before
     * calling. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
