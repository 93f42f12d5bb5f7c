package com.melvaro.suara.burung.kutilang.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio into the public
 * folder of external storage for that kind of sound, adds the copy to MediaStore and makes it the
 * default sound of the type. Sends RINGTONE_SET when done, or ERROR with the default unchanged.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.melvaro.suara.burung.kutilang.mp3.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        String result = ERROR;
        try {
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (Exception e) {
            // The default sound is only changed once everything before it worked
            Log.w(TAG, "Could not set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies the track's audio into the public folder for the sound type.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        File file = new File(dir, new File(item.uri).getName());
        // A packaged track is opened like the player does; any other item is a local file
        InputStream source = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(item.uri);
        try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Adds the copy to MediaStore as a sound of the type and returns its content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The copy is on external storage
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A track set before keeps one row: the old row of the same file goes first
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            // A null URI would clear the default sound
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }

    /**
     * The public folder for a RingtoneManager type.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
