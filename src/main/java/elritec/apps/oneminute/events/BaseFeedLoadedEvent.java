/*
 * Immutable result of a feed request, holding either a response with posts and a paging key or a
 * Retrofit error; subclasses differ only in type, so EventBus subscribers can tell the feeds
 * apart.
 */
package elritec.apps.oneminute.events;

import java.util.List;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;
import elritec.apps.oneminute.api.HomeFeedItem;

public abstract class BaseFeedLoadedEvent {
    private final BaseFeedResponse response;
    private final RetrofitError error;


    public BaseFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        this.response = response;
        this.error = error;
    }

    /**
     * This reads the response, so the handlers in this document check getError first and read
     * posts or the paging key only when it is null.
     */
    public List<HomeFeedItem> getPosts() {
        return response.posts;
    }

    public String getPagingKey() {
        return response.pagingKey;
    }

    public RetrofitError getError() {
        return error;
    }

}
