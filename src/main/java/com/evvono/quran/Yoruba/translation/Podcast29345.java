/*
 * The screen, the playlist manager service and the episode screen pass lists through the manager's
 * static current playlist, never through intent extras. onCreate asks the service to load the
 * saved list. The receiver, registered between onStart and onStop, takes the result broadcasts,
 * and a NOT_LOADED answer leads to an expand-and-save request whose result arrives the same way.
 * Track info uses two managed dialogs: preparing dialog 3 starts a background lookup, whose result
 * is posted to the UI thread, fills the trackInfo fields and shows dialog 2. Those fields and the
 * pending track survive recreation through the saved state.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Podcast episode list. The feed is loaded from its saved file through
 * Podcast29345_PlaylistManager, or expanded from the track resources and saved when no fresh file
 * exists. A tap opens the episode screen; a long press offers the episode's track info (progress
 * dialog 3, info dialog 2).
 */
public class Podcast29345 extends AndromoActivity
    implements PodcastAdapter.ItemClickListener, PodcastAdapter.ItemLongClickListener {

    /**
     * Both the load and the expand-and-save requests name this file, so a list saved after
     * expanding is the one later loads read.
     */
    private static final String PLAYLIST_FILENAME = "Podcast29345_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a saved list older than that is answered with
     * NOT_LOADED, which triggers a new expand.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Null until the first LOADED or EXPANDED broadcast; onRestart uses null to tell that no
     * result has arrived yet.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread,
     * where dialogs and fields may be touched.
     */
    private final Handler uiHandler = new Handler();

    // Track Info dialog
    private View trackInfoView;
    /**
     * Saved and restored with the instance state, so dialog 2 redraws with the same content and
     * scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Set when the track info item is chosen and cleared by hideTrackInfoLoading once the lookup
     * ends.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup; it is cancelled when dialog 3 is cancelled or the screen is destroyed.
     */
    AsyncLoader trackInfoTask;
    /**
     * The stream URL whose status page was bad, kept by PodcastTrackCallback; that stream is not
     * looked up again.
     */
    volatile String lastErrorHtml;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast29345_activity_title);
    }

    @Override
    protected final void setMainLayout() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's own size does not depend on its rows, so list changes skip relayout of
        // the recycler itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // These keys must match the ones onSaveInstanceState writes; a missing key gives null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastErrorHtml");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // A request already running delivers the list by broadcast. A screen restored with track
        // info takes the saved list whatever its age, so the feed is not fetched again under it.
        if (!Podcast29345_PlaylistManager.isLoading(this)) {
            loadPlaylist((showingTrackInfo || pendingTrack != null) ? 0L : MAX_PLAYLIST_AGE_MILLIS);
        }

        AdHelper.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps the receiver from being registered twice; onStop unregisters it and
        // sets the field back to null.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                Podcast29345_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Podcast29345_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Podcast29345_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            // Broadcasts carrying the default category still match; a broadcast with no category
            // matches anyway.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A result broadcast while the screen was stopped was missed: the list is asked for again.
        if (playlist == null && !Podcast29345_PlaylistManager.isLoading(this)) {
            loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled lookup delivers no result, so no callback reaches a finished screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Left out when null, so the restored value is null again.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The scroll position is read only while dialog 2 is showing; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
            }
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastErrorHtml", lastErrorHtml);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.createOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when there is no saved list
     * or it is older than maxAgeMillis.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(Podcast29345_PlaylistManager.ACTION_LOAD, null,
            this, Podcast29345_PlaylistManager.class);
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        // The reply comes as a broadcast to the receiver registered in onStart, not as a return
        // value.
        startService(serviceIntent);
    }

    /**
     * Asks the manager to build the list from the track resources (the feed becomes its
     * episodes) and to save it. The empty template names the episode screen as its owner.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(Podcast29345_PlaylistManager.ACTION_EXPAND, null,
            getApplicationContext(), Podcast29345_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The template's playback settings are automatic order, sequential play and repeat off.
        builder.playbackOrder = Playlist.PlaybackOrder.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Podcast29345_Episode.class.getName();
        // The manager reads the template when it starts, so it is set first.
        Podcast29345_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids are sent; the service reads the arrays itself.
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_FILES_RES_ID,
            R.array.Podcast29345_track_files);
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_TITLES_RES_ID,
            R.array.Podcast29345_track_titles);
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
            R.array.Podcast29345_track_descriptions);
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
            R.array.Podcast29345_track_types);
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving the expanded list means a load within the next day finds it and does not expand
        // again.
        serviceIntent.putExtra(Podcast29345_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(serviceIntent);
    }

    private void updateAdapter() {
        // The adapter is created with the first list; later lists are swapped in through
        // setPlaylist, which rebinds every row.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The activity serves as both the tap listener and the long-press listener.
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist));
        }
        else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * The episode screen takes the manager's current playlist and the TRACK_INDEX extra.
     */
    @Override
    public final void onTrackSelected(int index) {
        // The check drops a position that no longer exists after the list was replaced.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Set before startActivity so the episode screen finds this list when it starts.
            Podcast29345_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(this, Podcast29345_Episode.class);
            intent.putExtra("TRACK_INDEX", index);
            startActivity(intent);
        }
    }

    /**
     * The item carries the track index as its id and 6 (track info) as its group.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        AudioItem track = (playlist != null) ? playlist.getItem(index) : null;
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups go to the base class.
        if (item.getGroupId() == 6) {
            // Showing dialog 3 starts the lookup for pendingTrack. A track gone from a list
            // replaced meanwhile leaves it null, which ends in the error toast.
            pendingTrack = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
            // onCreateDialog builds dialog 3 only the first time, while onPrepareDialog runs on
            // every showing and starts the lookup there.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in trackInfoView so refreshTrackInfoViews and onSaveInstanceState can reach
                // the dialog's views; it is inflated without a parent because the dialog supplies
                // one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops a later recreation from refreshing dialog 2,
                            // or from loading the saved list without an age limit.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                // The back key cancels it, which triggers the cancel listener below.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        hideTrackInfoLoading();
                        // Dropping the managed dialog means it is not restored after recreation,
                        // and it is built anew next time.
                        removeDialog(3);
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the lookup for pendingTrack: a live stream's status page (unless
     * its page was bad before), an asset's tags, or the tags of a file or URL. Without a track to
     * look up, only the title and description show, or the error toast when the track is gone.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                // The fields are written only when a result is held, for example after dialog 2
                // comes back on recreation.
                refreshTrackInfoViews();
            }
        }
        else if (id == 3) {
            // Copied to a local because the lookup's callbacks clear pendingTrack through
            // hideTrackInfoLoading.
            final AudioItem track = pendingTrack;
            if (track == null) {
                uiHandler.post(new PodcastToastRunnable(this));
            }
            else if (track.type.isLiveStream()) {
                // Once a stream's URL is stored in lastErrorHtml, asking again for that stream
                // shows only its title and description.
                if (track.uri != null && !track.uri.equals(lastErrorHtml)) {
                    MetadataTask task = new MetadataTask(streamErrorCallback,
                        new PodcastTrackCallback(this, track));
                    trackInfoTask = task;
                    // Stored before execute, so a cancel arriving while the task runs reaches it.
                    task.execute(track.uri);
                }
                else {
                    uiHandler.post(new PodcastFallbackRunnable(this, track));
                }
            }
            else if (track.isAsset()) {
                // Asset tracks live under the playlist folder; one that cannot be opened shows
                // its title and description only.
                String assetPath = track.uri;
                if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
                    // or empty folder leaves the uri as it is.
                    assetPath = playlist.folder + "/" + assetPath;
                }
                try {
                    // openFd also throws for an asset stored compressed, which falls back the same
                    // way.
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    AssetInfoTask task = new AssetInfoTask(new PodcastInfoCallback(this, track));
                    trackInfoTask = task;
                    task.execute(afd);
                }
                catch (IOException e) {
                    uiHandler.post(new PodcastFallbackRunnable(this, track));
                }
            }
            else {
                // Tracks that are neither live streams nor assets have their tags read from their
                // uri.
                FileMetadataTask task = new FileMetadataTask(new PodcastInfoCallback(this, track));
                trackInfoTask = task;
                task.execute(track.uri);
            }
        }
    }

    /**
     * PodcastTrackCallback shows a stream's status and keeps the URL of a bad status page; a
     * failed lookup then ends here, in the error toast.
     */
    private final AsyncLoaderCallback streamErrorCallback = new AsyncLoaderCallback() {
        public void onLoaded(AsyncLoader loader, LoadResult result) {
        }

        public void onError(AsyncLoader loader, Throwable error) {
            // Clears the pending state before the toast, so saved state does not restart the
            // failed lookup.
            hideTrackInfoLoading();
            uiHandler.post(new PodcastToastRunnable(Podcast29345.this));
        }

        public void onProgress(AsyncLoader loader, int actionCode) {
        }
    };

    /**
     * The lookup is over: nothing is pending any more, so a saved state does not restart it.
     */
    void hideTrackInfoLoading() {
        // Called on success, error and cancel alike.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * A new track's info opens at the top.
     */
    void prepareTrackInfoDialog() {
        // Restored scroll positions bypass this, since only showTrackInfo calls it.
        trackInfoScrollY = 0;
    }

    /**
     * Writes the track info fields into dialog 2's view (onPrepareDialog calls it on every
     * showing). An empty value hides its heading, line and text; an empty title shows the
     * no-title text.
     */
    void refreshTrackInfoViews() {
        // Dialog 2 may not have been built yet, and then there is nothing to write.
        if (trackInfoView == null) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
            trackInfoDescription);
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            // Posted, so it runs once the dialog has laid out its content.
            scrollView.post(new Runnable() {
                public void run() {
                    // Reads the field when it runs: 0 for a new track, or the restored position
                    // after recreation.
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /**
     * Example: an empty artist hides artist_heading, artist_line and artist_text together; a
     * non-empty one shows all three and sets the text.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        boolean show = value != null && value.length() > 0;
        for (int viewId : new int[] {headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(viewId);
            if (view != null) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (show && text != null) {
            text.setText(value);
        }
    }

    /**
     * Shows a live stream's status page result in dialog 2. It may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        uiHandler.post(new Runnable() {
            public void run() {
                // Closes and drops the progress dialog before dialog 2 replaces it.
                removeDialog(3);
                hideTrackInfoLoading();
                prepareTrackInfoDialog();
                trackInfoTitle = item.title;
                // Emptied first, so an empty result never shows the previous track's stream
                // status.
                trackInfoShoutcast = "";
                // Only the shared empty result (by identity) means no data.
                if (result != null && result != LoadResult.empty()) {
                    // The platform line separator joins the status lines.
                    String newLine = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // Example: title "Episode 1" and song "Live" give "Episode 1", a blank
                        // line, then "Live".
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    }
                    // A streamStatus of 0 reads as offline, and any other value reads as online.
                    trackInfoShoutcast = getString(result.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + newLine + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                        + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + newLine + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // A stream has no tags, so these are cleared and their sections hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                // showingTrackInfo is already true here, so the onPrepareDialog run for dialog 2
                // writes these fields into the view.
                showDialog(2);
            }
        });
    }

    /**
     * Loaded and expanded lists replace the shown one; when no saved list can be loaded, the
     * feed is expanded and saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every NOT_LOADED answer starts an expand, which also saves the result.
            if (Podcast29345_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else {
                // The list comes from the manager's static current playlist, not from the intent;
                // null keeps the list already shown.
                Playlist newPlaylist = Podcast29345_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    updateAdapter();
                }
            }
        }
    }
}
