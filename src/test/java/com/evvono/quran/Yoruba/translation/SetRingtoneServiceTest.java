/*
 * Each test starts SetRingtoneService with an intent that carries an AudioItem, its asset folder
 * and a RingtoneManager type, pumps it, and reads the last broadcast. On success, the asset's
 * bytes must be copied into a MediaStore entry that becomes the default sound of that type and is
 * flagged as that kind only. A null item or a missing asset must broadcast the error action and
 * leave the default as it was.
 */
package com.evvono.quran.Yoruba.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PKG = "com.evvono.quran.Yoruba.translation";
    /**
     * Asset folder of the test tracks; a track's path is this folder, "/" and the file name.
     */
    private static final String FOLDER = "Radio201249/radio_playlist_716871_644395_201249";

    private static Playlist assetTracks(String... files) {
        // Every file becomes an asset track titled "Title n" by its index; the titles array is
        // passed for two of addTracks' arguments.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("tracks", "Tracks");
        builder.folder = FOLDER;
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    private static Intent ringtoneIntent(Application app, AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // Extra keys are the package prefix plus the service name plus the field; the item may be
        // null for the error case.
        intent.putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private static Intent lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast belongs to the intent just pumped; if nothing was broadcast,
        // get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void ringtoneServiceSetsAnAssetAsEachKindOfSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        AudioItem track = assetTracks("track1.mp3").getItem(0);
        byte[] asset = read(app.getAssets().open(FOLDER + "/track1.mp3"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        // Expected RELATIVE_PATH for each type, aligned by index with types and flags.
        String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };

        for (int t = 0; t < types.length; t++) {
            app.startService(ringtoneIntent(app, track, types[t]));
            // pump delivers the intent and finishes its work before the broadcast is read.
            host.pump();
            Intent done = lastBroadcast(app);
            assertEquals(PKG + ".SetRingtoneService.RINGTONE_SET", done.getAction());
            assertTrue(done.hasCategory(Intent.CATEGORY_DEFAULT));
            Uri sound = done.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The picked uri must now be the default sound for that type.
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, types[t]));
            // The stored content must match the asset byte for byte.
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(folders[t], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                for (int f = 0; f < flags.length; f++) {
                    // Exactly one flag is 1: the one whose index matches the type.
                    assertEquals(flags[f], f == t ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
        }
    }

    @Test
    public void ringtoneServiceReportsAMissingTrackOrAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        Intent noItem = ringtoneIntent(app, null, RingtoneManager.TYPE_RINGTONE);
        Intent noAsset = ringtoneIntent(app, assetTracks("missing.mp3").getItem(0), RingtoneManager.TYPE_ALARM);
        for (Intent intent : new Intent[] { noItem, noAsset }) {
            app.startService(intent);
            host.pump();
            // Each failure ends with the error broadcast rather than RINGTONE_SET.
            assertEquals(PKG + ".SetRingtoneService.ERROR", lastBroadcast(app).getAction());
        }
        // The alarm default stays unset after the failed alarm request.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
