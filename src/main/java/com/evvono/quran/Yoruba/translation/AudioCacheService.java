/*
 * Keeps a map of audio cache items, hands downloads, deletions, saves and loads of that map to
 * other services, and turns their results into its own broadcasts. Commands come in as intents
 * through onStartCommand or as direct calls on the public methods. Results come back to three
 * receivers registered in onCreate, which update item states and broadcast again. Saving and
 * loading each track the one file name in flight, and switchCache parks the wanted file in
 * pendingFileName until the running save reports back. Status changes that the map reports to its
 * listener are broadcast and then passed to an optional outside listener.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the store interface by forwarding each call to the current map, so callers never
 * touch the map object, which a load can replace.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * File the current map was read from; stays empty until a LOADED result arrives, and
	 * switchCache and onDestroy use it to decide what to save.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save ends; set only by switchCache, and cleared when a load
	 * for it starts or finishes or when it is already loaded.
	 */
	private String pendingFileName = "";
	
	/**
	 * Starts as an empty map so store calls work before any load; the loader receiver replaces it
	 * wholesale, and onDestroy sets it to null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private CacheListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * A save result is only handled when its file name matches this one, so results for older or
	 * other saves are ignored.
	 */
	private String savingFileName;
	private boolean saving;
	/**
	 * A load result is only handled when its file name matches this one, in the same way as for
	 * saves.
	 */
	private String loadingFileName;
	private boolean loading;
	final private Handler handler = new Handler();
	
	/**
	 * Maps the downloader's progress broadcasts onto item states and broadcasts them again under
	 * this service's own actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				// Results for a file the current map does not hold are dropped, for instance a
				// download started before a load replaced the map.
				if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
					final String path = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH");
					cache.setStatus(fileName, CacheItemState.DOWNLOADING);
					broadcastDownloading(fileName, path);
				}
			}
			if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
					final String path = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH");
					// The downloaded flag is set before the status, so it is already true when the
					// DOWNLOADED change reaches the listener.
					cache.setDownloaded(fileName, true);
					cache.setStatus(fileName, CacheItemState.DOWNLOADED);
					// The autoplay flag given to download() travels through the downloader and is
					// passed on here unchanged.
					final boolean autoplay = intent.getBooleanExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false);
					broadcastDownloaded(fileName, path, autoplay);
				}
			} else if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
					cache.setStatus(fileName, CacheItemState.CANCELLED);
				}
			} else if ("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
					cache.setStatus(fileName, CacheItemState.ERROR);
					final String errorMsg = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE");
					// A non-empty message goes out in the FILE extra through the one-argument
					// overload; otherwise FILE is empty.
					if (errorMsg != null && errorMsg.length() > 0) {
						broadcastError(errorMsg);
					} else {
						broadcastError(); 
					}
				}				
			}
		}
	}
	
	/**
	 * All three outcomes end a save the same way: the save state is cleared and, if a switch is
	 * waiting, the pending file's load starts, so even a failed save goes on to load the new file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastSaved(fileName);
					saving = false;
					savingFileName = "";
					// loadCache clears the pending name itself when it starts a load; clearing it
					// again below also drops it when loadCache returns early because that file is
					// already loading.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * Installs a freshly loaded map, or on cancel or error ends the load and keeps the previous
	 * map and loadedFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					// The extra must hold an AudioCacheMap; it replaces the old map entirely, so
					// states of downloads held only in the old map are no longer seen.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.evvono.quran.Yoruba.translation.extra.AUDIO_CACHE");
					// The switch this load served is done, so no further load for it is needed.
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					
					// The listener belongs to the map object, so the new map needs the same
					// forwarding listener that onCreate gave the first one.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String fileName, CacheItemState status) {
							// Broadcast every status change.
							broadcastStatus(fileName, status);
							if (listener != null) listener.onStatusChanged(fileName, status);
						}
					});

					broadcastLoaded(fileName);
					loading = false;
					loadingFileName = "";					
				}
			} else if ("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
		
	}

	/**
	 * Prepares the map and registers the three receivers; each receiver is created only while its
	 * field is null, so nothing is registered twice.
	 */
	@Override
	public void onCreate() {
		// Asking for it makes the system create the app's external cache folder, which the cache
		// map's paths lie in and which the app itself may not create from Android 11 on.
		getExternalCacheDir();
		// Initialize cache if needed.
		if (cache == null || cache == AudioCacheMap.NONE) {
			// A null map or the NONE map is replaced by a new empty one before the listener is
			// attached.
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String fileName, CacheItemState status) {
				// Broadcast every status change.
				broadcastStatus(fileName, status);
				if (listener != null) listener.onStatusChanged(fileName, status);
			}
		});
		
		// Register receiver for the file downloader broadcasts.
		if (downloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADING");
		    filter.addAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.ERROR");
		    // An intent matches only if the filter holds every category the intent carries, and
		    // the broadcasts here carry CATEGORY_DEFAULT.
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);			
		}
		
		if (saverReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast.SAVED");
		    filter.addAction("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast.CANCELLED");
		    filter.addAction("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver();
		    if (saverReceiver != null) {
		    	registerAppReceiver(saverReceiver, filter);
		    	// Save tracking is reset along with registration, so no earlier save name blocks
		    	// the first saveCache.
		    	saving = false;
		    	savingFileName = "";
		    }
		}
		
		if (loaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast.LOADED");
		    filter.addAction("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast.CANCELLED");
		    filter.addAction("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    loaderReceiver = new AudioCacheLoaderReceiver();
		    if (loaderReceiver != null) {
		    	registerAppReceiver(loaderReceiver, filter);
		    	loading = false;
		    	loadingFileName = "";
		    }
		}
	}

	/**
	 * From Android 13 a runtime receiver takes an export flag; NOT_EXPORTED limits it to
	 * broadcasts from this app, and earlier versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each command intent must carry an action; actions not listed below fall through and do
		// nothing.
		final String action = intent.getAction();
		
		if (action.equals("com.evvono.quran.Yoruba.translation.AudioCache.action.START")) {
			// Start action does nothing.
		}
		else if (action.equals("com.evvono.quran.Yoruba.translation.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
            // A missing or empty name falls back to this default cache file, and LOAD_CACHE below
            // uses the same default.
            if (fileName == null || fileName.length() == 0) fileName = "com.evvono.quran.Yoruba.translation_cache.dat";
            saveCache(fileName);
		}
		else if (action.equals("com.evvono.quran.Yoruba.translation.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.evvono.quran.Yoruba.translation_cache.dat";
            loadCache(fileName);
		}
		else if (action.equals("com.evvono.quran.Yoruba.translation.AudioCache.action.SET_ITEM")) {
			// Set item action does nothing.
		}
		else if (action.equals("com.evvono.quran.Yoruba.translation.AudioCache.action.DOWNLOAD")) {
			// The boolean result is dropped here, so callers using intents learn the outcome only
			// from broadcasts.
			download(
					intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI"),
					intent.getBooleanExtra("com.evvono.quran.Yoruba.translation.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false)
					);
		}
		else if (action.equals("com.evvono.quran.Yoruba.translation.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI"));
		}
		
		// The system is not asked to recreate the service with these commands if it kills it.
		return START_NOT_STICKY;	
	}
	
	/**
	 * Saves the current cache to the given file.
	 * @param fileName The name of the file to save to. The save only starts if the cache is not already
	 * being saved to that file.
	 */
	final void saveCache(String fileName) {
		// A second save to the file already being saved is ignored, while a save to another file
		// replaces savingFileName, so only the newer save's result is then handled.
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map goes to the saver as a parcelable extra; the cast throws if the store is not an
		// AudioCacheMap.
		intent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
		// The tracking fields are set before the service starts, so the result can always be
		// matched against them.
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}
	
	/**
	 * Asks the loader service to read a map from fileName; the outcome arrives in
	 * AudioCacheLoaderReceiver, and a repeat request for the file already loading is ignored.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		
		// Cancel pending action if needed.
		if (fileName.equals(pendingFileName)) pendingFileName = ""; 
	}
	
	/**
	 * Loads the cache of the given file, saving the currently loaded cache first when it belongs to another file.
	 */
	public final void switchCache(String fileName) {
		// An empty name does nothing; with nothing loaded yet, the new file is loaded at once and
		// the unsaved in-memory map is discarded.
		if (fileName.length() <= 0) return;

		// Save current cache and load new cache if needed and the cache is not of the desired file.
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(fileName);
		}
		else {
			// A cache is loaded; switch only if it is not the cache we are interested in.
			if (!fileName.equals(loadedFileName)) {
				// Example: with a.dat loaded, switchCache("b.dat") sets pending to b.dat and saves
				// a.dat; when SAVED, CANCELLED or ERROR arrives for a.dat, the saver receiver
				// calls loadCache("b.dat").
				pendingFileName = fileName;
				saveCache(loadedFileName);
			}
			else {
				// The wanted file is already loaded, so any earlier pending switch is dropped.
				pendingFileName = "";
			}
		}			
		
	}

	/**
	 * Returns true when the file is already on disk or a download was queued, and false for an
	 * empty or null uri, a null map or no network.
	 */
	public final boolean download(String uri, boolean overwriteFlag, final boolean autoplay) {
		if (cache == null || uri == null || uri.length() <= 0) return false;
		// Check if request physically exist in cache and not overwritten.
		if (!overwriteFlag && cache.isCached(uri)) {
			// Verify file physically exist.
			final String path = cache.getFilePath(uri);
			// The map may mark an item cached while its file is gone; in that case the code falls
			// through and downloads it again.
			if ((new File(path)).exists()) {
				// No download is needed, so the item goes to READY and ALREADY_IN_CACHE carries
				// the same extras a finished download would.
				cache.setStatus(uri, CacheItemState.READY);
				broadcastAlreadyInCache(uri, path, autoplay);
				return true;
			}
		}
		
		// Without a connection nothing is queued and the item's state is left as it was.
		if (NetworkUtil.isConnected(this)) {
			// QUEUED is set first, so its broadcast goes out before the downloader reports
			// DOWNLOADING.
			cache.setStatus(uri, CacheItemState.QUEUED);
			(new File(cache.getCacheDirectory())).mkdirs();
			// The path is stored on the item first, so the TO_PATH extra below can be read back
			// through getFilePath.
			String path = cache.computePath(uri);
			cache.setPath(uri, path);
	        Intent msgIntent = new Intent(this, FileDownloader.class);
	        msgIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", uri);
	        msgIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", cache.getFilePath(uri));
	        msgIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.ACCEPT_HEADER", "audio/*");
	        msgIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", autoplay);
	        // A forced download replaces a file already on disk; otherwise the downloader keeps it.
	        msgIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.OVERWRITE", overwriteFlag);
	        ArrayList<String> types = new ArrayList<String>();
	        types.add("text/html");
	        msgIntent.putStringArrayListExtra("com.evvono.quran.Yoruba.translation.extra.UNACCEPTABLE_MIME_TYPES", types);
	        startService(msgIntent);
			return true;
		}
		return false;
	}

	/**
	 * Sends a cancel only for an item in DOWNLOADING; its CANCELLED result comes back through
	 * FileDownloaderReceiver and sets the item's state.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() <= 0) return;
		final CacheItemState status = cache.getStatus(uri);
		if (status != CacheItemState.QUEUED) {
			// Only a running download is cancelled.
			if (status == CacheItemState.DOWNLOADING) {
		        Intent cancelIntent = new Intent("com.evvono.quran.Yoruba.translation.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		        cancelIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", uri);
		        startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Returns false for bad input, a null map, no network or an item that is not cached; otherwise
	 * returns true, and the outcome of an actual deletion is reported later by broadcast.
	 */
	public final boolean deleteCachedFile(final String fileName) {
		if (cache == null || fileName == null || fileName.length() <= 0 || !NetworkUtil.isConnected(this) || !cache.isCached(fileName)) return false;
		final String path = cache.getFilePath(fileName);
		// An item with no stored path counts as done, and its state is left unchanged.
		if (path == null || path.length() <= 0) return true;
		final File file = new File(path);
		if (file.exists()) {
		    // FileDeleter gets the path, and its callback reports whether the file was removed;
		    // the map is only updated in that callback.
		    FileDeleter runner = new FileDeleter(new FileDeleter.DeleteCallback() {
		    	@Override
		    	public void onResult(boolean results) {
					// The map is gone once the service has been destroyed.
					if (cache == null) return;
					if (results) {
						cache.setDownloaded(fileName, false);
						cache.setStatus(fileName, CacheItemState.READY);
						broadcastDeleted(fileName, path);
					}
					else {
						// This error carries the file in FILE and the message in ERROR_MESSAGE,
						// unlike the overloads that use FILE for the message or leave it empty.
						broadcastError(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
					}
		    	}
		    });
		    runner.execute(path);	
		    return true;
		}
		else {
			// The file is already gone, so the item is reset at once and no DELETED broadcast is
			// sent.
			cache.setDownloaded(fileName, false);
			cache.setStatus(fileName, CacheItemState.READY);
			return true;
		}
	}
	
	/**
	 * Each store method from here on forwards to the current map; once onDestroy has set it to
	 * null, reads return "", -1, false, NONE or CacheItem.none() and writes do nothing.
	 */
	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final CacheItem getItem(String fileName) {
		if (cache != null) {
			return cache.getItem(fileName);
		}
		return CacheItem.none();
	}

	@Override
	public final boolean contains(String fileName) {
		if (cache != null) {
			return cache.contains(fileName);
		}
		return false;
	}

	@Override
	public final boolean isCached(String fileName) {
		if (cache != null) {
			return cache.isCached(fileName);
		}
		return false;
	}

	@Override
	public final void setDownloaded(String fileName, boolean value) {
		if (cache != null) {
			cache.setDownloaded(fileName, value);
		}
	}

	@Override
	public final int getIndex(String fileName) {
		if (cache != null) {
			return cache.getIndex(fileName);
		}
		return -1;
	}

	@Override
	public final void setIndex(String fileName, int index) {
		if (cache != null) {
			cache.setIndex(fileName, index);
		}
	}

	@Override
	public final CacheItemState getStatus(String fileName) {
		if (cache != null) {
			return cache.getStatus(fileName);
		}
		return CacheItemState.NONE;
	}

	@Override
	public final void setStatus(String fileName, CacheItemState status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	@Override
	public final void setStatusAt(String fileName, int index, CacheItemState status) {
		if (cache != null) {
			cache.setStatusAt(fileName, index, status);
		}
	}

	@Override
	public final void setPath(String key, String path) {
		if (cache != null) {
			cache.setPath(key, path);
		}
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	@Override
	public final String computePath(String uri) {
		if (cache != null) {
			return cache.computePath(uri);
		}
		return "";
	}
	
	/**
	 * The outside listener is kept on the service rather than on the map, so it still hears
	 * changes after a load replaces the map.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receivers are unregistered first, so the result of the final save below is never handled
	 * here.
	 */
	@Override
    public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Runs after savingFileName was cleared, so the duplicate check cannot block it, and
		// before cache is set to null, since saveCache reads the map; an empty loadedFileName
		// makes it return at once.
		saveCache(loadedFileName);
		
		if (cache != null) {
			// Detaching the listener stops anything the map reports later from being broadcast.
			cache.setListener(null);
		}
		cache = null;
    }
	
	@Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
 
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }
    
	final void broadcastStatus(String fileName, CacheItemState status) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.STATUS_CHANGE");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as the enum constant's name, so receivers get a String rather than
		// the enum.
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.STATUS", status.name());
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILE", fileName);
		sendBroadcast(newIntent);
	}

	/**
	 * The saver and loader receivers both use this action, so the action alone does not tell a
	 * cancelled save from a cancelled load.
	 */
	final void broadcastCancelled(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.CANCELLED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
		sendBroadcast(newIntent);
	}

	/**
	 * The FILE extra is present but empty, as the no-message case in FileDownloaderReceiver
	 * expects.
	 */
	final void broadcastError() {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILE", "");
		sendBroadcast(newIntent);
	}

	// The error message is sent in the file extra.
	private void broadcastError(String errorMsg) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILE", errorMsg);
		sendBroadcast(newIntent);
	}

	private void broadcastError(String fileName, String errorMsg) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE", errorMsg);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILE", fileName);
		sendBroadcast(newIntent);
	}

	private void broadcastDownloading(String uri, String path) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DOWNLOADING");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", uri);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", path);
		sendBroadcast(newIntent);
	}

	private void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DOWNLOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", uri);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", path);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", autoplay);
		sendBroadcast(newIntent);
	}

	/**
	 * Carries the same extras as the DOWNLOADED broadcast, so a receiver can handle a cached file
	 * and a fresh download alike.
	 */
	private void broadcastAlreadyInCache(String uri, String path, boolean autoplay) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.ALREADY_IN_CACHE");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", uri);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", path);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", autoplay);
		sendBroadcast(newIntent);
	}

	private void broadcastDeleted(String uri, String path) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.DELETED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", uri);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", path);
		sendBroadcast(newIntent);
	}

	/**
	 * Sent only when the result matches savingFileName, before the save state is cleared and any
	 * pending load starts.
	 */
	private void broadcastSaved(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.SAVED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
		sendBroadcast(newIntent);
	}

	/**
	 * Sent after the new map has its listener, so later changes in the loaded map are broadcast as
	 * well.
	 */
	private void broadcastLoaded(String fileName) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.evvono.quran.Yoruba.translation.AudioCache.broadcast.LOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
		sendBroadcast(newIntent);
	}
}
