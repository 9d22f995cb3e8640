/*
 * Watches a RecyclerView's scroll and asks a subclass to load the next page when the view nears
 * the end of its items. The loading flag and previousTotal stop it from asking again until the
 * item count grows past what it was at the last request. resetCurrentPage returns it to its
 * starting state.
 */
package com.calvotro.wallpapersh.Utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

public abstract class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    private boolean loading = true;
    private int previousTotal = 0;
    /**
     * Starts at 1, so the first onLoadMore call gets page 2.
     */
    private int current_page = 1;
    private final RecyclerView.LayoutManager layoutManager;

    protected InfiniteScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    protected InfiniteScrollListener(CarouselLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int current_page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount, totalItemCount, pastVisibleItem;
        if (layoutManager instanceof LinearLayoutManager) {
            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            pastVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else if (layoutManager instanceof CarouselLayoutManager) {
            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            pastVisibleItem = ((CarouselLayoutManager) layoutManager).getCenterItemPosition();
        } else {
            // With any other layout manager every count is zero, so loading never clears and
            // nothing loads.
            visibleItemCount = 0;
            totalItemCount = 0;
            pastVisibleItem = 0;
        }

        // Loading clears only once the adapter holds more items than it did at the last request.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Request the next page once the list is within 5 items of its end
        if (!loading && (totalItemCount - visibleItemCount) <= (pastVisibleItem + 5)) {
            onLoadMore(++current_page);
            loading = true;
        }
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void resetCurrentPage() {
        this.current_page = 1;
        this.previousTotal = 0;
        this.loading = true;
    }
}
