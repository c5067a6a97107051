/*
 * Checks SetRingtoneService through its intents. set starts the service with an item, the folder
 * Audio94243 and a RingtoneManager type, then waits for the first RINGTONE_SET or ERROR broadcast
 * and returns it. entry follows the default URI of a type into MediaStore and reads the file path,
 * title, and ringtone and alarm flags. Each test thus checks where the sound file landed and which
 * default it changed.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.alnolor.abuchaarwitutnnet.SetRingtoneService.";

    private AppHost host;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        broadcasts = new Broadcasts(host.app, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    private Intent set(AudioItem item, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio94243").putExtra(SERVICE + "RINGTONE_TYPE", type));
        // Only the first broadcast is returned, so each test starts the service once. setUp gives
        // every test a new recorder.
        host.waitFor("the ringtone service", () -> !broadcasts.received.isEmpty());
        return broadcasts.received.get(0);
    }

    /**
     * The MediaStore entry of the default of that type, and its file.
     */
    private Cursor entry(int type) {
        // The projection fixes the column order: 0 is the path, 1 the title, 2 IS_RINGTONE and 3
        // IS_ALARM.
        Cursor cursor = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, type),
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE,
                        MediaStore.Audio.Media.IS_ALARM}, null, null, null);
        // moveToFirst fails the test when the default URI points to no row.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void anAssetBecomesTheRingtone() {
        Intent result = set(new AudioItem("tone_a.wav", "Morning tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        Cursor ringtone = entry(RingtoneManager.TYPE_RINGTONE);
        File file = new File(ringtone.getString(0));
        // An asset is copied into the ringtones directory of external storage, and its copy has
        // the same length as the downloaded file in the next test.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), file.getParentFile());
        assertEquals(8044, file.length());
        assertEquals("Morning tone", ringtone.getString(1));
        assertEquals(1, ringtone.getInt(2));
    }

    @Test
    public void aRemoteFileIsDownloadedAndBecomesTheAlarmSound() {
        // A FILE item with an http URI is downloaded into the alarms directory. Only the alarm
        // default changes, and the ringtone default stays null.
        Intent result = set(new AudioItem("http://127.0.0.1:47613/tracks/remote_3.wav", "Remote track 3", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM);
        assertEquals(SERVICE + "RINGTONE_SET", result.getAction());
        Cursor alarm = entry(RingtoneManager.TYPE_ALARM);
        File file = new File(alarm.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_ALARMS), file.getParentFile());
        assertEquals(8044, file.length());
        assertEquals(1, alarm.getInt(3));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingAssetIsAnErrorAndChangesNoDefault() {
        Intent result = set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SERVICE + "ERROR", result.getAction());
        // The error extra uses the app-wide prefix, not the service's, and its message names the
        // asset that was not found.
        assertTrue(result.getStringExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
