/*
 * Saves a cache map handed over in an intent, on the IntentService worker thread, so intents queue
 * and run one after another. The whole map is written to name.tmp beside the target and then
 * renamed over the target. A reader therefore sees either the old file or the complete new one.
 * Each outcome is broadcast with the file name.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app file named by FILENAME and broadcasts
 * SAVED, or CANCELLED when the service is destroyed before the file is in place, or ERROR. The
 * map goes to a temporary file first, so a failed save leaves the previous file as it was.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread and the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.evvono.quran.Yoruba.translation.extra.AUDIO_CACHE");
        // There is nothing usable to write, so ERROR is sent; the file name in that broadcast may
        // be null.
        if (fileName == null || fileName.length() == 0 || map == null) {
            broadcast("ERROR", fileName);
            return;
        }
        final File file = getFileStreamPath(fileName);
        // The temporary file sits in the same folder as the target, so the rename stays within one
        // file system.
        final File temp = new File(file.getPath() + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.write(out);
            } finally {
                // Closing flushes the buffer. It has to happen before the rename, or the target
                // could end up incomplete.
                out.close();
            }
            // Checked after writing but before the rename: a cancelled save removes its temporary
            // file and leaves the old file untouched.
            if (cancelled) {
                temp.delete();
                broadcast("CANCELLED", fileName);
                return;
            }
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the cleanup below.
            if (!temp.renameTo(file)) throw new IOException("Unable to replace " + file);
            broadcast("SAVED", fileName);
        } catch (IOException e) {
            // Removes any partial temporary file; deleting a file that does not exist just returns
            // false.
            temp.delete();
            broadcast("ERROR", fileName);
        }
    }

    private void broadcast(String what, String fileName) {
        Intent intent = new Intent("com.evvono.quran.Yoruba.translation.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvono.quran.Yoruba.translation.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
