/*
 * Runs a Pixabay image search and shows the results in a two-column grid that loads more pages as
 * the user scrolls. A query can be submitted with the Enter key or the toolbar search item. Both
 * paths call refreshRecyclerView to store the query and empty the list, then call loadImages for
 * page 1. loadImages appends each answer to the shared pixabayImageList and notifies
 * searchAdapter, so initRecyclerView must build the list and adapter before any request is sent. A
 * failed request leads to a retry snackbar that reloads the scroll listener's current page.
 */
package com.calvotro.wallpapersh.Activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.calvotro.wallpapersh.APIServices.APICallback;
import com.calvotro.wallpapersh.Adapters.SearchAdapter;
import com.calvotro.wallpapersh.Models.PixabayImage;
import com.calvotro.wallpapersh.Models.PixabayImageList;
import com.calvotro.wallpapersh.R;
import com.calvotro.wallpapersh.Utils.InfiniteScrollListener;
import com.calvotro.wallpapersh.Utils.Utils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {

    /**
     * The query whose results are on screen; loadImages discards answers for any other query.
     */
    private String searchQuery = "";
    private RecyclerView searchRv;
    private SearchAdapter searchAdapter;
    private InfiniteScrollListener infiniteScrollListener;
    private ArrayList<PixabayImage> pixabayImageList;
    private EditText editText;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar searchPb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the theme is in place when the
        // layout inflates.
        Utils.setDarkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        editText = findViewById(R.id.query_edittext);
        refreshLayout = findViewById(R.id.refresh);
        searchRv = findViewById(R.id.search_list);
        searchPb = findViewById(R.id.search_pb);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> finish());
        editText.requestFocus();
        editText.setOnKeyListener((view, keyCode, keyEvent) -> {
            // Only the key-down event is handled, so one Enter press starts one search instead of
            // one for the down event and one for the up event.
            if((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                String query = editText.getText().toString().trim();
                // The list is cleared even for an empty query, which leaves the grid blank without
                // sending a request.
                refreshRecyclerView(query);
                if(!query.equals("")) {
                    loadImages(1, searchQuery);
                }
                // Returning true consumes the key, so the edit text does not also act on it.
                return true;
            }
            return false;
        });

        refreshLayout.setOnRefreshListener(() -> {
            refreshRecyclerView(searchQuery);
            loadImages(1, searchQuery);
            // Rebuilds the list, adapter and scroll listener. The request just sent reads the
            // field when it answers, so it appends into the new list.
            initRecyclerView();
            // The refresh spinner is hidden after a fixed 1.5 s, whether or not the request has
            // finished.
            new Handler().postDelayed(() -> refreshLayout.setRefreshing(false), 1500);
        });


        initRecyclerView();
    }

    private void initRecyclerView() {
        // Removing old listeners first keeps repeated calls, such as on pull-to-refresh, from
        // stacking several infinite-scroll listeners on one view.
        searchRv.clearOnScrollListeners();
        pixabayImageList = new ArrayList<>();
        searchAdapter = new SearchAdapter(this, pixabayImageList);
        searchRv.setHasFixedSize(true);
        searchRv.setAdapter(searchAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        searchRv.setLayoutManager(layoutManager);
        initScrollListener(layoutManager);
    }

    /**
     * Takes a LinearLayoutManager, which GridLayoutManager extends, so the two-column grid manager
     * fits here.
     */
    private void initScrollListener(LinearLayoutManager layoutManager) {
        infiniteScrollListener = new InfiniteScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                searchPb.setVisibility(View.VISIBLE);
                // Uses the stored searchQuery, not the edit text, so scrolling keeps paging the
                // last submitted search even after the text is edited.
                loadImages(current_page, searchQuery);
            }
        };
        searchRv.addOnScrollListener(infiniteScrollListener);
    }

    private void loadImages(int current_page, String query) {
        searchPb.setVisibility(View.VISIBLE);

        APICallback callback = Utils.getAPIService(this).create(APICallback.class);
        // Sends the API key from resources, the query, the fixed values "vertical" and "photo",
        // the page number, 100 and true. Retrofit delivers the callbacks on the main thread.
        final Call<PixabayImageList> imageResultCall = callback
                .getImageResults(getString(R.string.api_key), query, "vertical",
                        current_page, 100, "photo", true);
        imageResultCall.enqueue(new Callback<PixabayImageList>() {
            @Override
            public void onResponse(Call<PixabayImageList> call, Response<PixabayImageList> response) {
                // A late answer for an earlier search is dropped.
                if (!query.equals(searchQuery)) {
                    return;
                }
                if (response.isSuccessful()) {
                    searchPb.setVisibility(View.GONE);
                    // Only the new range is announced: with 100 items on screen and 100 more
                    // arriving, positions 100 to 199 are inserted.
                    int oldCount = pixabayImageList.size();
                    pixabayImageList.addAll(response.body().getHits());
                    searchAdapter.notifyItemRangeInserted(oldCount, pixabayImageList.size() - oldCount);
                    // The message appears only when the list is still empty after adding, that is,
                    // when a first page has no hits.
                    if(pixabayImageList.size() == 0) {
                        Toast.makeText(SearchActivity.this, "Sorry, we couldn't find any matches :(", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    searchPb.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<PixabayImageList> call, Throwable t) {
                // After a failure the progress bar stays visible for 5 s before the retry snackbar
                // appears.
                new Handler().postDelayed(() -> {
                    searchPb.setVisibility(View.GONE);
                    initSnackbar();
                }, 5000);
            }
        });
    }

    private void initSnackbar() {
        // The snackbar stays until it is dismissed or its action is tapped.
        Snackbar.make(searchRv, R.string.slow_internet, Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", view -> {
                    searchPb.setVisibility(View.VISIBLE);
                    // When offline, a fresh snackbar is shown instead, so the retry stays
                    // available until a connection exists.
                    if(Utils.isOnline(this)) {
                        // Retries the page the scroll listener last reached, not page 1.
                        loadImages(infiniteScrollListener.getCurrent_page(), searchQuery);
                    }
                    else {
                        initSnackbar();
                        searchPb.setVisibility(View.GONE);
                    }
                }).show();
    }

    private void refreshRecyclerView(String newSearchQuery) {
        // The new query is stored first, so any answer still pending for the old query fails the
        // check in onResponse.
        this.searchQuery = newSearchQuery;
        // Resetting the page counter makes the next scroll-triggered load count pages from the
        // start of the new results.
        infiniteScrollListener.resetCurrentPage();
        searchAdapter.notifyDataSetChanged();
        pixabayImageList.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.ic_search) {
            String query = editText.getText().toString().trim();
            refreshRecyclerView(query);
            if (!query.equals("")) {
                loadImages(1, searchQuery);
            }
            // getCurrentFocus returns null when nothing has focus; the resulting exception is
            // caught and only logged.
            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception e) {
                Log.d("Error:", "onOptionsItemSelected: " + e.getMessage());
            }
            return true;
        }
        return false;
    }
}
