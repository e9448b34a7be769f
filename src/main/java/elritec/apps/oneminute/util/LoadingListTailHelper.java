package elritec.apps.oneminute.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows a progress bar at the list's foot and calls fetchTail() when the list is scrolled to its
 * end, once until notifyLoadingCompletion() reports how the fetch went.
 */
public abstract class LoadingListTailHelper {
    public enum LoadingState {
        PARTIALLY_LOADED, COMPLETE_LOADED, ERROR
    }

    private final StickyListHeadersListView mListView;
    private final ProgressBar mProgressBar;
    private boolean mLoading;
    private boolean mCompleted;

    public LoadingListTailHelper(StickyListHeadersListView listView, ProgressBar progressBar) {
        mListView = listView;
        mProgressBar = progressBar;
        listView.addFooterView(progressBar);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // An empty list, with only the footer, is not scrolled to its end.
                boolean atEnd = totalItemCount > mListView.getFooterViewsCount()
                        && firstVisibleItem + visibleItemCount >= totalItemCount;
                if (atEnd && !mLoading && !mCompleted && shouldFetch()) {
                    mLoading = true;
                    mProgressBar.setVisibility(View.VISIBLE);
                    fetchTail();
                }
            }
        });
    }

    public void notifyLoadingCompletion(LoadingState state) {
        mLoading = false;
        mCompleted = state == LoadingState.COMPLETE_LOADED;
        mProgressBar.setVisibility(mCompleted ? View.GONE : View.INVISIBLE);
    }

    public void reset() {
        mLoading = false;
        mCompleted = false;
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    public abstract boolean shouldFetch();

    public abstract void fetchTail();
}
