/*
 * Feed-loaded event for the first-oneminutes feed; its own type lets EventBus route it to that
 * screen's subscribers.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

public class FirstOnemintesFeedLoadedEvent
    extends BaseFeedLoadedEvent {


    public FirstOnemintesFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        super(response, error);
    }

}
