/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the track,
 * the asset folder and the sound type from the intent and hands them to setSound. setSound checks
 * them, builds the media store values, opens the track through openTrack and copies it with copy.
 * It writes through the media store on Q and later, and straight into the public folder before
 * that. Success or failure always ends in exactly one broadcast, limited to this app's package.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the phone's ringtone, notification or alarm sound: copies the asset or
 * local file into the matching public folder of external storage (Ringtones, Notifications,
 * Alarms), adds it to the MediaStore flagged as that kind of sound, makes it the default and
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Keys and actions are built from this prefix so they do not collide with other apps' extras.
     */
    private static final String PREFIX = "com.evvono.quran.Yoruba.translation.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * This key does not use PREFIX, so a receiver must read it through this constant and not build
     * it.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.evvono.quran.Yoruba.translation.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted IntentService can be handed a null intent; there is then nothing to do and
        // nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is missing, the request is treated as a phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            Uri sound = setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
            // An extra, not the data: the screen's receiver filter has no data scheme to match.
            result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound);
        }
        catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to set the sound", e);
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Added in both outcomes, so a receiver knows which kind of sound succeeded or failed.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricts delivery to receivers inside this app.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Checks the input before touching storage, so a bad request fails before anything is copied
     * or inserted. The default sound is set only once the media store holds the new entry.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IllegalArgumentException("No track given");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: directory = Environment.DIRECTORY_RINGTONES; break;
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: throw new IllegalArgumentException("Unknown sound type " + type);
        }
        // The last path segment names the copy, for example "sura/001.mp3" gives "001.mp3". It is
        // used as the file name and, on Q and later, as the display name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("No file name in " + item.uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = extension != null
            ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
            item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // The type was checked above, so exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri sound;
        // Opened before either branch and closed in the finally below. If openTrack throws,
        // nothing has been opened.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder and hands a stream
                // to it. A copy this app set before is replaced, so the folder keeps one.
                String relativePath = directory + "/";
                Uri table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // Matches only entries with both this exact folder path, trailing slash included,
                // and this exact file name.
                Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] { relativePath, name }, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // A pending entry is kept from other apps until the bytes are written; it is
                // cleared once copy returns.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = resolver.insert(table, values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + relativePath + name);
                }
                // copy closes this stream; the input stays open for the finally below.
                OutputStream out = resolver.openOutputStream(sound);
                if (out == null) {
                    throw new IOException("Unable to write " + sound);
                }
                copy(in, out);
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(sound, done, null, null);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder is used as is. Otherwise it is created, and a failed mkdirs
                // is reported with the app's own message.
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                    throw new IOException(getString(R.string.ringtone_folder_error));
                }
                File file = new File(dir, name);
                // FileOutputStream overwrites an earlier file with the same name.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // Drops any older row for the same path first, so the file is listed only once.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                values.put(MediaStore.MediaColumns.DATA, path);
                // Read after the copy, so it is the size of the finished file.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                sound = resolver.insert(table, values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + path);
                }
            }
        } finally {
            in.close();
        }
        // Runs only after the input is closed and the entry exists. An insert that returned null
        // has already thrown, so the URI here is never null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }

    /**
     * Closes only the output. The input belongs to the caller, which closes it itself.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** An asset is read from the playlist's asset folder, a local file from its path. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "001.mp3", the asset read is "audio/001.mp3". An empty
            // or null folder reads the uri from the asset root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isLocalFile()) {
            Uri uri = Uri.parse(item.uri);
            return new FileInputStream(uri.getPath() != null ? uri.getPath() : item.uri);
        }
        // Any other kind of track, for example one streamed from a URL, ends as an ERROR
        // broadcast.
        throw new IllegalArgumentException("Only an asset or a local file can be set: " + item.uri);
    }
}
