/*
 * Announces a saved post and whether it was made during onboarding; FirstOneMinFeedActivity
 * inserts it only when isOnboarding is true.
 */
package elritec.apps.oneminute.events;

import elritec.apps.oneminute.api.HomeFeedItem;

public class NewPostSavedEvent {
    private HomeFeedItem post;
    private boolean isOnboarding;


    public NewPostSavedEvent(HomeFeedItem post, boolean isOnboarding) {
        this.post = post;
        this.isOnboarding = isOnboarding;
    }

    public HomeFeedItem getPost() {
        return post;
    }

    public boolean isOnboarding() {
        return isOnboarding;
    }

}
