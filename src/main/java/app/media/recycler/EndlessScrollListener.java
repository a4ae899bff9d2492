package app.media.recycler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore once per growth of the item count; loading stays true until the adapter reports
 * more items than before.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold;
    // holds the total count
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    private RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        // The threshold is scaled by the value from K(), so with a threshold of 5 and a result of
        // 3 the listener triggers 15 items before the end.
        this.visibleThreshold =  visibleThreshold * layoutManager.getSpanCount() ;
    }

    public abstract void onLoadMore();

    /**
     * Returns 0 when the layout manager matches none of the known types, which makes a load fire
     * as soon as the threshold reaches the item count.
     */
    private int getLastVisibleItem( ) {
        int latestVisibleItem = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);

            latestVisibleItem = findMaxValue(lastVisibleItemPositions);

        } else if (layoutManager instanceof GridLayoutManager) {
            // GridLayoutManager is checked before LinearLayoutManager because it is a subclass of
            // it and would otherwise take the plain linear branch.
            latestVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            latestVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return latestVisibleItem;
    }

    /**
     * Returns 0 for an empty array; otherwise the first element seeds the maximum, so all-negative
     * positions such as {-1, -1} yield -1.
     */
    private int findMaxValue(int[] lastVisibleItemPositions) {
        // get maximum element from array
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        // Both counts are read on every scroll event, including ones with dx and dy of zero.
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = getLastVisibleItem();

        // If the total item count dropped below the previous one, the list
        // has been reset: remember the new count and, if the list is now
        // empty, go back to the loading state.
        if (totalItemCount < previousTotal) {
            // Lowering previousTotal lets the next growth check compare against the reset count
            // instead of the old, larger one.
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // If it's still loading, we check to see if the item count has
        // grown; if so it has stopped loading, so we update the current
        // item count and change the state to not loading.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to
        // fetch the data.
        if (!loading && (lastVisibleItem + visibleThreshold) >= totalItemCount) {
            onLoadMore();
            // Set after the callback so that further scroll events wait for the item count to
            // grow.
            loading = true;
        }
    }

}
