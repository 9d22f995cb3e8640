/*
 * Stand-in for the carousel layout manager library, which no registry serves: a horizontal
 * carousel of same-size items, the centre item in the middle of the list. See README.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;

    /**
     * Told after each layout how many items each child stands from the centre.
     */
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff);
    }

    private PostLayoutListener postLayoutListener;
    /** How far, in pixels, the carousel has scrolled from item 0 standing in the centre. */
    private int scrollOffset;
    private int itemWidth;

    /** Only HORIZONTAL is laid out. */
    public CarouselLayoutManager(int orientation) {
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
    }

    public int getCenterItemPosition() {
        return itemWidth == 0 ? 0 : Math.round(scrollOffset / (float) itemWidth);
    }

    /** The scroll that brings the nearest item into the centre. */
    int getOffsetToCenter() {
        return getCenterItemPosition() * itemWidth - scrollOffset;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            return;
        }
        if (itemWidth == 0) {
            View first = recycler.getViewForPosition(0);
            measureChildWithMargins(first, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(first);
            recycler.recycleView(first);
        }
        scrollOffset = Math.min(scrollOffset, (state.getItemCount() - 1) * itemWidth);
        fill(recycler, state.getItemCount());
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int target = Math.max(0, Math.min(scrollOffset + dx, (state.getItemCount() - 1) * itemWidth));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler, state.getItemCount());
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        scrollOffset = position * itemWidth;
        requestLayout();
    }

    /** Lays out the centre item and the items beside it that reach into the list. */
    private void fill(RecyclerView.Recycler recycler, int itemCount) {
        detachAndScrapAttachedViews(recycler);
        int center = getCenterItemPosition();
        int side = getWidth() / itemWidth / 2 + 1;
        for (int position = Math.max(0, center - side); position <= Math.min(itemCount - 1, center + side); position++) {
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int left = (getWidth() - itemWidth) / 2 + position * itemWidth - scrollOffset;
            int top = (getHeight() - getDecoratedMeasuredHeight(child)) / 2;
            layoutDecorated(child, left, top, left + itemWidth, top + getDecoratedMeasuredHeight(child));
            if (postLayoutListener != null) {
                postLayoutListener.transformChild(child, (position * itemWidth - scrollOffset) / (float) itemWidth);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
