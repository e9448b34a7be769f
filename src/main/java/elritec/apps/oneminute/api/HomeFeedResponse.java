/*
 * Home feed page that may also carry the latest notification; it is null when the response has
 * none.
 */
package elritec.apps.oneminute.api;

public class HomeFeedResponse extends BaseFeedResponse {

    public NotificationInfo notification;
}
