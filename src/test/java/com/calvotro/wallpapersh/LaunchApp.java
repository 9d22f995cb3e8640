/*
 * Drives the whole app from its splash screen, with Robolectric's paused main looper, following
 * each started activity in turn. At the end it renders the last activity's window with native
 * graphics, so real pixels reach the PNG.
 */
package com.calvotro.wallpapersh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.calvotro.wallpapersh.Activities.SplashScreen;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Launches the app as a device does: Picasso's provider first, then the launcher activity, then
 * each activity it starts, while the clock runs for 6 s; saves the screen to target/screen.png.
 * Not a test: run it with mvn test -Dtest=LaunchApp -Dpixabay.url=http://127.0.0.1:8089/
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Picasso builds its singleton from this provider's context, so the provider must exist
        // before any activity loads an image.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.calvotro.wallpapersh.com.squareup.picasso");
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The loop runs 120 rounds of 50 ms of looper time, for 6 s in total.
        for (int time = 0; time < 6000; time += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets network and decoding threads progress while the fake clock
            // advances.
            Thread.sleep(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents naming a component are followed; choosers and other implicit intents
            // are ignored.
            if (next != null && next.getComponent() != null) {
                // The new activity replaces the polled one. Later, intents started by the earlier
                // activity are no longer checked.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out to by setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getSimpleName() + ": target/screen.png");
    }
}
