/*
 * Runs each request on the IntentService worker thread. It reads the track named by the AUDIO_ITEM
 * and AUDIO_FOLDER extras from the app's assets or over HTTP, registers a copy with MediaStore,
 * and makes the new content uri the system default of the requested type. From Android Q on,
 * MediaStore creates the file and the copy is written through the content resolver. Before Q, the
 * file is written into the public folder directly and then entered with its path. The outcome is
 * broadcast as RINGTONE_SET, or as ERROR with the message.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm sound (4):
 * copies it into the matching public folder, enters it in MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra names and by the result actions this service broadcasts.
     */
    private static final String PREFIX = "com.alnolor.abuchaarwitutnnet.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means a ringtone. Any value other than notification or alarm also gets
        // the ringtone folder and flag, but the value itself is passed on unchanged to
        // setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
            }
            // Opened before the MediaStore entry, so a missing asset or a failed download throws
            // before anything is created.
            InputStream in = open(item, folder);
            // The last path segment of the uri, so "a/b/song.mp3" gives "song.mp3". Any query
            // string stays part of the name.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An unknown extension gives a null MIME type, which is stored as it is.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(flag, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the folder and hands it over to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When the insert is refused nothing is written, and the null uri is reported
                // below.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. A folder that can't be made shows up as a
                // FileNotFoundException from FileOutputStream, which ends in an ERROR broadcast.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Q, MediaStore learns where the already-written file lies through DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            error.putExtra("com.alnolor.abuchaarwitutnnet.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send(error);
        }
    }

    /**
     * An asset comes from assets/AUDIO_FOLDER, anything else is downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With no folder, the uri is a path from the assets root. With folder "music" and uri
            // "a.mp3", the path is "music/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return Playlist.openUrl(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The whole source is read into memory before the write. readAll closes in and the
            // finally closes out, so both streams end closed whether or not the copy succeeds.
            out.write(Playlist.readAll(in));
        } finally {
            out.close();
        }
    }

    private void send(Intent intent) {
        // Every category on an intent must be in a receiver's filter, so receivers of these
        // actions must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
