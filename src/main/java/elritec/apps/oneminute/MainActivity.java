/*
 * Shows the home feed of posts: it sends users to onboarding when needed, loads feed pages through
 * FeedApiHelper and receives them as EventBus events, and lets a tap on a post add a like. A
 * placeholder post stands in for a just-submitted photo until the real post arrives through a save
 * event or a feed page containing a recent post by the current user. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy. Paging runs through mPagingKey, which each
 * loaded page updates and whose null value ends tail loading.
 */
package elritec.apps.oneminute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import elritec.apps.oneminute.animation.HideOnEndAnimationListener;
import elritec.apps.oneminute.animation.LikeAnimationManager;
import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.LikeTotal;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.events.HomeFeedLoadedEvent;
import elritec.apps.oneminute.events.NewPostSavedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.onboarding.GcmRegistrationEvent;
import elritec.apps.oneminute.onboarding.GcmRegistrationHelper;
import elritec.apps.oneminute.onboarding.OnBoardingActivity;
import elritec.apps.oneminute.onboarding.OnBoardingDialogs;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class MainActivity extends Activity {
    /**
     * Id of the local placeholder post shown at the top right after a photo is submitted; removed
     * once the real post is known.
     */
    private static final String DUMMY_POST_ID = "dummy_post";
    /**
     * Intent extras read in onResume: the first triggers the completion animation and placeholder,
     * the second adds the onboarding dialog.
     */
    public static final String EXTRA_KEY_POST_DONE = "mainActivity:extraKeyPostDone";
    public static final String EXTRA_KEY_POST_DONE_VIA_ONBOARDING =
            "mainActivity:extraKeyPostDoneViaOnboarding";
    private GcmRegistrationHelper mGcmRegistrationHelper;
    private FeedApiHelper mFeedApiHelper;
    private StickyListHeadersListView mListView;
    private MainFeedPostAdapter mAdapter;
    private LoadingListTailHelper mLoadingTailHelper;
    /**
     * Key for the next feed page, taken from each loaded page; null means no further page, which
     * stops tail loading.
     */
    private String mPagingKey;
    private LikeAnimationManager mLikeAnimationManager;
    private TextView mMyTotalLikesView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing right away skips all setup below when onboarding is still needed.
        if (OnBoardingActivity.redirectToOnBoardingIfNotCompleted(this)) {
            finish();
            return;
        }
        // An expired notification is reported once as a toast, then both notification flags are
        // cleared so the toast doesn't repeat on the next launch.
        if (Preferences.getBoolean(this, "lastNotificationExpired", false)) {
            Toast.makeText(this, "Oneminute is up.", Toast.LENGTH_LONG).show();
            Preferences.getSharedPreferencesEditor(this)
                .putBoolean("postNotificationExistsOnStatusbar", false)
                .putBoolean("lastNotificationExpired", false)
                .commit();
           Mixpanel.trackTimeAfterNotificationArrived(this, "Open post notification (expired)");
        }
        // Registered before the first fetch starts so feed events reach this activity; balanced by
        // unregister in onDestroy.
        EventBus.getDefault().register(this);

        mAdapter = new MainFeedPostAdapter(this);
        mLikeAnimationManager = new LikeAnimationManager(this);
        mFeedApiHelper = new FeedApiHelper(this);
        mGcmRegistrationHelper = new GcmRegistrationHelper(this);

        // Fetches the first page with no paging key; later pages come through the tail helper.
        mFeedApiHelper.fetchLatestFeed();
        mGcmRegistrationHelper.registerGcmIfNecessary();
        new OneMinAuthHelper(this).sendNotificationAckIfNecessary();

        setContentView(R.layout.main_activity);


        if (!Preferences.getBoolean(this, "triedFirstOneMinute", false)) {
        }

        mListView = (StickyListHeadersListView) findViewById(R.id.post_list);
        mListView.setAdapter(mAdapter);

        // Each tap tries to add one like from the current user; the animation and count update
        // below run even when addLike refuses.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeFeedItem post = mAdapter.getItem(position);
                mLikeAnimationManager.cancelOngoingAnimation(view);
                if (post.addLike()) {
                    // Sends the post's id parsed as a long and the user's like count after the
                    // increment; the result only feeds analytics.
                    OneMinApisUtil.getApisHandler(MainActivity.this).likePost(
                        Long.parseLong(post.id), post.getMyLikes(), new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            Mixpanel.track("Post liked");
                        }
                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                    // When the user likes their own post, the header total is bumped by one
                    // locally, parsed from the text view, without waiting for the server. The
                    // stored userId defaults to "0" when absent.
                    if (post.userId == Long.parseLong(Preferences.getSharedPreferences(MainActivity.this).getString("userId", "0"))) {
                        long liked = Long.parseLong(mMyTotalLikesView.getText().toString());
                        mMyTotalLikesView.setText(Long.toString(liked + 1));
                    }

                }
                mLikeAnimationManager.likeAnimation(view, post.getMyLikes());
                TextView likeView = (TextView) view.findViewById(R.id.like_count);
                // Shows the post's total after any increment made by addLike above.
                likeView.setText(Integer.toString(post.totalLikes));
            }
        });
        View refreshButton = findViewById(R.id.reload_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh shows the spinner, resets tail loading and empties the list before
                // refetching the first page; the spinner is hidden again when HomeFeedLoadedEvent
                // arrives.
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                mLoadingTailHelper.reset();
                mAdapter.clear();
                mFeedApiHelper.fetchLatestFeed();
            }
        });

        ProgressBar loadingProgressBar = new ProgressBar(this);
        loadingProgressBar.setVisibility(View.INVISIBLE);
        // The tail helper asks for the next page only while a paging key exists; the key is set in
        // onEventMainThread(HomeFeedLoadedEvent).
        mLoadingTailHelper = new LoadingListTailHelper(mListView, loadingProgressBar) {
            @Override
            public boolean shouldFetch() {
                return mPagingKey != null;
            }

            @Override
            public void fetchTail() {
                mFeedApiHelper.fetchLatestFeed(mPagingKey);
            }
        };

        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        mMyTotalLikesView = (TextView) findViewById(R.id.my_total_likes);
        ThreeMinApplication.setNextFontUltraLight(this, mMyTotalLikesView);
        final SharedPreferences prefs = Preferences.getSharedPreferences(this);
        // Shows the cached total immediately; the server result below overwrites both the view and
        // the cache, and a failure leaves the cached value in place.
        mMyTotalLikesView.setText(Integer.toString(prefs.getInt("myLikedCount", 0)));

        OneMinApisUtil.getApisHandler(this).getObtainedLikes(new Callback<LikeTotal>() {
            @Override
            public void success(LikeTotal likeTotal, Response response) {
                mMyTotalLikesView.setText(Integer.toString(likeTotal.getTotal()));
                prefs.edit()
                    .putInt("myLikedCount", likeTotal.getTotal())
                    .commit();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        mMyTotalLikesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyFeedActivity.class));
            }
        });
        Mixpanel.track("Open main view");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the intent carries the post-done flag; removing the extra keeps later
        // resumes from repeating the animation and placeholder.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_KEY_POST_DONE, false)) {
            View imagePostCompleted = findViewById(R.id.post_completed_image);
            imagePostCompleted.setAlpha(1);
            // Fades from half to full opacity over 1.8 s, then the listener hides the image.
            Animation subAnimation = new AlphaAnimation(0.5f, 1f);
            subAnimation.setAnimationListener(new HideOnEndAnimationListener(imagePostCompleted));
            subAnimation.setDuration(1800);
            subAnimation.setInterpolator(new DecelerateInterpolator());
            imagePostCompleted.startAnimation(subAnimation);
            getIntent().removeExtra(EXTRA_KEY_POST_DONE);

            // The placeholder stays at the top until a save event, a matching feed page or the
            // onboarding dialog removes it.
            mAdapter.insertPostToTop(HomeFeedItem.createDummyPostForNewPost(this, DUMMY_POST_ID));
            // In the onboarding case the placeholder is dropped when the dialog closes, because
            // the NewPostSavedEvent handler ignores onboarding posts.
            if (getIntent().getBooleanExtra(EXTRA_KEY_POST_DONE_VIA_ONBOARDING, false)) {
                AlertDialog dialog = OnBoardingDialogs.afterFirstOneminutePostDialog(this);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mAdapter.removePostById(DUMMY_POST_ID);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Flushes queued analytics before the activity goes away.
        Mixpanel.flush();
        super.onDestroy();
    }

    /**
     * Handles both the first page and tail pages; an error only updates the tail state and leaves
     * the list unchanged.
     */
    public void onEventMainThread(HomeFeedLoadedEvent event) {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (event.getError() != null) {
            mLoadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.ERROR);
        } else {
            mPagingKey = event.getPagingKey();
            // A null key marks the feed as fully loaded; otherwise the tail helper may fetch more.
            if (mPagingKey == null) {
                mLoadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
            } else {
                mLoadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
            }

            for (HomeFeedItem p : event.getPosts()) {
                String myUserId = Preferences.getString(this, "userId", "-1");
                // One hour on either side of now. Any of my posts in that window replaces the
                // placeholder.
                boolean recentlyPosted = Math.abs(p.createdAtMillis - System.currentTimeMillis()) <= MainFeedPostAdapter.HOUR_MILLS;
                // Example: my post created 40 minutes ago gives 2,400,000 ms, within 3,600,000, so
                // the placeholder goes; one 61 minutes old keeps it. A missing userId falls back
                // to -1.
                if (p.userId == Long.parseLong(myUserId) && recentlyPosted) {
                    mAdapter.removePostById(DUMMY_POST_ID);
                }
            }
            // New posts are appended after existing ones; the adapter recomputes headers itself,
            // but the list still needs notifyDataSetChanged.
            mAdapter.addPosts(event.getPosts());
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(NewPostSavedEvent event) {
        // Onboarding posts are skipped here; their placeholder is handled by the dialog set up in
        // onResume.
        if (!event.isOnboarding()) {
            HomeFeedItem post = event.getPost();
            mAdapter.insertPostToTop(post);
            mAdapter.removePostById(DUMMY_POST_ID);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses onEvent rather than onEventMainThread, so EventBus delivers it on the posting thread.
     * After a successful registration it shows the pre-notification dialog and asks the server for
     * the first notification; success records triedFirstOneMinute, failure closes the dialog and
     * shows a toast.
     */
    public void onEvent(GcmRegistrationEvent event) {
        if (event.isCompletedSuccessfully()) {
            final AlertDialog dialog
                    = OnBoardingDialogs.firstOneMinuteBeforeNotificationDialog(this);
            dialog.show();
            new OneMinAuthHelper(this).requestOnBoardingNotification(new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    Preferences.getSharedPreferencesEditor(MainActivity.this)
                            .putBoolean("triedFirstOneMinute", true).commit();
                }

                @Override
                public void failure(RetrofitError error) {
                    dialog.dismiss();
                    Toast.makeText(MainActivity.this,
                            "Failed to request your first notification...", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    /**
     * The post disappears from the list right away, whatever the server answers; the callback only
     * logs.
     */
    public void onEvent(SpamReportRequestEvent event) {
        OneMinApisUtil.getApisHandler(this).spamReport(event.getPostId(), new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                Logger.debug(response);
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.warn(error);
            }
        });
        mAdapter.removePostById(event.getPostId());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a Settings item that opens SettingsActivity, the same target as the settings
        // button.
        menu.add("Settings").setIntent(new Intent(this, SettingsActivity.class));
        return super.onCreateOptionsMenu(menu);
    }
}
