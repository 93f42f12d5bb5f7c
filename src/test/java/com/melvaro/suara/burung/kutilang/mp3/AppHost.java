package com.melvaro.suara.burung.kutilang.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does for the app what Android does and Robolectric does not: each bindService reaches the one
 * real instance of its service, each startService (also from a PendingIntent or for the
 * foreground) is delivered to it, an IntentService runs onHandleIntent, AsyncTasks run when
 * executed, and the media framework knows the packaged tracks (their length and their ID3 tags).
 */
final class AppHost {
    /** Length of each packaged track */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric records each bindService as a start too: these intents only ever bind */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            // A new process: the broadcast manager of an earlier test goes, with its receivers
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            for (String name : app.getAssets().list("")) {
                if (name.endsWith(".mp3")) {
                    registerTags(name);
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The intents the app binds with
        AudioService player = service(AudioService.class);
        bindOnly.add(bind(new Intent("com.melvaro.suara.burung.kutilang.mp3.audio.action.START", null, app, AudioService.class)));
        bind(new Intent(player.getPlayAction(), null, app, AudioService.class));
        bindOnly.add(bind(new Intent(app, AudioCacheService.class)));
    }

    private Intent.FilterComparison bind(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            return new Intent.FilterComparison(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app as the launcher does, through the manifest's launcher intent.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(Intent extras) throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs everything that is due: main-thread work and each started service, until none is left.
     */
    void settle() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /**
     * Lets the time pass, with all that is due meanwhile.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes MediaMetadataRetriever read the ID3v2 text tags of a packaged track, as the platform's
     * decoder does.
     */
    private void registerTags(String asset) throws IOException {
        byte[] data;
        try (InputStream in = app.getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            data = out.toByteArray();
        }
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            offset = fd.getStartOffset();
        }
        DataSource source = DataSource.toDataSource("asset@" + offset);
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return;
        }
        int end = 10 + synchsafe(data, 6);
        for (int at = 10; at + 10 <= end; ) {
            String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            int size = ((data[at + 4] & 0xff) << 24) | ((data[at + 5] & 0xff) << 16)
                    | ((data[at + 6] & 0xff) << 8) | (data[at + 7] & 0xff);
            if (size <= 0) {
                break;
            }
            int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            if (key != -1) {
                String text = new String(data, at + 11, size - 1,
                        data[at + 10] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1);
                ShadowMediaMetadataRetriever.addMetadata(source, key, text.replace("\0", ""));
            }
            at += 10 + size;
        }
    }

    private static int synchsafe(byte[] data, int at) {
        return ((data[at] & 0x7f) << 21) | ((data[at + 1] & 0x7f) << 14)
                | ((data[at + 2] & 0x7f) << 7) | (data[at + 3] & 0x7f);
    }
}
