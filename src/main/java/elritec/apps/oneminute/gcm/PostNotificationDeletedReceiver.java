/*
 * Runs when a post or onboarding notification is dismissed: it clears the
 * postNotificationExistsOnStatusbar flag that GcmIntentService set and records the dismissal
 * through the Mixpanel time-since-arrival helper.
 */
package elritec.apps.oneminute.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import elritec.apps.oneminute.Mixpanel;
import elritec.apps.oneminute.util.Preferences;

public class PostNotificationDeletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences.getSharedPreferencesEditor(context)
                .putBoolean("postNotificationExistsOnStatusbar", false).commit();
        Mixpanel.trackTimeAfterNotificationArrived(context, "Cancel post notification");
    }
}
