/*
 * Id and time of a notification, taken from the home feed response.
 */
package elritec.apps.oneminute.api;

public class NotificationInfo {

    public long id;
    public long timeMillis;
}
