/*
 * Covers the search screen: that home's search bar opens it, and that Enter or the toolbar icon
 * sends the typed query. Blank input sends nothing and empties the grid, and an earlier, slower
 * search can't overwrite a newer one. It also checks the no-match toast, the back arrow,
 * pull-to-refresh and appending the next page when scrolling. Each test builds the search activity
 * fresh rather than following an intent.
 */
package com.calvotro.wallpapersh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotro.wallpapersh.Activities.MainActivity;
import com.calvotro.wallpapersh.Activities.SearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends RobolectricApp {

    private SearchActivity activity;
    private RecyclerView grid;

    private void open() {
        activity = launch(SearchActivity.class, null);
        grid = activity.findViewById(R.id.search_list);
    }

    private void enter(String query) {
        EditText editText = activity.findViewById(R.id.query_edittext);
        // Only a key-down for Enter is sent; that alone makes the activity search.
        editText.setText(query);
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void homeSearchBarOpensSearchWhereEnterFillsTheGridAndBlankSendsNothing() throws InterruptedException {
        MainActivity home = launch(MainActivity.class, null);
        home.findViewById(R.id.search_bar).performClick();
        pass(200);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // Cleared so the home screen's own flowers request doesn't count toward the search's
        // requests.
        apiRequests.clear();

        open();
        enter("red car");
        waitUntil(() -> grid.getAdapter().getItemCount() == 20);
        assertEquals("red car", apiRequests.get(0).queryParameter("q"));
        // Results are laid out in a grid two columns wide.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        enter("   ");
        pass(500);
        assertEquals(0, grid.getAdapter().getItemCount());
        // Spaces alone empty the grid without a new request, so the count stays at 1.
        assertEquals(1, apiRequests.size());
    }

    @Test
    public void aLateAnswerForAnEarlierSearchIsDropped() throws InterruptedException {
        slowQuery = "red car";
        open();
        enter("red car");
        // The second search is entered before the delayed red car answer arrives. Afterwards the
        // grid still shows the 20 blue sky hits, not the late ones.
        enter("blue sky");
        waitUntil(() -> grid.getAdapter().getItemCount() == 20);
        waitForSlowAnswers();
        assertEquals(2, apiRequests.size());
        assertEquals(20, grid.getAdapter().getItemCount());
    }

    @Test
    public void searchIconSaysWhenNothingMatchesAndBackArrowCloses() throws InterruptedException {
        open();
        ((EditText) activity.findViewById(R.id.query_edittext)).setText("nomatch");
        // The toolbar's search icon sends the text too. The server gives "nomatch" an empty hits
        // list.
        shadowOf(activity).clickMenuItem(R.id.ic_search);
        waitUntil(() -> apiRequests.size() == 1);
        pass(200);
        assertEquals("Sorry, we couldn't find any matches :(", ShadowToast.getTextOfLatestToast());

        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes the navigation arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsAndScrollingAppendsTheNextPageOnce() throws Exception {
        open();
        enter("cats");
        waitUntil(() -> grid.getAdapter().getItemCount() == 20);
        // The refresh listener is a private field of SwipeRefreshLayout. It is read by reflection
        // and called directly, as a swipe would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh))).onRefresh();
        // The refresh replaces the page rather than adding to it: two requests, still 20 items.
        waitUntil(() -> apiRequests.size() == 2 && grid.getAdapter().getItemCount() == 20);

        // Scrolling far down reaches the end of the grid. The third request must be page 2, and
        // only one is made.
        grid.scrollBy(0, 100_000);
        waitUntil(() -> grid.getAdapter().getItemCount() == 40);
        pass(500);
        assertEquals(3, apiRequests.size());
        assertEquals("2", apiRequests.get(2).queryParameter("page"));
        assertEquals(40, grid.getAdapter().getItemCount());
    }
}
