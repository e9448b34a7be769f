/*
 * Builds and posts a status-bar notification with the launcher icon, default sound, vibration and
 * lights, auto-cancel on tap, and custom LED timing. The short overload passes no tag and no
 * delete intent to the full one. The full one builds the Notification in the way the platform
 * version supports and hands it to NotificationManager under the given tag and id.
 */
package elritec.apps.oneminute.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import elritec.apps.oneminute.R;

public class NotificationHelper {
    private final Context mContext;


    public NotificationHelper(Context context) {
        mContext = context;
    }


    public void putNotification(int id, String title, String msg, PendingIntent contentIntent) {
        putNotification(null, id, title, msg, contentIntent, null);
    }


    public void putNotification(@Nullable String tag, int id, String title, String msg,
                                PendingIntent contentIntent, PendingIntent deleteIntent) {
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // setOnlyAlertOnce makes a re-post under the same tag and id update silently instead of
        // alerting again.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        Notification notification;
        // Notification.Builder.build() exists only from Jelly Bean; older releases use
        // getNotification() instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        notification.icon = R.drawable.ic_launcher;
        if (deleteIntent != null) {
            notification.deleteIntent = deleteIntent;
        }
        // Custom LED colour with a blink cycle of 300 ms on and 1000 ms off.
        notification.ledARGB = 0xff0000cc;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;

        // With a null tag only the id identifies the notification, so a later call with the same
        // id replaces it.
        notificationManager.notify(tag, id, notification);
    }

}
