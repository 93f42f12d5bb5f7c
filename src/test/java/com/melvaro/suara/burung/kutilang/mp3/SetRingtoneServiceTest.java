/*
 * Tests SetRingtoneService against a small MediaStore provider registered under MediaStore's
 * authority, with external storage mounted and write permission granted so the service can copy an
 * asset into the public ringtones folder. Each test starts the service, either from a row's
 * context menu or with a direct intent, then settles and checks four things: the copied bytes, the
 * provider's rows, the system default for that sound type and the RINGTONE_SET or ERROR
 * broadcasts.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A track becomes the ringtone through its row's context menu; setting it again keeps one
 * MediaStore row; a track that cannot be copied sends ERROR and leaves the default as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private AppHost host;
    private MediaRows media;

    /**
     * MediaStore as an app targeting API 28 sees it: rows name their file in _data.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Inserted values in insertion order; deleting removes them, so the size is the live row
         * count.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Uri returned by the latest insert, which the tests compare with the system default.
         */
        Uri last;

        @Override
        public Uri insert(Uri table, ContentValues values) {
            rows.add(values);
            // Ids are the row count plus 100, so the first row gets 101; when a file's row is
            // deleted and inserted again, the new row is 101 again.
            last = ContentUris.withAppendedId(table, 100 + rows.size());
            return last;
        }

        @Override
        public int delete(Uri table, String selection, String[] args) {
            int before = rows.size();
            // Only the exact selection "_data=?" deletes, removing rows whose _data equals
            // args[0]; any other selection removes nothing and returns 0.
            rows.removeIf(row -> selection.equals(MediaStore.MediaColumns.DATA + "=?")
                    && args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Queries find nothing here.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        host = new AppHost();
        // Resolver calls to MediaStore Uris now reach this MediaRows instance, whose rows the
        // tests inspect.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // A mounted state plus the write permission let the service write to the public ringtones
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setsTheRingtoneFromTheRowMenu() throws Exception {
        Audio541944 screen = host.<Audio541944>launch(null).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Picks the ringtone entry from the first row's context menu, as a user would.
        AppHost.pickFromRowMenu(screen, list.getChildAt(0), R.string.audio_context_menu_ringtone);
        host.settle();

        // The copy keeps the asset's file name inside the public ringtones directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "kutilang_pagi.mp3");
        try (InputStream asset = screen.getAssets().open("kutilang_pagi.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertEquals(1, media.rows.size());
        assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone now points at the row the service inserted.
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void settingATrackAgainReplacesItsRow() {
        List<String> sent = listen();
        set("kutilang_gacor.mp3", RingtoneManager.TYPE_NOTIFICATION);
        set("kutilang_gacor.mp3", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET), sent);
        assertEquals(1, media.rows.size());
        // The remaining row is flagged as a notification sound and is the default.
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetSendsErrorAndKeepsTheDefault() {
        // An earlier alarm default that a failed copy must not change.
        String before = "content://media/external/audio/media/7";
        Settings.System.putString(host.app.getContentResolver(), Settings.System.ALARM_ALERT, before);
        List<String> sent = listen();
        set("missing.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ERROR), sent);
        assertEquals(before, Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
        // No row is inserted for an asset that could not be copied.
        assertTrue(media.rows.isEmpty());
    }

    /**
     * Sends an asset AudioItem with an empty folder and a RingtoneManager type, then settles so
     * the service has finished.
     */
    private void set(String asset, int type) {
        AudioItem item = new AudioItem();
        item.uri = asset;
        item.type = AudioItem.Type.ASSET;
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        host.settle();
    }

    /**
     * Registered before the service runs, so no broadcast is missed; the list fills in arrival
     * order.
     */
    private List<String> listen() {
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        return sent;
    }
}
