/*
 * Launches the manifest's launcher activity on an AppHost and prints the toolbar title, each
 * laid-out list row and the control bar. It then replays the comma-separated taps from the taps
 * system property. After each tap it settles the host and prints the control bar, any activity
 * sent and any toast. Finally it draws the window's decor view into a bitmap and writes it as a
 * PNG.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): launches the main screen on the Robolectric host, prints what it
 * shows and writes a picture of it to target/app-screen.png.
 * Run with: mvn -q test -Dtest=AppLauncher [-Dtaps=row2,wait:1000,pause,play,next,menu:share,...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The host must exist before launch, since its constructor clears static app state and
        // makes the services, track lengths and tags known.
        AppHost host = new AppHost();
        Audio541944 screen = host.<Audio541944>launch(null).get();

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so rows off screen are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        printControlBar(screen);

        // What a user does next, e.g. -Dtaps=row2,wait:1000,pause,menu:share
        for (String tap : System.getProperty("taps", "").split(",")) {
            // rowN counts from 1, so row2 clicks child index 1 among the laid-out rows.
            if (tap.startsWith("row")) {
                list.getChildAt(Integer.parseInt(tap.substring(3)) - 1).performClick();
            } else if (tap.startsWith("wait:")) {
                host.advance(Long.parseLong(tap.substring(5)));
            } else if (tap.startsWith("menu:")) {
                shadowOf(screen).clickMenuItem(id(screen, tap.substring(5)));
            } else if (!tap.isEmpty()) {
                // Any other non-empty tap is a view id name such as pause, looked up through id().
                screen.findViewById(id(screen, tap)).performClick();
            } else {
                // An empty tap, as when the property is unset and splits into one empty string,
                // skips settling and printing.
                continue;
            }
            // Settling runs started services and queued main-thread work, so the control bar shows
            // the result of the tap.
            host.settle();
            System.out.println("After " + tap + ":");
            printControlBar(screen);
            // Takes one recorded started activity off the queue; its extra text shows what a share
            // menu entry sends.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) {
                System.out.println("  Sent: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
                // The reset keeps the same toast from being printed again after the next tap.
                ShadowToast.reset();
            }
        }

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/app-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static int id(Audio541944 screen, String name) {
        // getIdentifier returns 0 when the package has no id with that name.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private static void printControlBar(Audio541944 screen) {
        // The visibility of the pause button shows whether the app is playing, and it is printed
        // as [pause] or [play].
        System.out.println("Control bar: " + text(screen, R.id.track_title)
                + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause]" : "  [play]"));
    }

    private static CharSequence text(Audio541944 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
