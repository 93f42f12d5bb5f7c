package com.melvaro.suara.burung.kutilang.mp3;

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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): launches the main screen on the Robolectric host, prints what it
 * shows and writes a picture of it to target/app-screen.png.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio541944 screen = host.<Audio541944>launch(null).get();

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        System.out.println("Control bar: " + text(screen, R.id.track_title)
                + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));

        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/app-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static CharSequence text(Audio541944 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
