/*
 * Runs the three feed requests (home, own posts, first posts) and posts their results or errors on
 * the default EventBus as load events. Before each request it stores the current time in
 * SharedPreferences under a key for that feed type. A successful response is dropped unless its
 * captured time still matches the stored value, so only the newest request of each kind delivers
 * success. Callers send no paging key for the first page and the returned pagingKey for later
 * pages.
 */
package elritec.apps.oneminute.api;

import android.content.Context;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.events.FirstOnemintesFeedLoadedEvent;
import elritec.apps.oneminute.events.HomeFeedLoadedEvent;
import elritec.apps.oneminute.events.MyFeedLoadedEvent;
import elritec.apps.oneminute.util.Preferences;

public class FeedApiHelper {
    private Context mContext;
    private OneMinApis mApi;

    public FeedApiHelper(Context context) {
        mContext = context;
        mApi = OneMinApisUtil.getApisHandler(mContext);
    }

    /**
     * Sends no paging key. Retrofit leaves null query values out of the URL, so this asks for the
     * first page.
     */
    public void fetchLatestFeed() {
        fetchLatestFeed(null);
    }

    public void fetchLatestFeed(String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        // The timestamp is written with commit(), which saves it before the request goes out, so
        // the staleness check in success always has a value to compare. Example: a request at 1000
        // and another at 1500 leave 1500 stored, so the first response compares 1000 with 1500 and
        // is ignored. Two requests made in the same millisecond store the same value, and both
        // responses pass.
        Preferences.getSharedPreferencesEditor(mContext)
                .putLong("lastHomeFeedRequest", currentTimeMillis).commit();
        mApi.homeFeed(null, pagingKey, new Callback<HomeFeedResponse>() {
            @Override
            public void success(HomeFeedResponse response, Response httpResponse) {
                // Ignore responses of requests superseded by a newer one
                if (currentTimeMillis != Preferences.getSharedPreferences(mContext)
                        .getLong("lastHomeFeedRequest", -1)) {
                    return;
                }
                // Saves the id and time of the latest notification for later use. When the
                // response has no notification, the stored values stay as they were.
                if (response.notification != null) {
                    Preferences.getSharedPreferencesEditor(mContext)
                            .putLong("lastNotificationId", response.notification.id)
                            .putLong("lastNotificationMillis", response.notification.timeMillis)
                            .commit();
                }

                // Reset my like counts of the loaded posts
                for (HomeFeedItem i : response.posts) {
                    // Feed posts arrive with myLikes set to 0 here. addLike's per-user cap of 3
                    // then counts only likes given after this load.
                    i.myLikes = 0;
                }

                EventBus.getDefault().post(new HomeFeedLoadedEvent(response, null));
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are posted without the timestamp check, so an error from any request of
                // this kind reaches subscribers.
                EventBus.getDefault().post(new HomeFeedLoadedEvent(null, error));
            }
        });
    }

    public void requestMyFeed() {
        requestMyFeed(null);
    }

    public void requestMyFeed(String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(mContext)
                .putLong("lastMyFeedRequest", currentTimeMillis).commit();
        // The own-posts feed follows the same scheme as the home feed but uses its own key, so
        // home and own-posts requests never make each other's responses stale.
        mApi.myFeed(pagingKey, new Callback<BaseFeedResponse>() {
            @Override
            public void success(BaseFeedResponse response, Response httpResponse) {
                if (currentTimeMillis != Preferences.getSharedPreferences(mContext)
                        .getLong("lastMyFeedRequest", -1)) {
                    return;
                }
                EventBus.getDefault().post(new MyFeedLoadedEvent(response, null));
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(new MyFeedLoadedEvent(null, error));
            }
        });
    }

    public void requestFirstOneminutesFeed() {
        requestFirstOneminutesFeed(null);
    }

    public void requestFirstOneminutesFeed(String pagingKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        Preferences.getSharedPreferencesEditor(mContext)
                .putLong("lastFirstOneminFeedRequest", currentTimeMillis).commit();
        // Uses a third timestamp key, kept apart from the other two feeds.
        mApi.firstOneminutesFeed(pagingKey, new Callback<BaseFeedResponse>() {
            @Override
            public void success(BaseFeedResponse response, Response httpResponse) {
                if (currentTimeMillis != Preferences.getSharedPreferences(mContext)
                        .getLong("lastFirstOneminFeedRequest", -1)) {
                    return;
                }
                EventBus.getDefault().post(new FirstOnemintesFeedLoadedEvent(response, null));
            }

            @Override
            public void failure(RetrofitError error) {
                EventBus.getDefault().post(new FirstOnemintesFeedLoadedEvent(null, error));
            }
        });
    }
}
