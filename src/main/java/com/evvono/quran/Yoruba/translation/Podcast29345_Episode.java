package com.evvono.quran.Yoruba.translation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvono.quran.Yoruba.translation.AudioService.PlayerState;
import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

import java.util.Date;

/**
 * Shows one episode of the Podcast29345 playlist. It binds to AudioService and AudioCacheService
 * between onStart and onStop and reacts only to events for the shown track.
 */
public class Podcast29345_Episode extends AndromoActivity {

	// Audio Service
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioService audioService;
	int activityIndex = -1; // Index in the activity class list
	/**
	 * -1 means no track is shown. loadTrack sets this only for an index that has an item, and it
	 * is saved across recreation under "Track".
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true; // option to show the share button
	private Playlist playlist;

	// Cache Service
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	// Downloads
	private static boolean downloadsEnabled = true;

	// Ads
	private static AndromoActivity.AdsPolicy adsPolicy = new AndromoActivity.AdsPolicy();

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Action bar menu
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// User interface
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int controlsColor;
	/**
	 * Replaced in onStart by the preference value. Until then STREAM applies.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private boolean blinkVisible;
	/**
	 * Posts the delayed status reset after a delete.
	 */
	private final Handler handler = new Handler();
	private int textColor = 0xDFFFFFFF;

	// Main Interface Listeners
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	// Events and Messages
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.evvono.quran.Yoruba.translation.broadcast.STATE_CHANGED".equals(action)) {
				// Get state information
				String stateName = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.STATE");
				// A missing extra reads as 0, which never equals 2, so such broadcasts take the
				// idle branch below.
				final int playerType = intent.getIntExtra(
						"com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.evvono.quran.Yoruba.translation.extra.CURRENT_ITEM");

				// Check if service is playing current track (track player) or
				// a different track
				if (playerType == 2 && playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {
					// valueOf throws on a null or unknown state name, so the service must send one
					// of the PlayerState constant names.
					final PlayerState state = PlayerState
							.valueOf(stateName);
					updatePlayButtons(state == PlayerState.Playing);

					if (state == PlayerState.Playing) {
						// Sync seek bar
						syncProgress();

						// Start blinking the current time
						startBlink();

						// Get the cached state if available
						setStatus(resolveStatus(getCurrentUrl(),
								CacheItemState.PLAYING));

					} else if (state == PlayerState.Paused) {
						// Stop blinking and show paused text
						pauseBlink();
						setStatus(CacheItemState.PAUSED);

					} else if (state == PlayerState.Stopped) {
						// Reset the seek bar
						resetSeekBar();

						// Restart blinking and show cache state status
						// message
						startBlink();
						setStatus(resolveStatus(getCurrentUrl(),
								CacheItemState.STOPPED));

					} else if (state == PlayerState.Preparing) {
						startBlink();

						// Inform the user about buffering
						if (playlist != null) {
							final AudioItem item = playlist
									.getItem(trackIndex);
							if (item != null && item.requiresDownload()) {
								// Buffering is shown only for download-only items that are not
								// cached yet. A cached file plays from disk.
								if (audioCacheService == null
										|| !audioCacheService
												.isCached(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// Check for a change to now playing state
					if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
						updateGotoItem();
					}

				} else {
					// Reset seek bar
					resetSeekBar();

					// Update button state
					updatePlayButtons(false);

					// Start blinking the current time
					startBlink();
				}

			} else if ("com.evvono.quran.Yoruba.translation.broadcast.POSITION_CHANGED".equals(action)) {
				// Only handle the current item
				String file = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILE");
				// isCurrentItem drops position updates for other files, including null or empty
				// names.
				if (isCurrentItem(file)) {
					final int seekPosition = intent.getIntExtra(
							"com.evvono.quran.Yoruba.translation.extra.SEEK_POSITION", 0);

					// Update seek bar
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					// Update audio cache service
					if (audioCacheService != null) {
						// Storing the position lets updateProgress and syncProgress restore it
						// later.
						audioCacheService.setIndex(file, seekPosition);
					}
				}

			} else if ("com.evvono.quran.Yoruba.translation.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

			} else if ("com.evvono.quran.Yoruba.translation.broadcast.TRACK_CHANGED".equals(action)) {
				// Get the track index that just played
				final int newTrackIndex = intent.getIntExtra(
						"com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX", -1);

				// Reload the track if the current item has changed
				if (newTrackIndex != trackIndex) {
					// loadTrack leaves the screen unchanged when the playlist has no item at the
					// new index.
					loadTrack(newTrackIndex);
				}

			} else if ("com.evvono.quran.Yoruba.translation.broadcast.ERROR".equals(action)) {

				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatus(CacheItemState.ERROR);
				}

			}

		}
	}

	private class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Begin streaming audio
			playTrack(playerMode);
		}
	}

	private class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Pause the current audio stream
			pausePlayback();

		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Save a reference to the service that created this connection
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The service reference can be null. In that case serviceBound stays false and the
			// connection is otherwise ignored.
			audioService = (AudioService) serviceBinder.service.get();

			if (audioService != null) {
				serviceBound = true;

				// Make sure the user interface is in sync with the player
				syncProgress();

				// Check if the current playlist requested matches the one
				// currently playing
				if (playlist != null) {
					final Playlist servicePlaylist = audioService
							.getPlaylist();
					// Chooses between four cases. An empty service playlist takes ours. A matching
					// one replaces our instance. One that is preparing, playing or paused on a
					// different playlist is left alone. Any other is replaced by ours.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Set new service playlist (track player)
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

					} else if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's instance of the playlist
						playlist = servicePlaylist;

					} else if (servicePlaylist.playerState == PlayerState.Preparing
							|| servicePlaylist.playerState == PlayerState.Playing
							|| servicePlaylist.playerState == PlayerState.Paused) {
						// Do nothing because the service playlist is in use

					} else {
						// Set new service playlist (track player)
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Refresh actions on the overflow menu
					supportInvalidateOptionsMenu();

					// If the service is paused on the current track, stop
					// blinking
					if (audioService != null) {
						if (playlist.getCurrentIndex() == trackIndex
								&& audioService.state == PlayerState.Paused) {
							final AudioItem currentItem = playlist
									.getCurrentItem();
							if (currentItem != null
									&& currentItem.isSameItem(audioService
											.getCurrentItem())) {
								pauseBlink();
							}
						}
					}

				} else {
					// Try and find the playlist that the service is currently
					// playing if the playlist hasn't been explicitly set
					final Playlist servicePlaylist = audioService
							.getPlaylist();
					// Without a requested playlist, the service's playlist is adopted only when
					// player type is 2 and it was issued by this activity class, by exact class
					// name or by substring.
					if (servicePlaylist != null && servicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						// Check the class that issued the playlist against the
						// current activity
						String className = getClass().getName();
						if (className.equals(servicePlaylist.className)
								|| className
										.contains(servicePlaylist.classNameSubstring)) {
							// Load the current service playlist and the
							// correct track
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service dies unexpectedly, not on unbindService. Clearing the
			// reference makes every later check treat the service as absent.
			serviceBound = false;
			audioService = null;
		}

	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");

				// Refresh the menu once this activity's cache is loaded
				if (filename != null && filename.equals("Podcast29345_cache.dat")) {
					updateMenuItems();
				}

			} else if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				// Only downloads of the shown track's URL affect this screen.
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// Update button enabled state
					updateMenuItems();
				}

			} else if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				// Check if the downloaded track is the current item, update
				// status, and play it if auto-play was requested

				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// Hide the download progress
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					// Update button enabled state
					updateMenuItems();

					// Check if auto-play was requested
					if (intent.getBooleanExtra(
							"com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false)) {
						// Auto-play file and update status
						final Intent playIntent = new Intent(
								"com.evvono.quran.Yoruba.translation.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);

						setStatus(CacheItemState.PLAYING);

						// Update status for file in the cache
						if (fromUri != null && audioCacheService != null
								&& playlist != null) {

							// Get the current position from the audio service
							final int index = audioService != null ? audioService
									.getPosition() : -1;

							// Update status
							if (index != -1) {
								audioCacheService.setStatusAt(fromUri, index,
										CacheItemState.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri,
										CacheItemState.PLAYING);
							}
						}

						// Start playing automatically after download
						playIntent.putExtra(
								"com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE",
								2);
						startAndBind(playIntent);

					} else {
						// Update status to downloaded
						setStatus(CacheItemState.DOWNLOADED);

						// Update status for file in the cache
						if (fromUri != null && audioCacheService != null
								&& playlist != null) {

							// Get the current position from the audio service
							final int index = audioService != null ? audioService
									.getPosition() : -1;

							// Update status
							if (index != -1) {
								audioCacheService.setStatusAt(fromUri, index,
										CacheItemState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri,
										CacheItemState.DOWNLOADED);
							}
						}
					}
				}

			} else if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DELETED".equals(action)) {
				// Update status and menu items
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {

					// Show deleted status
					setStatusText(context.getString(R.string.status_deleted));

					// Change the status back after some time
					if (handler != null) {
						// After 4.5 seconds the status falls back to playing, then paused, then
						// the cache state, in that order of precedence, and the menu is refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatus(CacheItemState.PLAYING);

									} else if (audioService.isPaused()) {
										setStatus(CacheItemState.PAUSED);

									} else if (audioCacheService != null) {
										final CacheItemState status = audioCacheService
												.getStatus(getCurrentUrl());
										setStatus(status);
									}

								} else if (audioCacheService != null) {
									final CacheItemState status = audioCacheService
											.getStatus(getCurrentUrl());
									setStatus(status);
								}

								// Update button enabled state
								updateMenuItems();
							}

						}, 4500L);
					}

					Toast.makeText(Podcast29345_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}

			} else if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {

					// Update status
					setStatus(CacheItemState.CANCELLED);

					// Update button enabled state
					updateMenuItems();
				}

			} else if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ERROR".equals(action)) {
				// Check if the requested file is the current item and update
				// status
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILE");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// Check for an error message
					final String errorMessage = intent
							.getStringExtra("com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message,
								errorMessage));
					} else {
						setStatus(CacheItemState.ERROR);
					}

					// Update button enabled state
					updateMenuItems();
				}

			} else if ("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// Get the requested file and update cache item status, if
				// matching
				final String filePath = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILE");
				// This action carries the path under the FILE extra rather than FROM_URI.
				if (filePath != null && filePath.length() > 0
						&& filePath.equals(getCurrentUrl())) {
					// Get the new status
					final String statusName = intent
							.getStringExtra("com.evvono.quran.Yoruba.translation.extra.STATUS");
					if (statusName != null) {
						// valueOf throws on a name that is not a CacheItemState constant, so the
						// sender must use the enum's names.
						final CacheItemState status = CacheItemState
								.valueOf(statusName);

						// Update status
						setStatus(status);

						// Update button enabled state
						updateMenuItems();
					}
				}

			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Verify this is the item that is being downloaded before
				// updating the status
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				// Progress for any URL other than the shown track is ignored.
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentUrl())) {
					return;
				}

				// Get the bytes downloaded
				final long progressBytes = intent.getLongExtra(
						"com.evvono.quran.Yoruba.translation.extra.PROGRESS_BYTES", 0L);

				// Get the total bytes to download
				long totalBytes = intent
						.getLongExtra(
								"com.evvono.quran.Yoruba.translation.extra.TOTAL_BYTES", 0L);

				// Update the progress indicator
				if (totalBytes > 0L) {
					setStatusText(TimeFormatter.formatProgress(context,
							progressBytes,
							totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize)));

					// Both values go through the same conversion so the ratio is kept. The bar
					// hides itself once progress reaches max.
					final int progress = TimeFormatter
							.toProgressUnits(progressBytes);

					final int max = TimeFormatter.toProgressUnits(totalBytes);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						downloadProgress
								.setVisibility(progress < max ? View.VISIBLE
										: View.GONE);
					}

				} else {
					setStatusText(TimeFormatter.formatProgress(context,
							progressBytes,
							context.getString(R.string.downloading_x_bytesize)));
				}

				// Update button enabled state
				updateMenuItems();

			} else if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Verify this is the item the download was requested for
				// before updating the status
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentUrl())) {
					return;
				}

				// set download cancelled status and display
				setStatus(CacheItemState.CANCELLED);

				// Hide the download progress
				if (downloadProgress == null) {
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				}
				if (downloadProgress != null) {
					downloadProgress.setVisibility(View.GONE);
				}

				// Update button enabled state
				updateMenuItems();

			} else if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.ERROR".equals(action)) {
				// Verify this is the item the download was requested for
				// before updating the status
				final String fromUri = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0
						|| !fromUri.equals(getCurrentUrl())) {
					return;
				}

				// Check for an error message
				final String errorMessage = intent
						.getStringExtra("com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusText(context.getString(R.string.error_message,
							errorMessage));
				} else {
					setStatus(CacheItemState.ERROR);
				}

				// Hide the download progress
				if (downloadProgress == null) {
					downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				}
				if (downloadProgress != null) {
					downloadProgress.setVisibility(View.GONE);
				}

				// Update button enabled state
				updateMenuItems();

			}
		}
	}

	@Override
	protected boolean shouldShowAds() {
		return adsPolicy.isEnabled(this, "none");
	}

	@Override
	protected boolean isAudioActivity() {

		return true;
	}

	@Override
	public String[] getClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getScreenName() {

		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {

		return getString(R.string.Podcast29345_activity_title);
	}

	@Override
	protected void setMainLayout() {

		setContentView(R.layout.audio_episode_main);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast29345_activity_title);

		// Set listeners
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		// Used to change the main button from 'Play' to 'Pause' when the
		// playback state changes
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Looks up this activity's position in the class list. activityIndex stays -1 when no
		// entry matches.
		if (activityIndex == -1) {
			// Find this activity's position in the activity class list
			final int count = 1;
			final int[] classArrays = new int[count];
			classArrays[0] = R.array.activity_000_classes;

			final String packageName = getPackageName();
			final String packagePrefix = packageName + ".";
			int index = -1;
			for (int i = 0; i < count; i++) {
				final int classArrayId = classArrays[i];
				final String[] activityClasses = getResources()
						.getStringArray(classArrayId);

				// Search for this activity's class name in the current list
				for (int cl = 0; cl < activityClasses.length; cl++) {
					if ("com.evvono.quran.Yoruba.translation.Podcast29345"
							.equals(packagePrefix + activityClasses[cl])) {
						index = cl;
						break;
					}
				}

				if (index != -1) {
					break;
				}
			}

			// Update activity index
			activityIndex = index;
		}

		// Load the track index from the instance state
		if (savedInstanceState != null) {
			// getInt returns 0 when "Track" is absent. The value is written by
			// onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");

			// Load the track
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Get the track from the intent
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int episode = intent.getIntExtra("TRACK_INDEX", -1);

				// Get the playlist for this episode
				playlist = Podcast29345_PlaylistManager.getCurrentPlaylist();

				// Load the track
				loadTrack(episode);
			}
		}

		// Load the content ad
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.setupBanner(this, adLayout);

		// Set the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Use the theme's text color
		setTextColors(Color.WHITE);
	}

	/**
	 * Color.WHITE stands for the toolbar theme's text color. A theme attribute of 0 keeps the
	 * previous textColor.
	 */
	private void setTextColors(int color) {
		if (color == Color.WHITE) {
			// Use the toolbar theme color
			final int theme = ThemeUtils.resolveResourceId(
					Podcast29345_Episode.this, R.attr.toolbar_theme);
			if (theme != 0) {
				// Get color
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						Podcast29345_Episode.this, theme));
			}

		} else {
			textColor = color;
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}

		final TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(textColor);
		}

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(textColor);
		}

		final TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}

		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}

	}

	/**
	 * A white main color leaves the control and header backgrounds unchanged.
	 */
	@Override
	protected void applyColors(int colorMain, int colorText) {
		// Set the background color
		if (colorMain != Color.WHITE) {
			// Change buttons background color
			controlsColor = colorMain;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}

			// Change header background color
			final LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(controlsColor);
			}
		}

		// Set the text colors
		setTextColors(colorText);
	}

	/**
	 * The order matters. The playlist comes first so loadTrack can resolve items. The services are
	 * bound after that, and onServiceConnected reads playlist and trackIndex. The receivers come
	 * next, and the seek bar is synced last.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast29345_PlaylistManager.getCurrentPlaylist();
		}

		// Set Playlist
		if (playlist != null) {
			// trackIndex may already be set by onCreate or an earlier start. Otherwise the
			// intent's TRACK_INDEX is used, and -1 loads nothing.
			if (trackIndex != -1) {
				// Load the track
				loadTrack(trackIndex);

			} else {
				// Get the track from the intent
				final Intent intent = getIntent();
				if (intent != null) {
					final int episode = intent.getIntExtra("TRACK_INDEX", -1);
					if (episode != -1) {
						// Load the track
						loadTrack(episode);
					}
				}
			}
		}

		// Get and set player type
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to Audio Service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent serviceIntent = new Intent("com.evvono.quran.Yoruba.translation.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE",
					2);
			// This only binds. Playback requests go through startAndBind, which also starts the
			// service.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to Cache Service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(
					new Intent("com.evvono.quran.Yoruba.translation.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start. onStop unregisters them and sets them to null
		// so the next onStart registers them again.
		if (audioServiceReceiver == null) {
			// Setup IntentFilter for Audio Service messages
			final IntentFilter audioFilter = new IntentFilter(
					"com.evvono.quran.Yoruba.translation.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.evvono.quran.Yoruba.translation.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.evvono.quran.Yoruba.translation.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.evvono.quran.Yoruba.translation.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.evvono.quran.Yoruba.translation.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register BroadcastReceiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// Setup IntentFilter for File Download messages
			final IntentFilter fileFilter = new IntentFilter(
					"com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADED");
			fileFilter.addAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.PROGRESS");
			fileFilter.addAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.CANCELLED");
			fileFilter.addAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register BroadcastReceiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerAppReceiver(fileDownloaderReceiver, fileFilter);
			}
		}

		// Register for audio cache messages
		if (audioCacheServiceReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter(
					"com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register BroadcastReceiver
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerAppReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}

		// Sync the seek bar with the player
		syncProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Loads the playlist and the track requested by a new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls in onStart see the new extras. The old playlist is
		// kept when the manager returns null.
		if (intent != null) {
			setIntent(intent);

			// Load new playlist
			final Playlist newPlaylist = Podcast29345_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Load the track from the track index
			final int episode = intent.getIntExtra("TRACK_INDEX", -1);
			if (episode != -1) {
				loadTrack(episode);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The cache is saved before unbinding while the binding is still usable. When unbound, a
	 * SAVE_CACHE intent carries the same file name instead.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save last loaded cache
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast29345_cache.dat");
		} else {
			// Signal the cache to be saved
			final Intent intent = new Intent(
					"com.evvono.quran.Yoruba.translation.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra(
					"com.evvono.quran.Yoruba.translation.extra.FILENAME", "Podcast29345_cache.dat");
			startService(intent); // Fallback in case binding is
									// unavailable
		}

		// Unbind from service connection, also while the bind is still in flight
		if (serviceBound || serviceBindRequested) {
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		// Unbind from cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister BroadcastReceivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These views are looked up again after restart. A null seekBar also ends the
		// progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Close activity
		finish();

		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the track index
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * References are kept so updateMenuItems can toggle visibility later without inflating the
	 * menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get a reference to the menu items that get updated
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Show or hide share option
		if (showShareOption) {
			// Find the share button
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Show the icon in the action bar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the menu item icon
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
			menu.removeItem(R.id.share);
		}

		// Create the menu and initialize with items
		return super.createOptionsMenu(inflater, menu, true);
	}

	/**
	 * Goto current track is shown only when the service plays this playlist and its current index
	 * is valid and different from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show goto current item option
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				// Enable if the service plays this playlist and its current
				// track isn't the one shown
				final boolean samePlaylist = playlist
						.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1
						&& currentIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Update the download option items
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String url = getCurrentUrl();

			// Check if track requires a download and is already downloaded
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean requiresDownload = item != null
					&& item.requiresDownload();
			final boolean itemExists = requiresDownload
					&& audioCacheService.isCached(url);

			// Download item
			if (downloadItem != null) {
				downloadItem.setVisible(requiresDownload && !itemExists
						&& canDownload(url));
			}

			// Cancel download item
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(requiresDownload && !itemExists
						&& canCancelDownload(url));
			}

			// Delete item
			if (deleteItem != null) {
				deleteItem.setVisible(requiresDownload
						&& audioCacheService.isCached(getCurrentUrl()));
			}

		} else {
			// Hide download and cancel download items
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		// Prepare the options menu
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.preferences:
			// Display preferences
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		// Builds "Title (Artist, Album, Date) url". Missing parts are left out, and a date that
		// cannot be parsed is dropped.
		case R.id.share: {
			String subject = "";
			final String activityTitle = getTitle().toString();

			// Get Episode information and format
			if (playlist != null) {
				final AudioItem currentItem = playlist.getItem(trackIndex);

				if (currentItem != null) {
					String title = currentItem.title;
					final String artist = currentItem.artist;
					final String album = currentItem.album;
					final String date = currentItem.date;
					final boolean hasArtist = artist != null
							&& artist.length() > 0;
					final boolean hasAlbum = album != null
							&& album.length() > 0;
					final boolean hasDate = date != null && date.length() > 0;

					// Append the details to the title
					if (hasArtist || hasAlbum || hasDate) {
						String details = title + " (";

						if (hasArtist) {
							details += artist;

							if (hasAlbum) {
								details += ", " + album;
							}

							if (hasDate) {
								final Date dateCreated = DateParser.parse(date);
								if (dateCreated != null) {
									details += ", "
											+ DateUtils.formatDateTime(
													this,
													dateCreated.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}

						} else if (hasAlbum) {
							details += album;

							if (hasDate) {
								final Date dateCreated = DateParser
										.parse(date);
								if (dateCreated != null) {
									details += ", "
											+ DateUtils.formatDateTime(
													this,
													dateCreated.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}

						// Date only
						if (hasDate && !hasArtist && !hasAlbum) {
							final Date dateCreated = DateParser.parse(date);
							if (dateCreated != null) {
								details += DateUtils.formatDateTime(this,
										dateCreated.getTime(),
										DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						title = details + ")";
					}

					// Append the item URL
					subject = title + " " + currentItem.uri;
				}
			} else {
				// Without a playlist the activity title is shared. With a playlist but no item at
				// trackIndex, the subject stays empty.
				subject = activityTitle;
			}

			// Share this Podcast Episode
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, subject));

			startActivity(shareIntent);
			return true;
		}

		case R.id.stop:
			// Stop is sent whenever the service holds this playlist, whatever track it is on.
			if (isServiceOnPlaylist()) {
				final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				// The last argument matches the autoplay flag: false here, true for "Download and
				// play".
				audioCacheService.download(getCurrentUrl(), false, false);
			} else {
				final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI",
						getCurrentUrl());
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				final int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					// Load the current track
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.rewind:
			// Rewind media playback to the beginning
			if (isServiceOnPlaylist()) {
				// The saved position is reset for the service's current item, which may differ
				// from the shown track.
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					// Update position for the current track
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setIndex(currentItem.uri, 0);
					}
				}

				// Update play rewind position
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.delete:
			// Delete item from the cache
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUrl());
			} else {
				final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI",
						getCurrentUrl());
				startService(intent);
			}
			return true;

		default:
			// use super to properly handle the menu selection
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Skips ids that are already present, since super may have added items with the same id.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resource) {
		// Add the menu item if it does not exist
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE,
					id,
					Menu.NONE,
					resource);
		}
	}

	/**
	 * Creates context menu items to display for a particular view.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 11 to 19 must match the cases in onContextItemSelected.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Download-only tracks that are not yet cached get download, cancel and stream
			// choices. Other tracks get play, pause and stop.
			if (audioCacheService != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.requiresDownload()
						&& !audioCacheService.isCached(getCurrentUrl())) {
					// Track still has to be downloaded
					if (downloadsEnabled && canDownload(getCurrentUrl())) {
						// Add 'Download and Play' menu item
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);

						// Add 'Download' menu item
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}

					// Add cancel download item
					if (canCancelDownload(getCurrentUrl())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}

					// Offer streaming unless the track is already streaming,
					// downloading or playing
					boolean canStream = false;
					if (audioCacheService != null) {
						final CacheItemState cacheItemState = audioCacheService
								.getStatus(getCurrentUrl());
						// Streaming is offered only when the track is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = cacheItemState != CacheItemState.STREAMING
								&& cacheItemState != CacheItemState.DOWNLOADING
								&& cacheItemState != CacheItemState.DOWNLOADED
								&& cacheItemState != CacheItemState.PLAYING
								&& cacheItemState != CacheItemState.PAUSED;
					}
					if (canStream) {
						// Add 'Stream' menu item
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}

					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrent()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}

				} else if (audioService != null) {
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrent()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}

				} else if (!isPlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}

				// Check if rewind option should be included
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}

				// Check if option to delete item from the cache should be
				// included
				if (audioCacheService.isCached(getCurrentUrl())) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Execute an action for the current item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Perform the appropriate action
		switch (item.getItemId()) {

		case 11: // Download and play
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, true);
			} else {
				final Intent intent = new Intent(
						"com.evvono.quran.Yoruba.translation.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI",
						getCurrentUrl());
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", true);
				startService(intent);
			}
			return true;

		case 12: // Download
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUrl(), false, false);
			} else {
				final Intent intent = new Intent(
						"com.evvono.quran.Yoruba.translation.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI",
						getCurrentUrl());
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;

		case 13: // Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;

		case 14: // Stream
			playTrack(PlayMode.STREAM);
			return true;

		case 15: // Play
			playTrack(playerMode);
			return true;

		case 16: // Pause
			if (isPlayingCurrent()) {
				pausePlayback();
			}
			return true;

		case 17: // Stop
			if (isServiceOnPlaylist()) {
				final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;

		case 18: // Rewind
			// Rewind media playback to the beginning
			if (isServiceOnPlaylist()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					// Update position for the current track
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setIndex(currentItem.uri, 0);
					}
				}

				// Update play rewind position
				if (getSeekBar() != null && isPlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 19: // Delete from cache
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUrl());
			} else {
				final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI",
						getCurrentUrl());
				startService(intent);
			}
			return true;

		default:
			// use super to properly handle the menu selection
			return super.onContextItemSelected(item);
		}
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Compares playlists only. The service may be on a different track of the same playlist.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Also requires the service's track index to equal the shown track.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& (audioService.trackIndex == trackIndex);
	}

	/**
	 * Checks if a URL can be downloaded given the cache status.
	 * 
	 * @param url
	 *            the URL to check
	 * @return true if the file can be downloaded
	 */
	private boolean canDownload(final String url) {
		// False without the cache service, or while the item is queued, downloading, downloaded or
		// playing.
		if (audioCacheService != null) {
			// Get the cache status for the current item
			final CacheItemState status = audioCacheService.getStatus(url);
			if (status == CacheItemState.QUEUED
					|| status == CacheItemState.DOWNLOADING
					|| status == CacheItemState.DOWNLOADED
					|| status == CacheItemState.PLAYING) {
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * Checks if a download can be cancelled given the cache status.
	 * 
	 * @param url
	 *            the URL to check
	 * @return true if the download can be cancelled
	 */
	private boolean canCancelDownload(final String url) {
		// A download can be cancelled only while queued or downloading.
		if (audioCacheService != null) {
			// Get the cache status for the current item
			final CacheItemState status = audioCacheService.getStatus(url);
			if (status == CacheItemState.QUEUED
					|| status == CacheItemState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Request the audio service pause the current item.
	 */
	private void pausePlayback() {
		// The cache status is set to PAUSED before the pause request is sent, and only when the
		// service is on this exact track.
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(),
						CacheItemState.PAUSED);
			}

			final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Get the current seek position of the seek bar.
	 * 
	 * @return the current seek position
	 */
	private int getSeekProgress() {
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Plays the current track given the play back mode.
	 * 
	 * @param mode
	 *            the play mode requested
	 */
	private void playTrack(final PlayMode mode) {
		// Local files and live streams are played directly. A download-only item is played from
		// the cache when cached, streamed in STREAM mode, or else downloaded with autoplay.
		// Autoplay makes the DOWNLOADED broadcast start playback later.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Set the audio service playlist (track player)
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoResume(true);
			}

			// Get the current item
			final AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				// Local files and live streams are played directly
				if (!item.isLocalFile() && !item.type.isLiveStream()) {
					if (!item.isStreamOnly() && item.requiresDownload()) {
						if (audioCacheService != null) {
							// Check if the item is already cached
							if (audioCacheService.isCached(item.uri)) {
								final Intent intent = new Intent(
										"com.evvono.quran.Yoruba.translation.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);

								intent.putExtra(
										"com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE",
										2);

								// Play item from the seek position
								final int seekPosition = getSeekProgress();
								intent.putExtra(
										"com.evvono.quran.Yoruba.translation.extra.SEEK_TO",
										seekPosition);
								// The seek position is stored in the cache too, so a restart of
								// this screen restores the same spot.
								audioCacheService.setIndex(item.uri, seekPosition);

								// If the service is already streaming this item, the status keeps
								// saying streaming even though a cached copy now exists.
								if (audioService != null
										&& isCurrentItem(audioService
												.getCurrentItem().uri)
										&& audioService.isStreaming()) {
									setStatus(CacheItemState.STREAMING);
								} else {
									setStatus(CacheItemState.PLAYING);
								}

								startAndBind(intent);
							} else if (mode == PlayMode.STREAM) {
								final Intent intent = new Intent(
										"com.evvono.quran.Yoruba.translation.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);

								intent.putExtra(
										"com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE",
										2);

								// Play item from the seek position
								final int seekPosition = getSeekProgress();
								intent.putExtra(
										"com.evvono.quran.Yoruba.translation.extra.SEEK_TO",
										seekPosition);
								audioCacheService.setIndex(item.uri, seekPosition);

								// The reverse of the cached branch: the status only says playing
								// when the service is already playing this item from a local
								// source.
								if (audioService != null
										&& isCurrentItem(audioService
												.getCurrentItem().uri)
										&& audioService.isLocal()) {
									setStatus(CacheItemState.PLAYING);
								} else {
									setStatus(CacheItemState.STREAMING);
								}

								startAndBind(intent);

							} else {
								// Download and play the item
								if (canDownload(item.uri)) {
									final String fromUri = item.uri;
									if (fromUri != null && fromUri.length() > 0) {
										// Verify state of external storage
										if (CachePolicy.isStorageAvailable()) {
											audioCacheService.setIndex(item.uri,
													getSeekProgress());
											// A false return means the cache service refused to
											// queue the download.
											if (!audioCacheService.download(fromUri,
													false, true)) {
												Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG).show();
											}

										} else {
											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}

				} else {
					// File is stored in the local file system or is live
					final Intent intent = new Intent("com.evvono.quran.Yoruba.translation.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					intent.putExtra("com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE",
							2);

					// Play item from the seek position
					final int seekPosition = getSeekProgress();
					intent.putExtra("com.evvono.quran.Yoruba.translation.extra.SEEK_TO",
							seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setIndex(item.uri, seekPosition);
					}
					setStatus(CacheItemState.PLAYING);

					startAndBind(intent);
				}
			}
		}
	}

	/**
	 * With no playlist or no loaded track this returns "". isCurrentItem and the receivers reject
	 * empty URLs, so nothing matches then.
	 */
	private String getCurrentUrl() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Null and empty URLs are never the current item.
	 */
	private boolean isCurrentItem(final String url) {
		return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label.
	 */
	private void setStatus(final CacheItemState status) {
		// Update status text view
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItemState.STOPPED
					&& status != CacheItemState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	private void setStatusText(final String text) {
		// Update status text view
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Load the track and update the display.
	 * 
	 * @param index
	 *            the track index to load
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				// Get the track title, description and date
				final String trackTitle = item.title;
				final String trackDescription = item.description;

				String trackDate = "";
				if (item.date != null && item.date.length() > 0) {
					// Convert the date to a relative time string
					final Date releaseDate = DateParser.parse(item.date);
					final Date now = new Date();
					if (releaseDate != null) {
						final CharSequence date = DateUtils
								.getRelativeTimeSpanString(releaseDate.getTime(),
										now.getTime(), DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH);
						trackDate = date.toString();

					} else {
						// Just use the text
						trackDate = item.date;
					}
				}

				// Set the title
				final TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle);
				}

				// Show the track position in the playlist
				TextView trackNumberInfo = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Positions are shown 1-based: trackIndex 0 in a 12-item playlist passes 1 and
					// 12 to the x_of_y string.
					final String trackPosition = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (trackNumberInfo != null) {
						trackNumberInfo.setText(trackPosition);
						trackNumberInfo.setVisibility(View.VISIBLE);
					}

				} else if (trackNumberInfo != null) {
					trackNumberInfo.setVisibility(View.GONE);
				}

				// Format the date and display
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (trackDate != null && trackDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(trackDate);
						dateText.setVisibility(View.VISIBLE);
					}

				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				// Display the description if available otherwise show "No
				// description available"
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// Only null gets the placeholder. An empty description is shown as it is.
					if (trackDescription != null) {
						descriptionView.setText(trackDescription);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				// Display the artist if available
				String artistAlbum = "";
				TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artistAlbum.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistAlbum);
						artistText.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Set the current state of this URL
				setStatusFromCache(item.uri);

				// Get the current position
				updateProgress(item.uri);

				// Update the total time
				if (item.duration > 0) {
					final String duration = TimeFormatter
							.formatLength(item.duration);
					setTotalTime(duration);
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000); // Seconds
																// to
																// milliseconds
					}
				}

				// Update the menu items
				updateGotoItem();
				updateMenuItems();

				// Update the player information if service is active
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());

					final PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						// Sync the track progress
						syncProgress();

						startBlink();

						// Set playing status
						setStatus(resolveStatus(getCurrentUrl(),
								CacheItemState.PLAYING));

					} else if (state == PlayerState.Paused) {
						// Stop blinking and show paused text
						pauseBlink();
						setStatus(CacheItemState.PAUSED);

					} else if (state == PlayerState.Stopped) {
						// Reset seek bar
						resetSeekBar();

						// Restart blinking and show cache item status
						// message
						startBlink();
						setStatus(resolveStatus(getCurrentUrl(),
								CacheItemState.STOPPED));

					} else if (state == PlayerState.Preparing) {
						startBlink();

						// Show buffering status if the track isn't cached
						if (playlist != null) {
							final AudioItem currentItem = playlist
									.getItem(trackIndex);
							if (currentItem != null
									&& currentItem.requiresDownload()) {
								if (audioCacheService == null
										|| !audioCacheService
												.isCached(currentItem.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Invalidates the options menu only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			final boolean visible = gotoCurrentItem.isVisible();
			boolean needsUpdate = false;

			// Show goto current item option
			boolean showGotoTrack = false;
			if (audioService != null && trackIndex != -1 && isServiceOnPlaylist()) {
				// Enable if the service's current track isn't the one shown
				showGotoTrack = playlist == null
						|| playlist.getCurrentIndex() != trackIndex;
			}

			if (visible != showGotoTrack) {
				gotoCurrentItem.setVisible(showGotoTrack);
				needsUpdate = true;
			}

			// Update menu options
			if (needsUpdate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Toggles the download, cancel and delete items in place and invalidates the menu only if one
	 * changed. Without the cache service or a playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		if (audioCacheService != null && playlist != null) {
			final String url = getCurrentUrl();

			// Check if the track requires a download and is already cached
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean requiresDownload = item != null
					&& item.requiresDownload();
			final boolean itemExists = requiresDownload
					&& audioCacheService.isCached(url);

			boolean needsUpdate = false;
			if (downloadItem != null) {
				// Show the download icon if the track requires a
				// download and is not already in the cache
				final boolean show = requiresDownload && !itemExists
						&& canDownload(url);
				final boolean visible = downloadItem.isVisible();
				if (visible != show) {
					downloadItem.setVisible(show);
					needsUpdate = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Show while the track is downloading
				final boolean show = requiresDownload
						&& !itemExists
						&& audioCacheService.getStatus(url) == CacheItemState.DOWNLOADING;
				final boolean visible = cancelDownloadItem.isVisible();
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					needsUpdate = true;
				}
			}

			if (deleteItem != null) {
				// Show the delete option if the track exists in the cache
				// and requires a download
				final boolean show = requiresDownload
						&& audioCacheService.isCached(getCurrentUrl());
				final boolean visible = deleteItem.isVisible();
				if (visible != show) {
					deleteItem.setVisible(show);
					needsUpdate = true;
				}
			}

			// Update menu options
			if (needsUpdate) {
				supportInvalidateOptionsMenu();
			}

		} else {
			boolean needsUpdate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsUpdate = true;
			}

			// Update menu options
			if (needsUpdate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * A known cache state wins over the given fallback. For example, cache NONE with PLAYING gives
	 * PLAYING, while cache DOWNLOADED with PLAYING gives DOWNLOADED.
	 */
	private CacheItemState resolveStatus(final String url,
			final CacheItemState status) {
		// Get the cache item state
		CacheItemState cacheItemState = CacheItemState.NONE;
		if (audioCacheService != null) {
			cacheItemState = audioCacheService.getStatus(url);
		}

		// Fall back to the given status
		if (cacheItemState == CacheItemState.NONE) {
			cacheItemState = status;
		}

		return cacheItemState;
	}

	private void setStatusFromCache(final String filePath) {
		// Update the cache file status
		if (audioCacheService != null) {
			final CacheItemState status = audioCacheService.getStatus(filePath);
			setStatus(status);
		}
	}

	/**
	 * A saved position of 0 or less leaves the seek bar as it is.
	 */
	private void updateProgress(final String url) {
		if (audioCacheService != null) {
			// Get the saved seek position
			final int index = audioCacheService.getIndex(url);

			// Update the position
			if (index > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(index);

					// Update the current time
					String time = TimeFormatter.formatTime(index);
					setCurrentTime(time);
				}
			}
		}
	}

	private void resetSeekBar() {
		// Set seek bar
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// Update the display time
		setCurrentTime("0:00");
	}

	/**
	 * Updates the progress bar once a second while the track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				// Check if the service is on the same track
				final boolean playingSameTrack = playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& audioService.trackIndex == trackIndex;

				if (playingSameTrack) {
					// Update the progress bar
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);

						// Update the current time
						String time = TimeFormatter.formatTime(pos);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(0);

						// Reset the current time
						setCurrentTime("0:00");
					}
				}

				// Schedule this to run again in 1 second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. When the service is
	 * prepared on this track, its duration and position are used. Otherwise the position saved in
	 * the cache is used.
	 */
	private void syncProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Check if the service is on the same track
			final boolean playingSameTrack = playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex;

			if (audioService.isTrackLoaded() && playingSameTrack) {
				// Set the audio duration
				seekBar.setMax(audioService.getDuration());

				// Get the current position
				int position = audioService.getPosition();

				if (position > 0) {
					seekBar.setProgress(position);
					String time = TimeFormatter.formatTime(position);
					setCurrentTime(time);

				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set the Total Time
				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					String time = TimeFormatter.formatTime(totalTime);
					setTotalTime(time);

				} else {
					setTotalTime("0:00");
				}

				// Start the update mechanism
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				// Get the position from the audio cache service
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}

				if (audioCacheService != null && item != null) {
					int seekPosition = audioCacheService.getIndex(item.uri);
					// Set the seek bar current position
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						String time = TimeFormatter
								.formatTime(seekPosition);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Let the user seek by dragging the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Seek to the requested position
					if (fromUser && audioService != null) {

						// Only seek if the service is on the current track
						final boolean playingSameTrack = playlist != null
								&& playlist.isSameAs(audioService
										.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (playingSameTrack) {
							audioService.seekTo(progress);
						}

						// Set the current time
						String time = TimeFormatter.formatTime(progress);
						setCurrentTime(time);

						// Update the saved seek position
						if (audioCacheService != null) {
							final String url = getCurrentUrl();
							// The position is saved even when the service is on another track, so
							// a later play starts from it through getSeekProgress.
							audioCacheService.setIndex(url, progress);
						}
					}
				}
			});

			// Set the correct button state
			updatePlayButtons(audioService.isPlaying() && playingSameTrack);
		}
	}

	/**
	 * The buttons area pauses while playing and plays otherwise, and exactly one of the play and
	 * pause buttons is visible.
	 */
	private void updatePlayButtons(boolean playing) {
		// Load play button and buttonsView
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Clicking the buttons area pauses while playing, plays otherwise
		if (buttonsView != null) {
			View.OnClickListener listener = playing ? pauseListener : playListener;
			buttonsView.setOnClickListener(listener);
		}

		// Play button
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		// Pause button
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * startService keeps the service running after this activity unbinds in onStop. If a binding
	 * already exists, onServiceConnected will not fire again, so the screen is synced here
	 * instead.
	 */
	private void startAndBind(Intent intent) {
		// Start the audio service
		startService(intent);

		// Bind to service connection if needed
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

		} else {
			syncProgress();
		}
	}

	/**
	 * switchCache loads this activity's cache file before any status or position is read from it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.service.get();
			// cacheBound is set even when the service reference is null, so onStop still unbinds.
			cacheBound = true;

			// Initialize the audio cache service
			if (audioCacheService != null) {
				// Load this activity's cache
				audioCacheService.switchCache("Podcast29345_cache.dat");

				// Check the cache status for the current item
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						setStatusFromCache(item.uri);

						// Restore the saved position unless the service is
						// playing this track
						boolean playingSameTrack = false;
						if (audioService != null) {
							playingSameTrack = playlist
									.isSameAs(audioService.getPlaylist())
									&& audioService.trackIndex == trackIndex;
						}
						// When the service is already playing this track, its live position is
						// kept instead of the saved one.
						if (!playingSameTrack) {
							updateProgress(item.uri);
						}
					}

					// Update menu options
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

	};

	/**
	 * Stop blinking the current time.
	 */
	private void pauseBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Start blinking the current time.
	 */
	private void startBlink() {
		// Needs currentTimeText to have been looked up already, which setCurrentTime does. The
		// text is forced visible when blinking starts.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Blinks the current time text.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the time text between visible and invisible.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

}
