package elritec.apps.oneminute;

import android.content.Context;

import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Stand-in for the analytics client: no analytics service is contacted, each event is written to
 * the log through Logger.
 */
public class Mixpanel {

    public static void track(String event) {
        Logger.info("Mixpanel: " + event);
    }

    /**
     * Tracks the event with the seconds since the last post notification arrived.
     */
    public static void trackTimeAfterNotificationArrived(Context context, String event) {
        long arrivedMillis = Preferences.getLong(context,
                Preferences.KEY_LAST_NOTIFICATION_ARRIVED_MILLIS, System.currentTimeMillis());
        track(event + " (" + (System.currentTimeMillis() - arrivedMillis) / 1000 + " s)");
    }

    public static void flush() {
        Logger.debug("Mixpanel: flush");
    }
}
