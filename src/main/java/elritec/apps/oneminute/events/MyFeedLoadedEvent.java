/*
 * Feed-loaded event whose only role is its type, which lets subscribers pick out my-feed results.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

public class MyFeedLoadedEvent
    extends BaseFeedLoadedEvent {


    public MyFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        super(response, error);
    }

}
