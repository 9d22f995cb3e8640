/*
 * Base for the Robolectric tests. Before each test it starts a MockWebServer whose dispatcher
 * records every request and builds fake API pages, points the app at it through the pixabay.url
 * property, and registers Picasso's provider. After each test it closes the launched activities
 * and stops the server. Tests shape the answers by setting the protected fields before launching.
 * They advance time with the helpers below, which mix fake looper steps with real sleeps so the
 * HTTP and image threads can finish.
 */
package com.calvotro.wallpapersh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Runs the app as its host does: Picasso's provider made first, and the Pixabay API served by a
 * local server whose answers hold {@link #hitsPerPage} hits (none for the query "nomatch"; odd ids
 * have no author picture, and those for {@link #slowQuery} come a second late) and whose images
 * are one small PNG.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricApp {

    protected final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write lists, because the dispatcher adds from server threads while tests read on the
     * test thread.
     */
    protected final List<HttpUrl> apiRequests = new CopyOnWriteArrayList<>();
    protected final List<String> imageRequests = new CopyOnWriteArrayList<>();
    /**
     * Sets the page size and so the hit ids: page p holds ids (p - 1) * hitsPerPage up to p *
     * hitsPerPage - 1.
     */
    protected int hitsPerPage = 20;
    /**
     * Read on every request, so changing it mid-test affects the next API call.
     */
    protected boolean failing = false;
    protected String slowQuery;
    /**
     * Kept so that stopServer can destroy every activity this test launched.
     */
    protected final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        // Read once. Each answer gets a clone, because a Buffer is consumed when it is written
        // out.
        Buffer png = new Buffer().readFrom(getClass().getResourceAsStream("/photo.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                // Image paths are answered before anything is recorded as an API call, so
                // apiRequests holds only API calls.
                if (url.encodedPath().startsWith("/img/")) {
                    imageRequests.add(url.encodedPath());
                    return new MockResponse().setBody(png.clone()).setHeader("Content-Type", "image/png");
                }
                apiRequests.add(url);
                if (failing) {
                    // Closes the connection without any response, so the client sees a network
                    // failure.
                    return new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START);
                }
                StringBuilder hits = new StringBuilder();
                // Every API request must carry a page parameter; parseInt throws on a missing one.
                int page = Integer.parseInt(url.queryParameter("page"));
                for (int i = 0; i < hitsPerPage && !"nomatch".equals(url.queryParameter("q")); i++) {
                    // For example, page 2 with 20 hits per page and i = 3 gives id 23.
                    int id = (page - 1) * hitsPerPage + i;
                    hits.append(hits.length() == 0 ? "" : ",").append(String.format(
                            "{\"previewURL\":\"%1$s/img/p%2$d.png\",\"largeImageURL\":\"%1$s/img/l%2$d.png\","
                                    + "\"userImageURL\":\"%3$s\",\"user\":\"user%2$d\",\"downloads\":%4$d,\"tags\":\"%5$s, tag%2$d\"}",
                            server.url("").toString().replaceAll("/$", ""), id,
                            id % 2 == 0 ? server.url("/img/u" + id + ".png") : "", 1000L + id, url.queryParameter("q")));
                }
                // The totals stay at 500 whatever the hits. Only the body of the slow query's
                // answer is held back, by 1000 ms.
                return new MockResponse().setBody("{\"total\":500,\"totalHits\":500,\"hits\":[" + hits + "]}")
                        .setBodyDelay(url.queryParameter("q").equals(slowQuery) ? 1000 : 0, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        // Utils.getAPIService reads this property each time it builds a client, so it must be set
        // before any activity is launched.
        System.setProperty("pixabay.url", server.url("/").toString());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.calvotro.wallpapersh.com.squareup.picasso");
    }

    @After
    public void stopServer() throws IOException {
        // Destroyed as the device does, so that no later test's night mode change reaches them.
        activities.forEach(ActivityController::close);
        server.shutdown();
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is kept for
     * teardown.
     */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Lets the main thread's clock run until the condition holds, for 10 s at the most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each round advances the paused main looper by 50 ms of fake time and sleeps 10 ms of
            // real time, so callbacks from background threads get posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the main thread's clock run for this long, with Picasso's threads beside it. */
    protected static void pass(long millis) throws InterruptedException {
        // Steps of 50 ms of fake time, rounded up, each with 20 ms of real sleep. pass(1100) makes
        // 22 steps: 1.1 s of looper time and about 0.44 s of real time.
        for (long time = 0; time < millis; time += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Waits, in real time, until the answers for {@link #slowQuery} are sure to have come. */
    protected static void waitForSlowAnswers() throws InterruptedException {
        // 1.5 s of real time is longer than the 1 s body delay. The following pass then delivers
        // the callbacks that were posted.
        Thread.sleep(1500);
        pass(200);
    }

    /** Lets the carousel's or grid's first images, large ones included, load. */
    protected void waitForLargeImage(String path) throws InterruptedException {
        waitUntil(() -> imageRequests.contains(path));
        // The request being recorded doesn't mean the bitmap is set yet. The 2 s pass, 40 steps,
        // covers decoding and delivery.
        pass(2000);
    }
}
