/*
 * Feeds push intents to the app through AppHost.push, then reads back what the NotificationManager
 * shadow holds, what the receiver wrote to preferences and where each notification's content
 * intent leads. push() compares the posted notifications before and after one push. A test thus
 * sees only the notification that push produced, and fails if there were none or several. The last
 * three tests start MainActivity against ApiServer and check the ack, token and onboarding request
 * it received.
 */
package elritec.apps.oneminute.gcm;

import static apphost.AppHost.start;
import static apphost.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import apphost.AppHost;
import elritec.apps.oneminute.AppTestBase;
import elritec.apps.oneminute.CameraActivity;
import elritec.apps.oneminute.MainActivity;
import elritec.apps.oneminute.MyFeedActivity;
import elritec.apps.oneminute.util.Preferences;

/** Pushes become notifications; GCM registration on the home feed's first start. */
public class PushTest extends AppTestBase {

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private Notification push(String tag) throws Exception {
        List<Notification> before = notifications();
        // Every extra is a string; the test expects notification_id and expire_time_in_millis to
        // be stored as longs.
        AppHost.push(app, new Intent().putExtra("tag", tag).putExtra("message", "Now!")
                .putExtra("notification_id", "42").putExtra("expire_time_in_millis", "4102444800000"));
        List<Notification> added = new ArrayList<>(notifications());
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    private Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void postPushStoresItsKeysAndOpensTheCamera() throws Exception {
        Notification notification = push("post");
        assertEquals("Now!", shadowOf(notification).getContentText());
        assertEquals(CameraActivity.class.getName(), opens(notification).getComponent().getClassName());
        // The "42" extra must be parsed to the long 42; a missing key would give the default 0.
        assertEquals(42, Preferences.getLong(app, "lastNotificationId", 0));
        assertEquals(4102444800000L, Preferences.getLong(app, "lastNotificationExpireMillis", 0));
        // The defaults passed here and below are the opposite of the expected value, so only a
        // written key passes.
        assertTrue(Preferences.getBoolean(app, "postNotificationExistsOnStatusbar", false));

        // Sending the delete intent and running the main looper must clear the status-bar flag.
        notification.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(Preferences.getBoolean(app, "postNotificationExistsOnStatusbar", true));
    }

    @Test
    public void eachTagHasItsNotification() throws Exception {
        assertTrue(opens(push("onboarding")).getBooleanExtra("fromOnboardingNotification", false));
        Notification ping = push("ping");
        // Ping shows fixed text, ignoring the "Now!" message extra that push() always adds.
        assertEquals("Ping test", shadowOf(ping).getContentText());
        assertEquals(MyFeedActivity.class.getName(), opens(ping).getComponent().getClassName());

        int before = notifications().size();
        // An unknown tag and a missing tag must post nothing.
        AppHost.push(app, new Intent().putExtra("tag", "unknown"));
        AppHost.push(app, new Intent().putExtra("message", "no tag"));
        assertEquals(before, notifications().size());
    }

    @Test
    public void likePushMakesTheNextHomeFeedSendTheAck() throws Exception {
        String me = register();
        assertEquals(MyFeedActivity.class.getName(), opens(push("like")).getComponent().getClassName());
        assertTrue(Preferences.getBoolean(app, "likeNotificationAckNeeded", false));
        start(MainActivity.class, null);
        // The start sends notification_ack.json; the flag clears and ApiServer counts exactly one
        // ack.
        waitFor(() -> !Preferences.getBoolean(app, "likeNotificationAckNeeded", true));
        assertEquals(1, server.user(me).notificationAcks);
    }

    @Test
    public void failedAckIsSentAgainLater() throws Exception {
        register();
        push("like");
        server.stop();
        start(MainActivity.class, null);
        AppHost.settle(500);
        // With the server down the ack fails and the flag stays set, so a later start is still due
        // to send it.
        assertTrue(Preferences.getBoolean(app, "likeNotificationAckNeeded", false));
    }

    @Test
    public void firstHomeFeedRegistersForPushesAndAsksForTheFirstOneminute() {
        String me = register();
        // Without a stored registrationId this start counts as the first; the token it obtains
        // must be non-empty and match what ApiServer got.
        Preferences.remove(app, "registrationId");
        start(MainActivity.class, null);
        waitFor(() -> Preferences.getBoolean(app, "triedFirstOneMinute", false));
        String token = Preferences.getString(app, "registrationId", "");
        assertFalse(token.isEmpty());
        assertEquals(token, server.user(me).notificationToken);
        assertTrue(server.user(me).onboardingRequested);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Let's practice oneminute. You'll receive your first notification from us soon.",
                shadowOf(dialog).getMessage().toString());
    }
}
