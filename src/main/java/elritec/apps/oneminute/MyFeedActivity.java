/*
 * Requests the first page of the user's own feed on create. Each MyFeedLoadedEvent then appends
 * its posts and keeps the paging key for the next request. The tail helper fetches more only while
 * a key exists, and after every event it is told whether pages remain or the load failed. The bus
 * registration made in onCreate is undone in onDestroy.
 */
package elritec.apps.oneminute;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.events.MyFeedLoadedEvent;
import elritec.apps.oneminute.util.LoadingListTailHelper;

/**
 * The user's own posts with their like counts, under hour headers, paged at the list's tail.
 */
public class MyFeedActivity extends Activity {
    private MainFeedPostAdapter mAdapter;
    private FeedApiHelper mFeedApiHelper;
    /**
     * A null key means no further page. The key is also null until the first page arrives, so the
     * tail helper cannot fetch before then.
     */
    private String mPagingKey;
    private LoadingListTailHelper mLoadingTailHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_onemin_feed_activity);
        EventBus.getDefault().register(this);

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.post_list);
        mAdapter = new MainFeedPostAdapter(this);
        listView.setAdapter(mAdapter);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ProgressBar tailLoadIndicator = new ProgressBar(this);
        tailLoadIndicator.setVisibility(View.INVISIBLE);
        // The ProgressBar becomes the list's footer and starts invisible, so it keeps its space
        // without showing.
        mLoadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                return mPagingKey != null;
            }

            @Override
            public void fetchTail() {
                mFeedApiHelper.requestMyFeed(mPagingKey);
            }
        };

        mFeedApiHelper = new FeedApiHelper(this);
        mFeedApiHelper.requestMyFeed();
        Mixpanel.track("Open my feed");
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(MyFeedLoadedEvent event) {
        // The full-screen spinner is hidden on every answer, errors included.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (event.getError() != null) {
            mLoadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
            return;
        }
        mPagingKey = event.getPagingKey();
        // A missing key marks the last page, and COMPLETE_LOADED stops any further tail fetches.
        mLoadingTailHelper.notifyLoadingCompletion(mPagingKey == null
                ? LoadingListTailHelper.LoadingState.COMPLETE_LOADED
                : LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
        // addPosts skips ids that are already listed, so overlapping pages add no duplicate rows.
        mAdapter.addPosts(event.getPosts());
        mAdapter.notifyDataSetChanged();
    }
}
