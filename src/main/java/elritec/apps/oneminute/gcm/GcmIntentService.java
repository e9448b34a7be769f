/*
 * Handles incoming GCM intents on an IntentService worker thread and turns data messages into
 * status-bar notifications chosen by the "tag" extra. onHandleIntent filters by message type,
 * passes data messages to handleNotification, and then hands the intent back to
 * GcmBroadcastReceiver.completeWakefulIntent. A "post" message also records its notification id,
 * arrival time, expiry and a shown flag in shared preferences, and PostNotificationDeletedReceiver
 * clears that flag when the notification is dismissed. A "like" message sets an acknowledgement
 * flag. Each kind of message uses its own notification id, so one kind never replaces another.
 */
package elritec.apps.oneminute.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import elritec.apps.oneminute.CameraActivity;
import elritec.apps.oneminute.Mixpanel;
import elritec.apps.oneminute.MyFeedActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class GcmIntentService extends IntentService {
    private static final int NOTIFICATION_ID_LIKE_NOTIFICATION = 101;
    private static final int NOTIFICATION_ID_ONBOARDING_NOTIFICATION = 102;
    private static final int NOTIFICATION_ID_PING_NOTIFICATION = 103;
    public static final int NOTIFICATION_ID_POST_NOTIFICATION = 100;
    private static final int NOTIFICATION_ID_DEV_UNKNOWN = 900;


    public GcmIntentService() {
        super("GcmIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        // An intent with empty extras is ignored, but it still falls through to the wake-lock
        // release below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.warn("Notification Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Nothing to do for deleted messages.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger.debug("Push received");
                handleNotification(extras);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void handleNotification(Bundle extras) {
        String tag = extras.getString("tag");
        // A message with no tag, or an empty one, is only logged.
        if (tag == null || tag.isEmpty()) {
            Logger.warn("Push with no tag " + tag);
        } else {
            // A message with no text gets an empty string.
            String message = extras.getString("message", "");

            if (tag.equals("post")) {
                Intent intent = new Intent(GcmIntentService.this, CameraActivity.class);

                // Both extras must be present numeric strings; otherwise Long.parseLong throws
                // before any preference is written or any notification is shown.
                long expireMillis = Long.parseLong(extras.getString("expire_time_in_millis"));
                long notificationId = Long.parseLong(extras.getString("notification_id"));
                Preferences.getSharedPreferencesEditor(this)
                        .putLong("lastNotificationId", notificationId)
                        .putLong("lastNotificationArrivedMillis", System.currentTimeMillis())
                        .putLong("lastNotificationExpireMillis", expireMillis)
                        .putBoolean("postNotificationExistsOnStatusbar", true)
                        .commit();

                // The server's notification_id becomes the notification tag, so posts with
                // different ids appear side by side while a repeated id replaces its own entry.
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent,
                // and the delete intent lets PostNotificationDeletedReceiver clear
                // postNotificationExistsOnStatusbar.
                new NotificationHelper(GcmIntentService.this).putNotification(
                        extras.getString("notification_id"),
                        NOTIFICATION_ID_POST_NOTIFICATION,
                        "1 Minute",
                        message,
                        PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT),
                        PendingIntent.getBroadcast(this, 0,
                                new Intent(this, PostNotificationDeletedReceiver.class), 0)
                );
                Mixpanel.track("Receive post notification");

            } else if (tag.equals("like")) {
                Intent intent = new Intent(GcmIntentService.this, MyFeedActivity.class);
                // No tag is given, so each new like notification replaces the previous like
                // notification.
                new NotificationHelper(GcmIntentService.this).putNotification(
                        NOTIFICATION_ID_LIKE_NOTIFICATION,
                        "1 Minute",
                        message,
                        PendingIntent.getActivity(this, 0, intent, 0));
                Preferences.getSharedPreferencesEditor(getApplicationContext())
                        .putBoolean("likeNotificationAckNeeded", true).commit();
            } else if (tag.equals("onboarding")) {
                // Onboarding notifications use a fixed maximal notification id
                long notificationId = Long.MAX_VALUE;
                Intent intent = new Intent(GcmIntentService.this, CameraActivity.class);
                // Marks the launch as coming from an onboarding notification; FLAG_UPDATE_CURRENT
                // below writes this extra into any existing matching PendingIntent.
                intent.putExtra("fromOnboardingNotification", true);
                // This uses the same deletion receiver as post notifications, so dismissing it
                // also sets postNotificationExistsOnStatusbar to false.
                new NotificationHelper(GcmIntentService.this).putNotification(
                        Long.toString(notificationId),
                        NOTIFICATION_ID_ONBOARDING_NOTIFICATION,
                        "1 Minute",
                        message,
                        PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT),
                        PendingIntent.getBroadcast(this, 0,
                                new Intent(this, PostNotificationDeletedReceiver.class), 0)
                );
            } else if (tag.equals("ping")) {
                Intent intent = new Intent(GcmIntentService.this, MyFeedActivity.class);
                // A ping message ignores the pushed text and always shows a fixed test message.
                new NotificationHelper(GcmIntentService.this).putNotification(
                        NOTIFICATION_ID_PING_NOTIFICATION,
                        "1 Minute",
                        "Ping test",
                        PendingIntent.getActivity(this, 0, intent, 0));
            } else {
                // An unrecognised tag is logged as an error, and no notification is shown.
                Logger.error("Unknown tag " + tag);
            }
        }
    }
}
