/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * which it commands by sending intents and follows through broadcasts. onCreate either builds the
 * playlist directly from resource arrays or asks Radio201249_PlaylistManager to load or expand it;
 * the result arrives through the PLAYLIST_* broadcasts that PlaylistManagerReceiver listens for,
 * and that receiver replaces the playlist. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so those two methods
 * must stay paired. AudioServiceReceiver and progressUpdater keep the title, time, seek bar and
 * play/pause buttons in step with the service, but only while it plays this activity's playlist.
 * Context menus lead to ringtone setting, which first passes write-settings and storage permission
 * checks, and to a track-info dialog that asynchronous metadata loaders fill in.
 */
package com.evvono.quran.Yoruba.translation;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The activity acts as the click and long-click listener for the list adapters; updateAdapter
 * passes it in three times when it builds the PlaylistAdapter, so taps arrive in onTrackSelected
 * and long presses arrive in onCreateContextMenu(menu, index).
 */
public class Radio201249 extends AndromoActivity
    implements View.OnClickListener,
               PodcastAdapter.ItemClickListener,
               PodcastAdapter.ItemLongClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemLongClickListener {

    private static boolean autoStartEnabled = true;

    /**
     * Static, so every instance of the activity shares one policy object; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdsPolicy adsPolicy = new AndromoActivity.AdsPolicy();

    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultStation, and the
     * share actions use the station's name as fallback text when no track text is available.
     */
    int stationIndex = -1;
    private int controlsBackgroundColor;
    /**
     * An ARGB literal, alpha 0xDF (223 of 255, about 87% opaque) over white; applyThemeColors
     * overwrites it from the toolbar theme or from an explicit controls color.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Besides holding state between steps, the menu group stored here is the request code given to
     * requestPermissions, so the case labels 1, 2 and 3 in onRequestPermissionsResult must stay
     * equal to the context menu group numbers.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made elsewhere takes effect
     * the next time the activity becomes visible.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Created once by showToast and then only retargeted with setText, so repeated shuffle or
     * repeat taps reuse a single Toast object.
     */
    private Toast toast = null;

    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * The last text given to setTrackTitle, even when the title view was missing; it is saved in
     * the bundle, and the Stopped handling compares it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and still null before that, so the methods below
     * check it before they send commands; onServiceDisconnected clears only serviceBound and
     * leaves this reference in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding goes true when bindService is called and serviceBound goes true on
     * connection; onStart binds only when both are false, so a second onStart during a pending
     * bind does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Follows cacheConnection: true from its onServiceConnected until its onServiceDisconnected.
     */
    private boolean cacheBound;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only if the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so no refresh outlives the visible period
     * of the activity.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * These flags gate both sides of the long-press menu: onCreateContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected acts on a group only under the same flag;
     * the ringtone entry also requires isPhoneCapable.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * True pins the share item to the toolbar with an icon in onCreateOptionsMenu; false removes
     * the item from the menu.
     */
    private boolean showShareAction = true;

    // Track Info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout; showTrackInfo and prepareTrackInfoDialog reset it
     * to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the text shown in dialog 2; they go into the bundle so that a
     * recreated activity can rebuild the open dialog without loading again, and an empty or null
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched: set when the user picks the info entry, cleared when
     * the result is shown or the lookup is cancelled. It is saved as a Parcelable so a lookup in
     * progress can resume after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata loader. onDestroy and the progress dialog's cancel listener cancel it
     * with interruption.
     */
    AsyncLoader trackInfoTask;
    /**
     * isNewStatus compares a live stream's uri with this value and skips the network lookup on a
     * match. It is volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the tracks must be expanded by
     * Radio201249_PlaylistManager; the playlist is then loaded, expanded and saved through that
     * service instead of being built inline, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateAdapter or service connection with a playlist and a bound service
     * starts track 0 and clears the flag; onCreate resets it on every creation.
     */
    private boolean pendingRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action is not in the menu, which is before the menu is built or
     * when needRefreshAction is false; the refresh animation methods rely on that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers reset it, and
     * onCreate passes a maximum age of 0 to loadPlaylist when this was saved as true.
     */
    boolean showingTrackInfo;

    /**
     * Can be replaced in onServiceConnected by the service's own Playlist instance when the two
     * match, so that later index and mode changes made here act on the object the service plays.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;

    /**
     * Views are looked up lazily; onStop drops seekBar and trackTitleView so they are looked up
     * again after a restart. seekBar is only looked up by a Stopped broadcast, so until then
     * position updates change only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility that the next blink tick applies. The runnable sets the view to the current value
     * and then flips it, so from false the first tick hides the time, the second shows it, and so
     * on.
     */
    private boolean blinkOn = false;
    /**
     * Blinks the elapsed-time text while playback is paused; every path that stops blinking also
     * forces the view VISIBLE, because the last tick may have left it hidden.
     */
    private BlinkController blinkController =
        new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkOn) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted by the
     * loader callbacks and by showTrackInfo run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 if there was no default display.
     */
    private int lastRotation = -1;

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static policy with the key "none".
        return adsPolicy.isEnabled(this, "none");
    }

    @Override
    protected final boolean hasNavigationUp() {
        // The screen offers no up navigation in the toolbar.
        return false;
    }

    @Override
    public final String[] getClassNames() {
        // The list of class names comes from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getScreenName() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio201249_activity_title);
    }

    @Override
    protected final void setMainLayout() {
        // Every screen of this kind uses audio_main; the radio controls are put into its stub in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio201249_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // The stub becomes the radio controls layout. With setInflatedId(NO_ID), ViewStub
            // leaves the inflated root with its own id instead of giving it a new one.
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View view = musicControlsViewStub.inflate();
            // If nothing was inflated, the stub is hidden so that it takes no space.
            if (view == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a fresh instance; the checks let the same lookup run again later
        // without replacing views that were already found. Each found button sends its clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler; the calls that follow use the view without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex is only filled in while it is unset.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultStation(this);
        }

        boolean restoredInfo = false;
        // Restores the track-info state and the status text. restoredInfo is true when the dialog
        // was open or a lookup was pending at save time.
        if (savedInstanceState != null) {
            restoredInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status back on the title view at once, before any service
                // broadcast arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create, so the autostart flag never carries over from an earlier
        // instance.
        pendingRefresh = false;

        // If the manager is idle, the playlist is set up here; if it is already loading or
        // expanding, for example after a rotation, its broadcast will deliver the playlist and no
        // second job is started.
        if (!Radio201249_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Radio201249_track_types,
                                        R.array.Radio201249_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When the info dialog was showing or pending, the maximum age is 0; otherwise it
                // is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || restoredInfo) ? 0L : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built straight from the four parallel resource arrays, and
                // the stored shuffle and repeat modes are applied so that the user's choices
                // persist between sessions.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio201249/radio_playlist_716871_644395_201249";
                builder.addTracks(this,
                          R.array.Radio201249_track_files,
                          R.array.Radio201249_track_titles,
                          R.array.Radio201249_track_descriptions,
                          R.array.Radio201249_track_types);
                builder.playbackOrder = Playlist.PlaybackOrder.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start, the expandable flags are worked out here; after recreation they
            // were restored from the bundle already.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Radio201249_track_types,
                                        R.array.Radio201249_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the refresh spinner is shown. If the menu does
            // not exist yet, startRefreshAnimation defers this through startProgressWhenReady.
            if (Radio201249_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupBanner(this, adLayout);

        WindowManager wm =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * controlsTextColor -1 is the sentinel for "use the theme"; opaque white, 0xFFFFFFFF, also has
     * the int value -1 and so takes the theme branch.
     */
    private void applyThemeColors(int controlsTextColor) {
        if (controlsTextColor == -1) {
            int idToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resolved id of 0 means the theme has no toolbar_theme attribute, and textColor
            // then keeps its previous value.
            if (idToolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, idToolbarTheme));
            }
        }
        else {
            textColor = controlsTextColor;
        }
        // The toolbar color falls back to the controls text color when the theme gives no text color.
        toolbarTextColor = textColor;
        int idToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (idToolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTextColorWithDefault(
                ThemeUtils.getThemedContext(this, idToolbarTheme), textColor);
        }

        // SRC_IN tints only the opaque pixels of each icon, so the button shapes stay the same and
        // take on the text color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected final void applyColors(int controlsColor, int controlsTextColor) {
        // -1 leaves the controls background as it is and changes only the text colors.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout musicControlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(controlsTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is reloaded here, so a preference changed while the activity was hidden
        // takes effect.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before the call, so a second onStart before onServiceConnected does
            // not bind again.
            serviceBinding = true;

            Intent serviceIntent = new Intent(
                "com.evvono.quran.Yoruba.translation.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
            // and the player type, the same value 3 that is assigned to audioService.playerType
            // throughout this class.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // The audio receiver accepts the service's state, text, position, track and error
        // broadcasts; onStop unregisters it.
        if (audioReceiver == null) {
            filter = new IntentFilter(
                "com.evvono.quran.Yoruba.translation.broadcast.STATE_CHANGED");
            filter.addAction("com.evvono.quran.Yoruba.translation.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvono.quran.Yoruba.translation.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvono.quran.Yoruba.translation.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvono.quran.Yoruba.translation.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        // The ringtone receiver listens for the result and error of SetRingtoneService.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                "com.evvono.quran.Yoruba.translation.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvono.quran.Yoruba.translation.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for the manager's load, save, expand and error outcomes;
        // all of them change the playlist or the refresh spinner.
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                "com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this does nothing, because audioService is null;
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A fixed playlist needs nothing here. An expandable one is brought back up to date from
        // the manager's status: EXPANDED triggers a new expand, SAVED a reload with a one-day
        // maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.handleRestart();
            PlaylistStatus status = Radio201249_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the current track on each pause, so updateAdapter can
        // scroll back to the same place later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is queued only when the manager is not already saving or expanding, so no second
        // job overlaps one in progress.
        if (playlistExpandable && !Radio201249_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind still in flight is undone too, and serviceBinding is reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped so that they are looked up again after a restart;
        // updateNowPlaying only rewrites the title while trackTitleView is null, so dropping it
        // also forces a fresh title.
        trackTitleView = null;
        seekBar = null;

        // Manager broadcasts are not received while the activity is stopped, so the spinner is
        // cleared here; otherwise it could stay on with nothing left to stop it.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A metadata lookup still running is cancelled with interruption, so its callback is not
        // left pending after the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; a renamed key on one side restores silently as
     * null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes an empty shell playlist, with folder, order, modes and owner but no tracks, as the
     * manager's current playlist, then sends EXPAND with the resource ids of the track arrays and
     * the file name. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
            "com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio201249_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio201249/radio_playlist_716871_644395_201249";
        builder.playbackOrder = Playlist.PlaybackOrder.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell must be in place before startService, because the expand request carries only
        // resource ids and a file name, not the playlist itself.
        Radio201249_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio201249_track_files);
        serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio201249_track_titles);
        serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio201249_track_descriptions);
        serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio201249_track_types);
        serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME",
            "Radio201249_playlist.json");
        // Asks the manager to save after expanding, so the EXPANDED branch of
        // PlaylistManagerReceiver does not queue a save of its own.
        serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void updateAdapter() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only swap in the new playlist, which keeps
            // the same adapter on the RecyclerView.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the first fully visible position that savePlaybackState stored,
                // or to 0 if none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autostart: track 0 starts when the service is stopped, or paused on a different
            // playlist. If it is paused on this same playlist, nothing restarts and the flag is
            // cleared. Without a service the flag waits for onServiceConnected.
            if (pendingRefresh) {
                if (playlist != null && audioService != null) {
                    boolean servicePlaylistEqual =
                        playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistEqual)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Marks the index as current, hands the playlist to the service with auto-resume off, and
     * sends the PLAY action with TRACK_INDEX. Nothing is sent if the adapter has no item at that
     * index or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is taken from the adapter's playlist, which onServiceConnected may have
        // replaced with the service's instance; it is only checked for existence here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Class<?> serviceClass = audioService.getClass();
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                serviceIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing the cached view makes updateNowPlaying rewrite the title for the new
                // track.
                trackTitleView = null;

                // audioService can still be set after onServiceDisconnected has cleared
                // serviceBound; in that case the same play intent is also used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The new mode goes to the service, to the local playlist and into the shared preferences file
     * under REPEAT_MODE, where getRepeatMode reads it. commit writes synchronously, so a following
     * read sees it. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
            "com.evvono.quran.Yoruba.translation.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike setRepeatMode, this writes straight to the service's Playlist object, so a service
     * playing another playlist also switches order. The name is stored under PLAYLIST_MODE for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                                            "com.evvono.quran.Yoruba.translation.AudioActivity",
                                            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode stored by setShuffleMode wins; with none stored it falls back as below.
        String storedMode = getSharedPreferences("com.evvono.quran.Yoruba.translation.AudioActivity",
            Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant. With nothing stored, the order is local playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads back the mode that setRepeatMode stores under REPEAT_MODE. OFF until one is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(
            "com.evvono.quran.Yoruba.translation.AudioActivity", Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", DEFAULT_REPEAT_MODE.name()));
    }

    /**
     * Writes through getPreferences, which is private to this activity and separate from the
     * shared file that holds the modes. Nothing is written when layoutManager is null; player
     * state and current track are written only when there is a playlist.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty list, NO_POSITION (-1) becomes 0, so
            // the restore scroll stays in range.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share item is forced into the toolbar with an icon; when disabled it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; keeping the reference lets a
        // deferred spinner start now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Inflation and the share/refresh edits happen first; the superclass then finishes the
        // menu through createOptionsMenu.
        return super.createOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            // The share text is built in order: the service's now-playing text plus the uri if the
            // track allows sharing it; otherwise the local current item's description; otherwise
            // "listening to" with the station name.
            case R.id.share:
                String trackText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to R.string.no_track counts as no title, so "listening to no
                    // track" is never shared.
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getTrackDescription(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                                          StationNames.getStationName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(
                                                audioService.getStopAction(), null,
                                                this, serviceClass);
                    startService(serviceIntent);
                }
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                break;

            // The shuffle cases leave result false after handling, so super.onOptionsItemSelected
            // also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Each repeat case applies its mode only when there is a playlist; with none, the
                // item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                // Always answers with the "no current track" message; no scrolling takes place.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        // Only items that this switch did not fully handle reach the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True only when both the service and a local playlist exist and isSameAs matches them; the
     * receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the track index; onContextItemSelected decodes both. An
     * invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (!playlist.isValidIndex(index)) {
                return;
            }

            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(
                    6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the track index set in onCreateContextMenu; -1 means there is no track
        // and the choice goes to the superclass.
        int index = item.getItemId();

        if (index != -1) {

            int groupId = item.getGroupId();
            switch (groupId) {

                // Stores the track and shows progress dialog 3; onPrepareDialog then starts the
                // metadata lookup for pendingTrack.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                // Ringtone, notification and alarm share one path: if system settings can already
                // be written, the storage permission is checked; otherwise the write-settings
                // screen is offered first and onActivityResult continues the flow.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            checkWriteSettingsPermission(1, index);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            checkWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            checkWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Shares getTrackDescription for the track, with the station name as
                        // fallback when that text is empty; a missing playlist or item shows an
                        // error toast instead.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioTrack = playlist.getItem(index);
                            if (audioTrack != null) {
                                String trackText = getTrackDescription(audioTrack);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                                StationNames.getStationName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;

                // Groups 11 and 12 download a non-live track that needs downloading, 11 with
                // autoplay and 12 without; with no bound cache service the same request goes out
                // as a DOWNLOAD intent carrying the uri and the autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.requiresDownload() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.evvono.quran.Yoruba.translation.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.requiresDownload() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.evvono.quran.Yoruba.translation.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    result = true;
                    break;

                case 14:
                    result = true;
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    result = true;
                    break;

                // Pause (16) and stop (17) act only when the index is the current track of the
                // playlist the service is playing, so a long press on another row cannot pause the
                // track that is playing.
                case 16: {
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                    }
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Class<?> serviceClass = audioService.getClass();
                        Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this, serviceClass);
                        startService(serviceIntent);
                    }
                    result = true;
                    break;
                }

                case 17: {
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                    }
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Class<?> serviceClass = audioService.getClass();
                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            serviceClass);
                        startService(serviceIntent);
                    }
                    result = true;
                    break;
                }

                // For the current track, seeks to 0 and resets its cache index; for another track
                // it only resets the cache index, and only with a bound cache service. The list is
                // redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getItemUri(index), 0);
                            }
                            playlistChanged = true;
                        }
                        else if (audioCacheService != null){
                            audioCacheService.setIndex(playlist.getItemUri(index), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // with the uri when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.evvono.quran.Yoruba.translation.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Stores the request so it survives the permission dialog. pendingPermissionType holds the
     * menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex holds the track
     * index. Both are -1 when nothing is pending.
     */
    private void checkStoragePermission(int menuGroup, int index) {
        pendingPermissionType = menuGroup;
        pendingTrackIndex = index;
        // There are three outcomes. If the permission is already granted, the action runs now and
        // the pending state is cleared. If a rationale is due, a confirm dialog asks first.
        // Otherwise the request goes out directly. Both requests use the menu group as the request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio201249.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;

                                // Cancel, and any other button, drops the pending request so that
                                // a later result cannot act on it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                   );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroup);
            }
        } else {
            // The menu group maps to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Other values do nothing but still clear the pending state.
            switch (menuGroup) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog by the back key goes to cancelListener instead.
     */
    private void showConfirmDialog(
        String description,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(description)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group chosen earlier. An empty grantResults, as from an
        // interrupted request, counts as not granted. For example, code 2 granted sets the
        // notification sound for pendingTrackIndex.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void checkWriteSettingsPermission(int menuGroup, int index) {
        pendingPermissionType = menuGroup;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package, so the system opens the
                            // write-settings page for this app; request code 50 is the one
                            // onActivityResult checks.
                            intent.setData(Uri.parse(
                                "package:com.evvono.quran.Yoruba.translation"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
          );
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 (M) there is no runtime check for writing system settings, so the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isCachedFilePresent(String uri) {
        // False with no cache service or an empty uri; otherwise true only if the path that the
        // cache service gives for the uri exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Copies the service's current track and player state into the given playlist, then hands it to the service.
    private void syncServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds exactly the old playlist, its index is not searched
                // for; a different, non-matching playlist makes the method return without handing
                // anything over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's stored index does not point at the item it is really
                    // playing, the item is looked up in the new list, first as an item and then by
                    // uri. For example, a playing track moved from position 3 to 5 is found at 5
                    // and made current.
                    if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes on the service's player state before the service is given
                // it, so the list shows the right status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Walks the playlist off the UI thread, matching cache entries against files on disk and the
     * service's player state, and returns whether any entry changed. activity must be assigned
     * before execute, because doInBackground uses it without a check.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio201249 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;

            boolean checkExists = false;
            boolean autoDownload = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The policies are read once per run, so a change takes effect on the next
                // refresh.
                checkExists = CachePolicy.isVerifyFilesEnabled();
                autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaylistEqual =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with an empty
                    // item instead of the service's current track.
                    AudioItem currentTrack =
                        (servicePlaylistEqual) ? activity.audioService.getCurrentItem()
                                               : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each track, so cancel(true) in onStop
                        // stops the loop between two tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameItem(currentTrack);
                            boolean existsInCache = activity.audioCacheService.contains(uri);

                            if (existsInCache) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean fileExists = false;
                                    // With verification on, an entry marked downloaded whose file
                                    // has gone is set back to not downloaded.
                                    if (checkExists) {
                                        fileExists = activity.isCachedFilePresent(uri);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                CacheItem.CacheItemState itemState = item.status;
                                // With auto-download on, a QUEUED entry starts downloading if the
                                // track needs downloading and is not a live stream.
                                if (autoDownload && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (track.requiresDownload() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (itemState == CacheItem.CacheItemState.PLAYING
                                    || itemState == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING status on any track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!servicePlaylistEqual || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused; a stopped service leaves
                            // the status as it was.
                            if (servicePlaylistEqual && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        anyChanged = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        anyChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the check of downloaded files runs; play
                    // statuses are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean existsInCache = activity.audioCacheService.contains(uri);
                            if (existsInCache) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean fileExists = false;
                                    if (checkExists) {
                                        fileExists = activity.isCachedFilePresent(uri);
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // binder.service yields the service through get(), which can return null; the null
            // checks below cover that case.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null) {
                // If the service is paused on this playlist, the time text starts blinking at once
                // instead of waiting for the next Paused broadcast.
                if (isPlayingPlaylist()) {
                    AudioService.PlayerState playerState =
                        audioService.getState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                    audioService.getPlaylist();
                // A service with a matching, non-empty playlist becomes the owner: the activity
                // and the adapter switch to its instance. A service with no playlist or an empty
                // one is given ours instead. A service with a different non-empty playlist is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An autostart deferred in updateAdapter because no service was bound runs now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // Switches the cache service to this screen's own cache file each time it connects.
            audioCacheService.switchCache("Radio201249_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service plays this activity's playlist, so
            // playback from another screen does not disturb these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.evvono.quran.Yoruba.translation.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.STATE");

                // The sender must put the state name in the extra; valueOf throws on null or on an
                // unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the seek bar and the time, shows the play button and stops
                    // the blink. The title is blanked unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button and rewinds the position
                    // display while buffering.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateNowPlaying also posts progressUpdater, which keeps the time moving
                        // while playback continues.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so each row's status icon follows the
                // service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.evvono.quran.Yoruba.translation.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text; the seek bar moves only once it has been
                // looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.evvono.quran.Yoruba.translation.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String time = TimeFormatter.formatTime(currentPosition);
                    setCurrentTimeText(time);
                }
                else {
                    int currentPosition = intent.getIntExtra("com.evvono.quran.Yoruba.translation.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.formatTime(currentPosition);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.evvono.quran.Yoruba.translation.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". If the service is stopped and the title shows
                // something other than "no track", the new text is replaced by an empty title,
                // matching the Stopped handling.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState playerState =
                        audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                }
                setTrackTitle(title);
            }
            else if ("com.evvono.quran.Yoruba.translation.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evvono.quran.Yoruba.translation.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message takes the title slot; a missing message leaves the title as
                    // it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Matches both SetRingtoneService actions; neither branch does anything with the result.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvono.quran.Yoruba.translation.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evvono.quran.Yoruba.translation.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old local playlist; it can only be true while
                // audioService is set.
                boolean playlistReset = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)) {
                            playlistReset = true;
                    }
                }

                // The loaded playlist takes the stored repeat and shuffle modes, so a reload does
                // not reset what the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio201249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylistState(playlist);

                    updateAdapter();
                    // Saves the loaded playlist back through the manager right away.
                    savePlaylist();

                    // Re-hands the playlist to the service even though syncServicePlaylistState
                    // may already have done so, so that a service with no playlist also receives
                    // it.
                    if (playlistReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlayerState playerState =
                                audioService.getState();
                            if (playerState == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }

            }
            else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, for example with no saved file or one older than the maximum age,
                // falls back to a fresh expand.
                expandPlaylist();
            }
            else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistReset = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)) {
                            playlistReset = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio201249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylistState(playlist);

                    // Unlike the LOADED branch, no save is queued here; expandPlaylist already
                    // asked for one after expanding.
                    updateAdapter();

                    if (playlistReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING needs action, which is turning off the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each run shows the service position and schedules itself again 1000 ms later while the
     * service is playing; once playback stops it does not reschedule, so the chain ends by itself.
     * A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String time = TimeFormatter.formatTime(currentPosition);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String time = TimeFormatter.formatTime(currentPosition);
                        setCurrentTimeText(time);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Holds the activity only weakly, so a slow loader does not keep a destroyed activity in
     * memory; a result with no item posts a reset that dismisses the progress dialog.
     */
    private static final class StreamInfoCallback implements AsyncLoaderCallback {
        private WeakReference<Radio201249> activityRef;
        private AudioItem item;

        StreamInfoCallback(Radio201249 activity, AudioItem item) {
            this.activityRef = new WeakReference<Radio201249>(activity);
            this.item = item;
        }

        public void onLoaded(AsyncLoader loader, final LoadResult result) {
            if (activityRef != null) {
                final Radio201249 activity = activityRef.get();
                if (activity != null && activity.uiHandler != null && item != null) {
                    activity.showTrackInfo(item, result);
                }
                else if (activity != null && activity.uiHandler != null) {
                    activity.uiHandler.post(new Radio201249.ResetTrackInfoRunnable(activity));
                }
            }
        }

        public void onError(AsyncLoader loader, final Throwable error) {
            if (activityRef != null) {
                final Radio201249 activity = activityRef.get();
                if (activity != null && activity.uiHandler != null && item != null) {
                    // An error still opens the info dialog, with an empty result, so the user sees
                    // at least the title and description.
                    activity.showTrackInfo(item, LoadResult.empty());
                }
                else if (activity != null && activity.uiHandler != null) {
                    activity.uiHandler.post(new Radio201249.ResetTrackInfoRunnable(activity));
                }
            }
        }

        public void onProgress(AsyncLoader loader, int actionCode) {
        }
    }

    /**
     * Same as StreamInfoCallback, except that an error with no item goes through
     * ShowTrackErrorRunnable.
     */
    private static final class AssetInfoCallback implements AsyncLoaderCallback {
        private WeakReference<Radio201249> activityRef;
        private AudioItem item;

        AssetInfoCallback(Radio201249 activity, AudioItem item) {
            this.activityRef = new WeakReference<Radio201249>(activity);
            this.item = item;
        }

        public void onLoaded(AsyncLoader loader, LoadResult result) {
            if (activityRef != null) {
                final Radio201249 activity = activityRef.get();
                if (activity != null && activity.uiHandler != null && item != null) {
                    activity.showTrackInfo(item, result);
                }
                else if (activity != null && activity.uiHandler != null) {
                    activity.uiHandler.post(new Radio201249.ResetTrackInfoRunnable(activity));
                }
            }
        }

        public void onError(AsyncLoader loader, Throwable error) {
            if (activityRef != null) {
                final Radio201249 activity = activityRef.get();
                if (activity != null && activity.uiHandler != null && item != null) {
                    activity.showTrackInfo(item, LoadResult.empty());
                }
                else if (activity != null && activity.uiHandler != null) {
                    activity.uiHandler.post(new Radio201249.ShowTrackErrorRunnable(activity, item));
                }
            }
        }

        public void onProgress(AsyncLoader loader, int actionCode) {
        }
    }

    /**
     * Posted to the UI thread; it dismisses progress dialog 3 and clears showingTrackInfo, so no
     * info dialog is reopened later.
     */
    private static final class ResetTrackInfoRunnable implements Runnable {
        private WeakReference<Radio201249> activityRef;

        ResetTrackInfoRunnable(Radio201249 activity) {
            this.activityRef = new WeakReference<Radio201249>(activity);
        }

        @Override
        public void run() {
            if (activityRef != null) {
                Radio201249 activity = activityRef.get();
                if (activity != null) {
                    activity.showingTrackInfo = false;
                    activity.removeDialog(3);
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog, then shows the info dialog with an empty result if a track is
     * known.
     */
    private static final class ShowTrackErrorRunnable implements Runnable {
        private WeakReference<Radio201249> activityRef;
        private AudioItem item;

        ShowTrackErrorRunnable(Radio201249 activity, AudioItem track) {
            this.activityRef = new WeakReference<Radio201249>(activity);
            this.item = track;
        }

        @Override
        public void run() {
            if (activityRef != null) {
                Radio201249 activity = activityRef.get();
                if (activity != null) {
                    activity.removeDialog(3);
                    if (item != null) {
                        activity.showTrackInfo(item, LoadResult.empty());
                    }
                }
            }
        }
    }

    /**
     * The lookup is over: like showTrackInfo, it clears the task and the pending track, so a
     * recreated activity does not restart it.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * A new track's info opens at the top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops an info dialog built for an earlier track, so showDialog(2) builds it again from the
     * fields just set.
     */
    void refreshTrackInfo() {
        removeDialog(2);
    }

    /**
     * Clears the task and pending track at once on the calling thread, then fills the fields and
     * shows dialog 2 on the UI thread. An empty or null result leaves only the title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        if (result != null && result != LoadResult.empty()) {
                            String newLine = System.getProperty("line.separator");

                            // With a song title, the title becomes the track title, a blank line,
                            // then the song; for example "Station" and "Song" give "Station", an
                            // empty line and "Song" on separate lines.
                            if (result.getSongTitle().length() > 0) {
                                trackInfoTitle =
                                    item.title + newLine + newLine + result.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }

                            String status;
                            // A non-zero streamStatus reads as online; the status block then adds
                            // listener counts, peak, maximum and bitrate, one per line.
                            if (result.streamStatus != 0) {
                                status = getString(R.string.metadata_status_online);
                            }
                            else {
                                status = getString(R.string.metadata_status_offline);
                            }
                            status = status
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                            result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                            result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                            result.bitrate);
                            trackInfoShoutcast = status;
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are always cleared, so onPrepareDialog hides
                        // those sections for this dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        // A managed dialog: the first showDialog(2) calls onCreateDialog, and
                        // every call then runs onPrepareDialog, which copies these fields into the
                        // views.
                        showDialog(2);
                    }
                }
            );
        }
    }

    private boolean isNewStatus(String streamUri) {
        // A null uri counts as not new, so the lookup is skipped and empty info is shown; only a
        // uri that differs from lastBadHtml starts a network lookup.
        return (streamUri != null && !streamUri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the track;
                // without a task there is nothing to undo.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing of dialog 2. A section with empty or null text has its heading,
        // divider and text all set to GONE, so no empty header is left.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; an immediate scrollTo could be clipped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the lookup for pendingTrack each time dialog 3 is prepared. Because
            // pendingTrack is saved in the bundle, a progress dialog restored with the activity
            // starts the lookup again here.
            if (pendingTrack != null) {
                AudioItem track = pendingTrack;
                // Live streams query stream metadata for the uri; anything else reads tags from a
                // bundled asset or from a file.
                if (track.type.isLiveStream()) {
                    if (isNewStatus(track.uri)) {
                        MetadataTask.LoadCallback callback = new Radio201249LoadCallback(this, track);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;

                        task.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, LoadResult.empty());
                    }
                }
                else {
                    PodcastInfoListener callback = new Radio201249InfoListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetFolder = playlist.folder;
                            String assetPath = track.uri;
                            // Assets are opened relative to the playlist folder; for example
                            // folder "F" and uri "a.mp3" open "F/a.mp3". An empty or null folder
                            // uses the uri as it is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio201249TrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Radio201249TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from checkWriteSettingsPermission. The result code is not used;
        // canWriteSettings is read again instead, and if it is now true the storage step continues
        // with the saved group and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        // Counts as phone-capable unless telephony reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as capable.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private void setRingtone(int index, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        boolean mediaReady = Environment.MEDIA_MOUNTED.equals(status);

        if (mediaReady) {
            if (playlist != null) {
                AudioItem track = null;
                boolean isPlaylistItem =
                    playlist.isValidIndex(index);
                if (isPlaylistItem) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    // Live streams cannot become a sound, and the ringtone type needs a phone;
                    // notification and alarm sounds are allowed on devices without telephony.
                    if (track.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String description =
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String description =
                            getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, description, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The track, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService; its result comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.evvono.quran.Yoruba.translation.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra(
                            "com.evvono.quran.Yoruba.translation.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.evvono.quran.Yoruba.translation.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String description =
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, description, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * With a title, the text is the title followed by whichever of album, artist and year are
     * present, in parentheses and separated by commas: title "T", album "A" and year "Y" give "T
     * (A, Y)", and artist "R" alone gives "T (R)". The uri follows when the track allows it to be
     * shared.
     */
    private String getTrackDescription(AudioItem track) {
        String trackText = "";

        if (track != null) {
            trackText = track.title;
            if (trackText != null && trackText.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean addAlbum =
                    (album != null) && (album.length() > 0);
                boolean addArtist =
                    (artist != null) && (artist.length() > 0);
                boolean addYear =
                    (year != null) && (year.length() > 0);
                if (addAlbum || addArtist || addYear) {
                    trackText = trackText + " (";
                    if (addAlbum) {
                        trackText = trackText + album;
                        if (addArtist) {
                            trackText = trackText + ", " + artist;
                        }
                        if (addYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (addArtist) {
                        trackText = trackText + artist;
                        if (addYear) {
                            trackText = trackText + ", " + year;
                        }
                    }
                    else if (addYear) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                }
                if (track.shouldShareUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            }
            else {
                // Without a title the uri alone is used, or an empty string if there is none; the
                // result is always wrapped in the listening_to format.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = track.uri;
                }
                else {
                    trackText = "";
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Class<?> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(
                                                audioService.getPlayAction(), null,
                                                this, serviceClass);
                    // Play resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(
                        "com.evvono.quran.Yoruba.translation.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra(
                        "com.evvono.quran.Yoruba.translation.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(
                                                audioService.getPauseAction(), null,
                                                this, serviceClass);
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(
                                                audioService.getStopAction(), null,
                                                this, serviceClass);
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // If the service plays this playlist, Previous and Next are sent to it; otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(
                                                audioService.getPreviousAction(), null,
                                                this, serviceClass);
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Class<?> serviceClass = audioService.getClass();
                    Intent serviceIntent = new Intent(
                                                audioService.getNextAction(), null,
                                                this, serviceClass);
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Before the menu exists, the request is only remembered, and onCreateOptionsMenu starts
        // the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred start does not fire after
        // the work has ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is written only when
     * trackTitleView is null, which is the case after onStop, after playTrack and on first use.
     * The progress ticker starts if the service is playing.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.isTrackLoaded()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position and is shown as "0:00".
                    if (currentPosition != -1) {
                        String time = TimeFormatter.formatTime(currentPosition);
                        setCurrentTimeText(time);
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
            "com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.LOAD", null,
            this, Radio201249_PlaylistManager.class);
        serviceIntent.putExtra(
            "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME",
            "Radio201249_playlist.json");
        serviceIntent.putExtra(
            "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
            "com.evvono.quran.Yoruba.translation.Radio201249.PlaylistManager.action.SAVE", null,
            this, Radio201249_PlaylistManager.class);
        serviceIntent.putExtra(
            "com.evvono.quran.Yoruba.translation.PlaylistManager.extra.FILENAME",
            "Radio201249_playlist.json");
        // The playlist is published to the manager before the SAVE request is sent, because the
        // intent carries only the file name.
        Radio201249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The pause button shows only when playback is active and belongs to this playlist; in every
     * other case the play button shows. Exactly one of the two is visible afterwards if both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = false;
        if (isPlaying) {
            if (isPlayingPlaylist()) {
                visible = true;
            }
        }

        if (visible) {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Looks up the time view on first use, so callers need no view of their own; nothing
        // happens if the layout has no time view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it can still be saved in the
        // bundle and compared with "no track".
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

}
