/*
 * Feed-loaded event for the home feed, set apart from the other feeds only by its type.
 */
package elritec.apps.oneminute.events;

import retrofit.RetrofitError;

import elritec.apps.oneminute.api.BaseFeedResponse;

public class HomeFeedLoadedEvent extends BaseFeedLoadedEvent {


    public HomeFeedLoadedEvent(BaseFeedResponse response, RetrofitError error) {
        super(response, error);
    }

}
