/*
 * Renders the app's first home screen to an image file for checking by eye. It asserts nothing
 * beyond waiting for the home texts.
 */
package com.ev.vision;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ev.vision.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start example (not part of the test run): does the host's part, as Android would, and no
 * more. Starts the backend stand-in, launches WelcomeActivity, follows it to MainActivity, lets
 * the home page load from the server, writes target/start-screen.png and prints the texts on it.
 * Run with: mvn -q test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends BackendTestBase {

    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // As in the tests, 180 ms of looper time lets the welcome screen start MainActivity.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Popular among the texts means the channel tabs are shown.
        idleUntil(() -> texts(main.getWindow().getDecorView()).contains("Popular"));
        // The real-time pause lets work on other threads finish, and the idle then runs their
        // callbacks on the main thread before drawing.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode set on the class, drawing puts real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
        System.out.println("Texts on screen: " + texts(screen));
    }
}
