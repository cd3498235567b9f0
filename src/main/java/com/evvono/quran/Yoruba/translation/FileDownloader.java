/*
 * Downloads one queued request at a time on the IntentService worker thread and reports each stage
 * as a broadcast keyed by the source URI: downloading, progress, downloaded, cancelled or error.
 * Cancel requests arrive through onStartCommand on the main thread and set shared volatile state
 * (cancelRequested, currentUri and the current listener's cancelled flag), which the worker reads
 * during and after the transfer. onHandleIntent checks the request and calls downloadFile, which
 * resolves the target path, holds a Wi-Fi lock and hands the connection from HttpUtils to
 * HttpUtils.saveToFile with a progress listener.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Source URI of the request being handled; the worker writes it at the start of each request
     * and the main thread reads it to match cancel requests, so it is volatile.
     */
    private volatile String currentUri;
    /**
     * Set from the main thread by onDestroy or a cancel intent, checked by the worker after the
     * download returns, and cleared when the next download starts.
     */
    private volatile boolean cancelRequested;
    /**
     * Listener for the current download, replaced at each start and null until the first one; both
     * cancel paths set its cancelled flag, which its onProgress hands back to HttpUtils.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Marks the running download as cancelled before the service ends, so the worker reports
        // it as cancelled rather than downloaded.
        cancelRequested = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.evvono.quran.Yoruba.translation.FileDownloader.action.CANCEL")) {
                String tmpUri = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
                // A cancel with no URI stops whatever is running; one with a URI stops it only
                // when it names the current download, and an empty URI matches nothing. Since &&
                // binds before ||, a null tmpUri never reaches length().
                if (tmpUri == null || tmpUri.length() > 0 && tmpUri.equals(currentUri)) {
                    cancelRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Only the current download stops; the queued ones still run.
                    broadcastCancelled(currentUri);
                }
            }
        }
        // Every intent, cancels included, still goes to IntentService, which queues it;
        // onHandleIntent then drops the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and carries no download.
        if ("com.evvono.quran.Yoruba.translation.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel for an earlier download does not reach this one.
        cancelRequested = false;
        currentUri = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evvono.quran.Yoruba.translation.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.evvono.quran.Yoruba.translation.extra.OVERWRITE", true);
        // A missing source or target sends an error with a localized message and starts no
        // download.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
        }
        else {
            File targetFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked only after downloadFile returns, so a cancel wins even when bytes were
            // saved; a null file means an error was already broadcast, so nothing more is sent.
            if (cancelRequested) {
                broadcastCancelled(currentUri);
            }
            else if (targetFile != null) {
                boolean autoPlay = intent.getBooleanExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", false);
                broadcastDownloaded(currentUri, targetFile.getAbsolutePath(), autoPlay);
            }
        }
    }

    /**
     * Returns the file written or kept, or null after an IOException that has been broadcast as an
     * error. A directory toPath gets a name guessed from the URI, so a URI ending in
     * /audio/track1.mp3 with directory d gives d/track1.mp3.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }
        // With overwrite off, an existing file is returned at once with no network access, and the
        // caller reports it as downloaded.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager wMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        WifiManager.WifiLock wl = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // Not reference-counted, so the one release in finally frees the lock.
                wl.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes on without the lock.
                    wl.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPathAbs = targetFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathAbs);
            // A fresh listener per download, so a cancelled flag from an earlier one does not
            // carry over.
            progressListener = new DownloadProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type matches any listed type is dropped and reported
                // through the IOException handler below.
                if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.saveToFile(connection, targetFile, progressListener);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        }
        finally {
            // Runs on every exit from the try, success, error or cancel, so the lock is not kept
            // after the download.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
        return targetFile;
    }

    /**
     * Bridges HttpUtils callbacks to broadcasts: totalBytes grows with each accumulateBytes call,
     * and onProgress sends the running count against that total, then returns the cancelled flag
     * the main thread may set at any moment.
     */
    private final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final void accumulateBytes(long numBytes) {
            totalBytes += numBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent progIntent = new Intent();
        progIntent.setAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.PROGRESS");
        progIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", fromUri);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.PROGRESS_BYTES", progressBytes);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(progIntent);
    }

    /**
     * The AUTOPLAY value from the request is passed through unchanged.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent progIntent = new Intent();
        progIntent.setAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADED");
        progIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", fromUri);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", toPath);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUTOPLAY", autoPlay);
        sendBroadcast(progIntent);
    }

    private void broadcastDownloading(String fromUri, String toPathAbs) {
        Intent progIntent = new Intent();
        progIntent.setAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.DOWNLOADING");
        progIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", fromUri);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.TO_PATH", toPathAbs);
        sendBroadcast(progIntent);
    }

    /**
     * fromUri is null when a cancel without a URI arrives before any download has started, since
     * currentUri is still unset.
     */
    private void broadcastCancelled(String fromUri) {
        Intent progIntent = new Intent();
        progIntent.setAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.CANCELLED");
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", fromUri);
        progIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(progIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent progIntent = new Intent();
        progIntent.setAction("com.evvono.quran.Yoruba.translation.FileDownloader.broadcast.ERROR");
        progIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.FROM_URI", fromUri);
        progIntent.putExtra("com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(progIntent);
    }
}
