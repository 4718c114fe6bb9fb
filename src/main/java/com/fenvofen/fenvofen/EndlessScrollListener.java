package com.fenvofen.fenvofen;

import android.widget.AbsListView;

/**
 * Calls onLoadMore with pages 1, 2, ... as the list nears its end, and asks for only one page at a
 * time.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // How many items before the end a new page is asked for
    private int visibleThreshold = 4;

    // The page asked for last; the screen fetches page 0 itself
    private int currentPage = 0;
    /**
     * The item count when the last page arrived; a page counts as arrived only once the total
     * grows past this.
     */
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The page on its way has arrived once the item count grows
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Fires when the last visible item is within four of the end, e.g. 6 + 6 + 4 >= 12 asks
        // for the next page.
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            currentPage++;
            // Set before onLoadMore, so scrolls during the fetch ask for nothing; a page that adds
            // no items leaves it set, and no later page is asked for.
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
