/*
 * Runs the whole app under Robolectric with native graphics, on a 360 by 640 dp xhdpi screen,
 * against the stub server loaded from the seed file. After launch it waits for the landing popups,
 * dismisses them and lets the looper run so images arrive. It then prints the toolbar title and
 * the five tab titles and renders the window to a PNG. The server is stopped in finally whatever
 * fails along the way.
 */
package com.obralia.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The README's start command (`mvn test -Dtest=AppStart`; surefire's default patterns leave it out
 * of `mvn test`): starts the server stand-in on the app's own setting (127.0.0.1:8000), launches
 * the app from its launcher intent, prints what the home screen shows and draws it to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        SoLoader.setInTestMode();
        StubServer server = new StubServer(Paths.get("stubs/server/seed.json"));
        server.start(8000);
        try {
            BaseActivity activity = BaseActivityTest.launch().get();
            Dialog popups = BaseActivityTest.waitForPopups();
            popups.dismiss();
            // Picasso hands its images over once the main looper's clock moves on.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
            for (int i = 0; i < 5; i++)
                System.out.println("Tab " + i + ": " + activity.mAdapter.getTitle(i));

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. At xhdpi (2x) a full window is 720
            // by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
                // The quality argument is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/app-start.png");
        } finally {
            server.stop();
        }
    }
}
