/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. LOAD reads a playlist file into the static
 * currentPlaylist. EXPAND builds a new playlist from that one plus four string-array resources,
 * and may then save it. SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, which the static isLoading, isSaving and
 * isExpanding helpers read from other components, while CANCEL is acted on in onStartCommand on
 * the main thread.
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

public class Podcast29345_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Results go out as implicit broadcasts in CATEGORY_DEFAULT; ERROR always carries EXTRA_STATUS
     * and adds the filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are shared between the worker thread and the main-thread callbacks
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance: LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it, so those two need an earlier load or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	public Podcast29345_PlaylistManager() {
		super("Podcast29345_PlaylistManager");
	}

    static void setCurrentPlaylist(final Playlist playlist) {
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
        // Stops an unfinished read or write when the service goes away, but a write started by a
        // save is not cancelled here; a running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // IntentService handles queued intents one by one, so a CANCEL reaching onHandleIntent
        // would wait behind the job it should stop; it is handled here instead, before queuing, by
        // marking the current reader or builder cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The age limit defaults to one day (86,400,000 ms); a value of zero or less turns
                // the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before any result and is reported as
                    // CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getCurrentPlaylist sees
                            // the new playlist; status is already FRESH from loadPlaylist.
                            currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is a load error, and storage is never touched.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(intentAction)) {
				updateStatus(PlaylistStatus.EXPANDING);
                // The loaded playlist serves as a template: its id, title and metadata are copied
                // into a new builder.
                final Playlist playlistToBeExpanded = currentPlaylist;
                if (playlistToBeExpanded != null) {
                    final String playlistId = playlistToBeExpanded.id;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                    } else if (playlistToBeExpanded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel the build
                            // from the main thread.
                            builder = new Playlist.PlaylistBuilder(playlistToBeExpanded.id, playlistToBeExpanded.title);
                            if (builder != null) {
                                final String[] audioFiles = resources.getStringArray(filesResId);
                                final String[] audioTitles = resources.getStringArray(titlesResId);
                                final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = playlistToBeExpanded.description;
                                builder.author = playlistToBeExpanded.author;
                                builder.imageUrl = playlistToBeExpanded.imageUrl;
                                builder.link = playlistToBeExpanded.link;
                                builder.folder = playlistToBeExpanded.folder;
                                builder.ownerClassName = playlistToBeExpanded.className;
                                playlist = builder.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder is reported as CANCELLED_EXPANDING even when build
                    // returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
						// The order is status EXPANDED, then the EXPANDED broadcast, then the
						// optional save, so receivers get EXPANDED before SAVED or ERROR.
						updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Returns the playlist only when the read succeeded and the file is recent enough. Every other
	 * outcome returns null and leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND),
	 * except a cancelled read, which sets nothing. Example: with maxAgeMilliSecs 86,400,000 and a
	 * timestamp 90,000,000 ms before time, age is 90,000,000, which is over the limit, so the
	 * result is STALE. A timestamp later than time gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the age.
				final long time = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled or failed read returns null. A failure is ERROR_LOADING; the caller
				// reports a cancelled one.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = time - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new PlaylistFile held in loader, so onStartCommand can mark it cancelled.
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and the error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
			try {
				loader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The volatile field serves this instance. The copy in SharedPreferences, written with the
	 * synchronous commit, is what getStatus reads from other components, and it outlives the
	 * service.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences mgrPrefs = getSharedPreferences("com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager", MODE_PRIVATE);
		if (mgrPrefs != null) {
			final SharedPreferences.Editor mgrEditor = mgrPrefs.edit();
			if (mgrEditor != null) {
				mgrEditor.putString("STATUS", newStatus.name());
				mgrEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException for
	 * any stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences mgrPrefs = context.getSharedPreferences("com.evvono.quran.Yoruba.translation.Podcast29345.PlaylistManager", MODE_PRIVATE);
		if (mgrPrefs != null && mgrPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(mgrPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Receivers learn the kind of failure from EXTRA_STATUS, so updateStatus must run before this;
	 * a null filename or id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

}
