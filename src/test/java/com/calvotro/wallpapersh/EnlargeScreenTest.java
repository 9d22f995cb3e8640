/*
 * Checks the full-screen image screen by reaching it as a user does: the home activity is
 * launched, a carousel photo is tapped, and the intent that tap produced is started. Everything
 * runs against the local server of RobolectricApp. Each test first waits for the large image to
 * arrive, because downloading, setting and sharing all work on the shown bitmap. The tests cover
 * the shown details, the one-at-a-time download with its spinner, the Set As chooser, and sharing
 * through the file provider.
 */
package com.calvotro.wallpapersh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.wallpapersh.Activities.EnlargeScreen;
import com.calvotro.wallpapersh.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class EnlargeScreenTest extends RobolectricApp {

    /**
     * Set by open() and used by chosen() and the assertions.
     */
    private EnlargeScreen screen;

    /** Taps the carousel's photo at this position and opens the full screen it asks for. */
    private void open(int position) throws InterruptedException {
        MainActivity home = launch(MainActivity.class, null);
        RecyclerView rv = home.findViewById(R.id.rv);
        // The carousel fills only after the API answer arrives, so the row may not exist yet.
        waitUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The intent is taken from the home activity's shadow, so the screen is built with exactly
        // the extras the tap put in it.
        screen = launch(EnlargeScreen.class, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Set As and share both wrap their real intent in a chooser. This checks the chooser's action
     * and title and returns the inner intent for the caller to inspect.
     */
    private Intent chosen(String title) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsThePhotoItsAuthorTagsAndDownloads() throws InterruptedException {
        open(1);
        // Position 1 is hit id 1, so the large image is /img/l1.png, the author is user1, the
        // downloads are 1000 + 1 = 1001 and the tags are "flowers, tag1" from the default query.
        waitForLargeImage("/img/l1.png");
        assertTrue(((ImageView) screen.findViewById(R.id.main_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals("user1", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        assertEquals("flowers, tag1", ((TextView) screen.findViewById(R.id.image_tag)).getText().toString());
        assertEquals("1001 Downloads", ((TextView) screen.findViewById(R.id.image_downloads)).getText().toString());
        // Photo 1's author has no picture.
        assertEquals(R.drawable.ic_placeholder, shadowOf(((ImageView) screen.findViewById(R.id.user_image)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.close_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadShowsItsSpinnerAndRunsOneAtATime() throws InterruptedException {
        open(0);
        waitForLargeImage("/img/l0.png");
        // The second tap arrives while the first download is still busy, so it only shows the
        // waiting toast.
        screen.findViewById(R.id.download_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_download).getVisibility());
        screen.findViewById(R.id.download_btn).performClick();
        assertEquals("Downloading just wait!", ShadowToast.getTextOfLatestToast());
        // pass(1100) gives the pending save time to finish.
        pass(1100);
        assertEquals("Image downloaded :)", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.pb_download).getVisibility());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpaper.sh");
        // Exactly one PNG proves that the second tap saved nothing.
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".png")).length);
        // Cleared by Utils.downloadWallpaper once the save ends.
        assertEquals(false, EnlargeScreen.isDownloading);
    }

    @Test
    public void setAsStoresTheImageAndOpensTheChooser() throws InterruptedException {
        open(0);
        waitForLargeImage("/img/l0.png");
        screen.findViewById(R.id.set_as_btn).performClick();
        // Set As stores the image in the media store first, so the inner intent's data URI has the
        // "media" authority.
        pass(800);
        Intent setAs = chosen("Set As:");
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("media", setAs.getData().getAuthority());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.set_as_text).getVisibility());
    }

    @Test
    public void shareSavesTheImageAndOffersItThroughTheFileProvider() throws InterruptedException {
        open(0);
        waitForLargeImage("/img/l0.png");
        screen.findViewById(R.id.share_wallpaper_btn).performClick();
        Intent share = chosen("Share using");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calvotro.wallpapersh.provider", uri.getAuthority());
        // Sharing writes its copy under cache/images: one share gives one file.
        assertEquals(1, new File(screen.getCacheDir(), "images").listFiles().length);
    }
}
