/*
 * Shows a horizontal carousel of images for one of eleven category words, fetched page by page
 * from the search API. Tapping a category stores its word in searchQuery, requests page one and
 * rebuilds the list, adapter and scroll listeners. Scrolling makes the infinite scroll listener
 * ask for further pages. A response is appended to the shared list only while its query still
 * equals searchQuery. Network failure offers a retry snackbar, and an offline start shows a retry
 * panel in place of the carousel.
 */
package com.calvotro.wallpapersh.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.calvotro.wallpapersh.APIServices.APICallback;
import com.calvotro.wallpapersh.Adapters.MainAdapter;
import com.calvotro.wallpapersh.Models.PixabayImage;
import com.calvotro.wallpapersh.Models.PixabayImageList;
import com.calvotro.wallpapersh.R;
import com.calvotro.wallpapersh.Utils.InfiniteScrollListener;
import com.calvotro.wallpapersh.Utils.Utils;
import com.calvotro.wallpapersh.Utils.VerticalTextView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressBar pb;
    private MainAdapter mainAdapter;
    private RecyclerView rv;
    private VerticalTextView flow, natu, spac, macr, mini, love, anim, texu, scie, blac, food;
    /**
     * Shared with the adapter. Each initRecyclerView call replaces it with a new list.
     */
    private List<PixabayImage> pixabayImageList;
    /**
     * Responses from loadImages are kept only when their query equals this value, so it must be
     * set before each request is sent.
     */
    private String searchQuery = "";
    private InfiniteScrollListener infiniteScrollListener;
    /**
     * True for three seconds after the first back press. A second press in that window leaves the
     * screen.
     */
    private boolean pressBack = false;
    private ConstraintLayout noInter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setDarkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts the ads SDK with a completion listener that does nothing.
        MobileAds.initialize(this, initializationStatus -> {
        });

        initViews();

        // Asks for storage permission before any image loads. The answer arrives in
        // onRequestPermissionsResult.
        checkPermission();

        // Must run before loadImages, which appends to the list and notifies the adapter created
        // here.
        initRecyclerView();

        // Set before the request, so the query check in loadImages accepts the response.
        searchQuery = "flowers";
        if (Utils.isOnline(this)) {
            loadImages(1, "flowers");
        } else {
            // When offline at start, the carousel and spinner are hidden and the retry panel is
            // shown. Nothing is requested until retry is tapped.
            rv.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
            noInter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps each of the eleven category views to its query word. For example, the B/W view searches
     * "black and white" and the Texture view searches "textures". Any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (flow.equals(v)) {
            setTextSelected(flow);
            refreshRecyclerView("flowers");
        } else if (natu.equals(v)) {
            setTextSelected(natu);
            refreshRecyclerView("nature");
        } else if (spac.equals(v)) {
            setTextSelected(spac);
            refreshRecyclerView("space");
        } else if (macr.equals(v)) {
            setTextSelected(macr);
            refreshRecyclerView("macro");
        } else if (mini.equals(v)) {
            setTextSelected(mini);
            refreshRecyclerView("minimalism");
        } else if (love.equals(v)) {
            setTextSelected(love);
            refreshRecyclerView("love");
        } else if (anim.equals(v)) {
            setTextSelected(anim);
            refreshRecyclerView("animals");
        } else if (texu.equals(v)) {
            setTextSelected(texu);
            refreshRecyclerView("textures");
        } else if (scie.equals(v)) {
            setTextSelected(scie);
            refreshRecyclerView("science");
        } else if (blac.equals(v)) {
            setTextSelected(blac);
            refreshRecyclerView("black and white");
        } else if (food.equals(v)) {
            setTextSelected(food);
            refreshRecyclerView("food");
        }
    }

    /**
     * The first press sets pressBack and posts a reset for 3000 ms later. A second press before
     * then goes to the default handler and leaves.
     */
    @Override
    public void onBackPressed() {
        if (pressBack) {
            super.onBackPressed();
        } else {
            pressBack = true;
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> pressBack = false, 3000);
        }
    }

    /**
     * Finds the views and wires the category, settings, search bar and retry listeners. It then
     * marks Flowers as selected.
     */
    private void initViews() {
        pb = findViewById(R.id.pb);
        rv = findViewById(R.id.rv);

        flow = findViewById(R.id.flowers);
        natu = findViewById(R.id.nature);
        spac = findViewById(R.id.space);
        macr = findViewById(R.id.macro);
        mini = findViewById(R.id.minimalism);
        love = findViewById(R.id.love);
        anim = findViewById(R.id.animals);
        texu = findViewById(R.id.textures);
        scie = findViewById(R.id.science);
        blac = findViewById(R.id.black);
        food = findViewById(R.id.food);

        noInter = findViewById(R.id.no_internet);

        flow.setOnClickListener(this);
        natu.setOnClickListener(this);
        spac.setOnClickListener(this);
        macr.setOnClickListener(this);
        mini.setOnClickListener(this);
        love.setOnClickListener(this);
        anim.setOnClickListener(this);
        texu.setOnClickListener(this);
        scie.setOnClickListener(this);
        blac.setOnClickListener(this);
        food.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.settings_menu);
        // Returns true, meaning handled, only for the settings item. Other items are reported as
        // unhandled.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.ic_settings) {
                startActivity(new Intent(this, SettingsActivity.class));
                 return true;
            }
            return false;
        });

        ScrollView categoryScrollView = findViewById(R.id.category_scroll_view);
        // A 200-pixel fading edge softens both ends of the category column.
        categoryScrollView.setFadingEdgeLength(200);

        ConstraintLayout searchBar = findViewById(R.id.search_bar);
        // The bar slides in on every creation. A tap slides it out and opens search 150 ms later,
        // so the exit animation runs before the new screen starts.
        searchBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        searchBar.setOnClickListener(v -> {
            searchBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
            new Handler().postDelayed(() -> startActivity(new Intent(this, SearchActivity.class)), 150);
        });


        TextView retry = findViewById(R.id.retry);
        // Does nothing while still offline. Once online, it brings back the carousel and spinner
        // and loads page one of flowers.
        retry.setOnClickListener(v -> {
            if (Utils.isOnline(this)) {
                rv.setVisibility(View.VISIBLE);
                pb.setVisibility(View.VISIBLE);
                noInter.setVisibility(View.GONE);
                searchQuery = "flowers";
                loadImages(1, "flowers");
            }
        });

        // Flowers starts selected because onCreate loads that category.
        setTextSelected(flow);
    }

    /**
     * Resets all eleven labels to the unselected style and plain text, then gives the chosen one
     * the selected style, 18sp and a bullet prefix. Resetting the text is what removes the
     * previous bullet: tapping Nature after Flowers turns "• Flowers" back into "Flowers" and
     * "Nature" into "• Nature".
     */
    private void setTextSelected(VerticalTextView textSelected) {
        setTextUnselected(flow);
        setTextUnselected(natu);
        setTextUnselected(spac);
        setTextUnselected(macr);
        setTextUnselected(mini);
        setTextUnselected(love);
        setTextUnselected(anim);
        setTextUnselected(texu);
        setTextUnselected(scie);
        setTextUnselected(blac);
        setTextUnselected(food);

        flow.setText("Flowers");
        natu.setText("Nature");
        spac.setText("Space");
        macr.setText("Macro");
        mini.setText("Minimalism");
        love.setText("Love");
        anim.setText("Animals");
        texu.setText("Texture");
        scie.setText("Science");
        blac.setText("B/W");
        food.setText("Food");

        // The one-argument setTextAppearance needs API 23 or later.
        textSelected.setTextAppearance(R.style.selected_text_style);
        textSelected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textSelected.setText("• " + textSelected.getText());

        textSelected.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
    }

    /**
     * Unselected labels use 16sp, two less than the selected label.
     */
    private void setTextUnselected(VerticalTextView textUnselected) {
        textUnselected.setTextAppearance(R.style.unselected_text_style);
        textUnselected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * Requests one page of vertical photos, 100 per page, with safe search on, and enqueues the
     * call. Retrofit on Android delivers the callbacks on the main thread, so they can touch views
     * directly.
     */
    private void loadImages(int page, String query) {
        Utils.getAPIService(this)
                .create(APICallback.class)
                .getImageResults(
                        getString(R.string.api_key),
                        query,
                        "vertical",
                        page,
                        100,
                        "photo",
                        true)
                .enqueue(new Callback<PixabayImageList>() {
                    @Override
                    public void onResponse(Call<PixabayImageList> call,
                                           Response<PixabayImageList> response) {

                        // A late answer for a category the user has since left is dropped.
                        if (!query.equals(searchQuery)) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            pb.setVisibility(View.GONE);

                            // New hits are announced as a range. With 100 items already shown and
                            // 100 new hits, positions 100 through 199 are reported as inserted.
                            int curSize = pixabayImageList.size();

                            // Reads the list field when the answer arrives. After a category
                            // change, the hits therefore go into the list made by the latest
                            // initRecyclerView.
                            pixabayImageList.addAll(response.body().getHits());
                            mainAdapter.notifyItemRangeInserted(curSize, pixabayImageList.size() - curSize);

                        } else {
                            // An unsuccessful HTTP status only hides the spinner. Nothing is added
                            // and no retry is offered.
                            pb.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<PixabayImageList> call, Throwable t) {
                        // Waits five seconds before hiding the spinner and showing the retry
                        // snackbar.
                        new Handler().postDelayed(() -> {
                            pb.setVisibility(View.GONE);
                            initSnackbar();
                        }, 5000);
                    }
                });
    }

    /**
     * Shows a snackbar that stays until acted on. When online, RETRY reloads the scroll listener's
     * current page for the current query. When offline, it shows the snackbar again and hides the
     * spinner.
     */
    private void initSnackbar() {
        Snackbar.make(rv, R.string.slow_internet, Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", v -> {
                    pb.setVisibility(View.VISIBLE);
                    noInter.setVisibility(View.GONE);
                    if (Utils.isOnline(this)) {
                        loadImages(infiniteScrollListener.getCurrent_page(), searchQuery);
                    } else {
                        initSnackbar();
                        pb.setVisibility(View.GONE);
                    }
                }).show();
    }

    /**
     * Builds a fresh list, adapter, carousel layout and scroll listeners. clearOnScrollListeners
     * first removes the listeners added by any earlier call, so repeated calls don't stack them.
     */
    private void initRecyclerView() {
        rv.clearOnScrollListeners();
        pixabayImageList = new ArrayList<>();
        // The adapter shares this instance, so edits here appear after a notify call.
        mainAdapter = new MainAdapter(this, pixabayImageList);

        // The zoom post-layout listener scales items by their distance from the carousel center.
        CarouselLayoutManager carouselLayoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL);
        carouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());

        // Declares that adapter changes never change the RecyclerView's own size.
        rv.setHasFixedSize(true);
        rv.setAdapter(mainAdapter);
        rv.setLayoutManager(carouselLayoutManager);

        rv.addOnScrollListener(new CenterScrollListener());

        initScrollListener(carouselLayoutManager);
    }

    private void initScrollListener(CarouselLayoutManager carouselLayoutManager) {
        // Only onLoadMore is overridden. The listener decides when to call it and which page
        // number to pass, and that page is then requested for the current query.
        infiniteScrollListener = new InfiniteScrollListener(carouselLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                pb.setVisibility(View.VISIBLE);
                loadImages(current_page, searchQuery);
            }
        };
        rv.addOnScrollListener(infiniteScrollListener);
    }

    /**
     * Stores the new query, sends the page-one request, then empties the list and rebuilds the
     * carousel. The request goes out before the rebuild, but its answer reads the list field only
     * on arrival, so the new hits land in the fresh list and adapter.
     */
    private void refreshRecyclerView(String query) {
        searchQuery = query;
        infiniteScrollListener.resetCurrentPage();
        mainAdapter.notifyDataSetChanged();
        noInter.setVisibility(View.GONE);
        loadImages(1, searchQuery);
        pb.setVisibility(View.VISIBLE);
        pixabayImageList.clear();
        initRecyclerView();
    }

    /**
     * On API 23 and later, asks for storage write permission with request code 1 when it is not
     * already held. Below API 23, permissions are granted at install.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Only the first result is read, and a denial just shows a warning toast. An empty result
     * array, as when the request is interrupted, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Storage permission required to download wallpapers!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
