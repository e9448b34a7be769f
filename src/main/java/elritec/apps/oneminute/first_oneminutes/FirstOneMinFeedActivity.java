/*
 * Shows the first-oneminutes feed in a sticky-header list, loading pages through FeedApiHelper and
 * receiving them back as EventBus events. onCreate registers the activity, starts the first
 * request, and wires up the adapter, like-on-tap handling and a tail loader that asks for the next
 * page while mPagingKey is non-null. Each loaded page reaches both the adapter, which appends the
 * posts, and this activity, which stores the paging key and tells the tail helper whether more
 * pages remain. Spam reports and onboarding posts also arrive as events, and onDestroy unregisters
 * both subscribers.
 */
package elritec.apps.oneminute.first_oneminutes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import elritec.apps.oneminute.Mixpanel;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.animation.LikeAnimationManager;
import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.events.FirstOnemintesFeedLoadedEvent;
import elritec.apps.oneminute.events.NewPostSavedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Logger;

public class FirstOneMinFeedActivity extends Activity {
    private FirstOneMinFeedAdapter mAdapter;

    private LikeAnimationManager mLikeAnimationManager;
    private FeedApiHelper mFeedApiHelper;
    /**
     * Key of the next page to fetch. It starts null, so the tail helper fetches nothing until the
     * first page sets it, and it becomes null again once a page comes back without a key.
     */
    private String mPagingKey;
    private LoadingListTailHelper mLoadingTailHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_onemin_feed_activity);
        // Pairs with the unregister in onDestroy; the adapter registers itself in its own
        // constructor and is unregistered there as well.
        EventBus.getDefault().register(this);

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.post_list);

        mFeedApiHelper = new FeedApiHelper(this);
        mLikeAnimationManager = new LikeAnimationManager(this);
        mFeedApiHelper.requestFirstOneminutesFeed();
        findViewById(R.id.back_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        mAdapter = new FirstOneMinFeedAdapter(FirstOneMinFeedActivity.this);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                HomeFeedItem post = mAdapter.getItem(position);
                // Remove any existing animation from previous click
                // or animation set to remove view.
                mLikeAnimationManager.cancelOngoingAnimation(view);

                if (post.addLike()) {
                    // Only request likes once
                    OneMinApisUtil.getApisHandler(FirstOneMinFeedActivity.this)
                            .likePost(Long.parseLong(post.id),
                                    post.getMyLikes(), new Callback<Void>() {
                                @Override
                                public void success(Void aVoid, Response response) {
                                    Mixpanel.track("Post liked");
                                }

                                // A failed like request is ignored, so the post's local like count
                                // stays incremented.
                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });
                }

                // The animation runs on every tap and shows the current like count, even when no
                // request was sent.
                mLikeAnimationManager.likeAnimation(view, post.getMyLikes());

            }
        });

        ProgressBar tailLoadIndicator = new ProgressBar(this);
        tailLoadIndicator.setVisibility(View.INVISIBLE); // to keep the spared space
        mLoadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                return mPagingKey != null;
            }

            @Override
            public void fetchTail() {
                // Passing the stored key makes the request ask for the page after the last one
                // loaded.
                mFeedApiHelper.requestFirstOneminutesFeed(mPagingKey);
            }
        };

        Mixpanel.track("Open first1minuteview");
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The adapter registered itself in its constructor, so it is unregistered here to stop it
        // receiving feed events after the activity is gone.
        EventBus.getDefault().unregister(mAdapter);
        super.onDestroy();
    }


    public void onEvent(NewPostSavedEvent event) {
        // Add the post as _first_ to the adapter feed
        if (event.isOnboarding()) {
            mAdapter.insertPostToTop(event.getPost());
            mAdapter.notifyDataSetChanged();
        }
    }


    public void onEvent(SpamReportRequestEvent event) {
        OneMinApisUtil.getApisHandler(this)
                .spamReport(event.getPostId(), new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        Logger.debug(response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.warn(error);
                    }
                });
        // The post is removed from the list at once, whether or not the spam report succeeds; the
        // callbacks only log.
        mAdapter.removePostById(event.getPostId());
        mAdapter.notifyDataSetChanged();
    }


    public void onEvent(FirstOnemintesFeedLoadedEvent event) {
        // The full-screen progress bar is hidden on the first result, success or error; later
        // pages report their state through the tail helper.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (event.getError() != null) {
            // On error mPagingKey keeps its old value.
            mLoadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
            return;
        }

        // Example: a page with key "p2" gives PARTIALLY_LOADED, and the next tail fetch asks for
        // "p2"; a page with no key gives COMPLETE_LOADED, and shouldFetch then returns false.
        mPagingKey = event.getPagingKey();
        LoadingListTailHelper.LoadingState state;
        if (mPagingKey == null) {
            state = LoadingListTailHelper.LoadingState.COMPLETE_LOADED;
        } else {
            state = LoadingListTailHelper.LoadingState.PARTIALLY_LOADED;
        }
        mLoadingTailHelper.notifyLoadingCompletion(state);
    }


}
