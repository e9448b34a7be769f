/*
 * Asks a subscriber to report the post with this id as spam; FirstOneMinFeedActivity handles it.
 */
package elritec.apps.oneminute.events;

public class SpamReportRequestEvent {
    private final String postId;


    public SpamReportRequestEvent(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }

}
