/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the app-private file by
 * name, decodes it with AudioCacheMap.read and broadcasts an action ending in LOADED, ERROR or
 * CANCELLED. The file name goes with every broadcast so that receivers can match it to their
 * request.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named by FILENAME into an AudioCacheMap and broadcasts LOADED with the map
 * as AUDIO_CACHE; a file that does not exist yet gives an empty map. A file that cannot be read
 * gives ERROR, and a service destroyed during the read gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
        AudioCacheMap map;
        try {
            // getFileStreamPath resolves the name inside the app's private files folder.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(getFileStreamPath(fileName))));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                // Closing in finally releases the file even when the data is corrupt and read
                // throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is treated as an empty cache and reported as LOADED, not as an error.
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            broadcast("ERROR", fileName, null);
            return;
        }
        // Cancellation is checked only after the read, so a destroyed service still reads the
        // whole file but sends no map.
        broadcast(cancelled ? "CANCELLED" : "LOADED", fileName, cancelled ? null : map);
    }

    private void broadcast(String what, String fileName, AudioCacheMap map) {
        Intent intent = new Intent("com.evvono.quran.Yoruba.translation.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
        if (map != null) intent.putExtra("com.evvono.quran.Yoruba.translation.extra.AUDIO_CACHE", map);
        sendBroadcast(intent);
    }
}
