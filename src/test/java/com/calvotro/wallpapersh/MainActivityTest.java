/*
 * Exercises the home screen against the local API. It covers the category labels and their
 * queries, dropping stale answers, paging on scroll, the ad slots mixed into the carousel, card
 * downloads, retrying after a failed or offline start, the storage permission and the double back
 * press. Most tests begin with start(), which waits for the first page so later assertions see a
 * filled carousel. Time is advanced with RobolectricApp's helpers while real threads fetch data.
 */
package com.calvotro.wallpapersh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvotro.wallpapersh.Activities.EnlargeScreen;
import com.calvotro.wallpapersh.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Objects;

public class MainActivityTest extends RobolectricApp {

    private MainActivity activity;
    private RecyclerView rv;

    /**
     * Returns once the first page is in the adapter.
     */
    private void start() throws InterruptedException {
        activity = launch(MainActivity.class, null);
        rv = activity.findViewById(R.id.rv);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
    }

    /**
     * Counts recorded API calls for one query and page, both compared as text. Used to prove that
     * a page was asked for exactly once.
     */
    private long pageRequests(String query, String page) {
        return apiRequests.stream().filter(url -> query.equals(url.queryParameter("q")) && page.equals(url.queryParameter("page"))).count();
    }

    @Test
    public void eachCategoryLabelLoadsItsQueryAndIsMarked() throws InterruptedException {
        start();
        // The leading key parameter is stripped, so only the remaining parameters, in their order,
        // are compared.
        assertEquals("q=flowers&orientation=vertical&page=1&per_page=100&image_type=photo&safesearch=true",
                apiRequests.get(0).encodedQuery().replaceFirst("^key=[^&]*&", ""));
        // 20 photos and the ads at 7, 14 and 21.
        assertEquals(23, rv.getAdapter().getItemCount());

        TextView nature = activity.findViewById(R.id.nature);
        TextView flowers = activity.findViewById(R.id.flowers);
        nature.performClick();
        // Waits for the request as well, because the old flowers page also holds 23 items.
        waitUntil(() -> pageRequests("nature", "1") == 1 && rv.getAdapter().getItemCount() == 23);
        assertEquals("• Nature", nature.getText().toString());
        assertEquals("Flowers", flowers.getText().toString());
        // The chosen label gets a bullet and a text colour different from the others.
        assertNotEquals(flowers.getCurrentTextColor(), nature.getCurrentTextColor());
    }

    @Test
    public void aLateAnswerForALeftCategoryIsDropped() throws InterruptedException {
        // The flowers answer is delayed by 1 s, so the tap on space comes before it arrives.
        slowQuery = "flowers";
        activity = launch(MainActivity.class, null);
        rv = activity.findViewById(R.id.rv);
        activity.findViewById(R.id.space).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 23);
        waitForSlowAnswers();
        // Two requests were made, flowers then space, and the list still holds the single space
        // page of 23 items.
        assertEquals(2, apiRequests.size());
        assertEquals(23, rv.getAdapter().getItemCount());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPageOnceAlsoAfterASwitch() throws InterruptedException {
        start();
        activity.findViewById(R.id.black).performClick();
        waitUntil(() -> pageRequests("black and white", "1") == 1 && rv.getAdapter().getItemCount() == 23);
        // The carousel scrolls sideways. Scrolling 30 widths to the right reaches the end and
        // triggers page 2.
        rv.scrollBy(rv.getWidth() * 30, 0);
        // 40 photos and 6 ads.
        waitUntil(() -> rv.getAdapter().getItemCount() == 46);
        // The extra half second would expose a duplicate page-2 request if the scroll listener
        // fired twice.
        pass(500);
        // Paging restarted after the switch, so the second request for this category is page 2.
        assertEquals(1, pageRequests("black and white", "2"));
        assertEquals(46, rv.getAdapter().getItemCount());
    }

    @Test
    public void everySeventhSlotIsAnAdAndPhotosKeepTheirOrder() throws InterruptedException {
        start();
        // Positions 0 to 6 are photos 0 to 6 and position 7 is the first ad. Position 8 is
        // therefore photo id 7, whose large image is l7.png.
        rv.scrollToPosition(7);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(8) != null);
        View ad = rv.findViewHolderForAdapterPosition(7).itemView;
        // The ad is filled asynchronously, so the test waits for its headline.
        waitUntil(() -> "Test ad".contentEquals(((TextView) ad.findViewById(R.id.ad_headline)).getText()));
        assertEquals(View.GONE, ad.findViewById(R.id.ad_icon).getVisibility());
        assertEquals("Install", ((TextView) ad.findViewById(R.id.ad_call_to_action)).getText().toString());

        rv.findViewHolderForAdapterPosition(8).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnlargeScreen.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("image").endsWith("/img/l7.png"));
    }

    @Test
    public void cardDownloadWaitsForTheLargeImageThenSavesIt() throws InterruptedException {
        start();
        View card = Objects.requireNonNull(rv.findViewHolderForAdapterPosition(0)).itemView;
        card.findViewById(R.id.download_button).performClick();
        // Before the large image has loaded, the card refuses with a toast.
        assertEquals("Wait until wallpaper loads!", ShadowToast.getTextOfLatestToast());

        waitForLargeImage("/img/l0.png");
        card.findViewById(R.id.download_button).performClick();
        pass(1100);
        assertEquals("Image downloaded :)", ShadowToast.getTextOfLatestToast());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpaper.sh");
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".png")).length);
        // The saved download also vibrates once for 100 ms, through Utils.vibrate.
        assertEquals(100, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());
    }

    @Test
    public void failedRequestOffersRetryOfTheSamePage() throws InterruptedException {
        // The server now drops every API connection before answering.
        failing = true;
        activity = launch(MainActivity.class, null);
        rv = activity.findViewById(R.id.rv);
        waitUntil(() -> apiRequests.size() == 1);
        // No snackbar exists at 4.5 s but one exists by 5.5 s, so the failure message appears only
        // between those times.
        pass(4500);
        assertTrue(activity.findViewById(com.google.android.material.R.id.snackbar_text) == null);
        pass(1000);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.slow_internet), snackbar.getText().toString());

        failing = false;
        // The retry asks for page 1 of flowers again, which makes two requests for it.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 23);
        assertEquals(2, pageRequests("flowers", "1"));
    }

    @Test
    public void offlineStartShowsThePanelWhoseRetryLoadsOnceOnline() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, Utils.isOnline is false. The original network is kept so it can
        // be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = launch(MainActivity.class, null);
        View panel = activity.findViewById(R.id.no_internet);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.retry).performClick();
        pass(500);
        // Retry while still offline sends nothing.
        assertTrue(apiRequests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.retry).performClick();
        rv = activity.findViewById(R.id.rv);
        waitUntil(() -> rv.getAdapter().getItemCount() == 23);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, rv.getVisibility());
    }

    @Test
    public void storagePermissionIsAskedForAndItsRefusalSaid() throws InterruptedException {
        start();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The result is fed back with request code 1 and a refusal.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission required to download wallpapers!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws InterruptedException {
        start();
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 3.1 s the first press has expired. The next press only warns again, and the
        // immediate one after it finishes the activity.
        pass(3100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
