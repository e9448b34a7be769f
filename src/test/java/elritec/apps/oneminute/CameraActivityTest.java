/*
 * Sends a post or onboarding notification through the push path to the camera screen, then checks
 * the outcomes. A shutter tap posts the photo and shows a placeholder first. A notification that
 * has already expired, or a countdown that runs out, ends on the home feed. An onboarding photo
 * shows up in the first-oneminutes feed. A photo that cannot be saved locally produces a single
 * error toast. Toast texts and the posts stored on the server are the evidence.
 */
package elritec.apps.oneminute;

import static apphost.AppHost.start;
import static apphost.AppHost.startNext;
import static apphost.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import apphost.AppHost;
import elritec.apps.oneminute.first_oneminutes.FirstOneMinFeedActivity;
import elritec.apps.oneminute.util.Preferences;

/** A post notification opens the camera; its photo is posted, or the time runs out. */
public class CameraActivityTest extends AppTestBase {

    /**
     * The expiry is sent as a string of epoch millis, millisToExpiry from now, so a negative value
     * is already past.
     */
    private Activity openCameraFromPush(String tag, long millisToExpiry) throws Exception {
        AppHost.push(app, new Intent().putExtra("tag", tag).putExtra("message", "Now!")
                .putExtra("notification_id", "42")
                .putExtra("expire_time_in_millis", Long.toString(System.currentTimeMillis() + millisToExpiry)));
        AppHost.tapLatestNotification(app);
        return startNext(start(Activity.class, null));
    }

    private static ApiServer.Post onlyPost(ApiServer server) {
        ApiServer.Post post = server.post(1);
        assertNotNull(post);
        return post;
    }

    @Test
    public void photoIsPostedAndTheHomeFeedShowsItInPlaceOfThePlaceholder() throws Exception {
        String me = register();
        Activity camera = openCameraFromPush("post", 60000);
        assertTrue(camera instanceof CameraActivity);
        AppHost.settle(100);
        String seconds = ((TextView) camera.findViewById(R.id.remaining_seconds)).getText().toString();
        // The countdown starts near 60 s, so after a 100 ms settle the rounded-up count must still
        // be above 55.
        assertTrue(seconds, Integer.parseInt(seconds) > 55);

        MainActivity main;
        // The server answers nothing while the test holds it.
        synchronized (server) {
            camera.findViewById(R.id.shutter_button).performClick();
            main = (MainActivity) startNext(camera);
            assertTrue(camera.isFinishing());
            // While the server is held, MainActivity must already show the completed image and a
            // placeholder post at the top.
            assertEquals(1f, main.findViewById(R.id.post_completed_image).getAlpha(), 0);
            assertEquals("dummy_post", adapter(main).getItem(0).id);
        }

        // Once the server is released, the placeholder must give way to the server's post with id
        // "1".
        waitFor(() -> server.post(1) != null);
        ApiServer.Post post = onlyPost(server);
        // 42 is the notification_id carried by the push.
        assertEquals(42, post.notificationId);
        assertFalse(post.onboarding);
        assertEquals(Long.parseLong(me), post.userId);
        waitFor(() -> adapter(main).getCount() == 1 && adapter(main).getItem(0).id.equals("1"));
    }

    @Test
    public void notificationOpenedAfterItsExpiryEndsOnTheHomeFeed() throws Exception {
        register();
        Activity camera = openCameraFromPush("post", -1000);
        assertTrue(camera.isFinishing());
        assertTrue(startNext(camera) instanceof MainActivity);
        assertEquals("Oneminute is up.", ShadowToast.getTextOfLatestToast());
        // The test expects the expired flag that timeUp stored to be false again once the home
        // feed has opened.
        assertFalse(Preferences.getBoolean(app, "lastNotificationExpired", true));
    }

    @Test
    public void countdownReachingZeroEndsOnTheHomeFeed() throws Exception {
        register();
        // 1,500 ms truncates to a one-second countdown, so the screen should end on its own soon.
        Activity camera = openCameraFromPush("post", 1500);
        assertFalse(camera.isFinishing());
        waitFor(camera::isFinishing);
        assertTrue(startNext(camera) instanceof MainActivity);
        assertEquals("Oneminute is up.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onboardingPhotoJoinsTheFirstOneminutes() throws Exception {
        register();
        // Onboarding ignores the expiry and gets a full minute, so 0 does not close the screen.
        Activity camera = openCameraFromPush("onboarding", 0);
        assertFalse(camera.isFinishing());
        camera.findViewById(R.id.shutter_button).performClick();
        startNext(camera);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oneminute around the world would show up on this feed.",
                shadowOf(dialog).getMessage().toString());

        waitFor(() -> server.post(1) != null);
        assertTrue(onlyPost(server).onboarding);
        Activity firstOneminutes = start(FirstOneMinFeedActivity.class, null);
        waitFor(() -> postCount(firstOneminutes) == 1);
        assertEquals(View.GONE, firstOneminutes.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void photoThatCannotBeSavedIsNotUploaded() {
        register();
        ImageUploadHelper helper = new ImageUploadHelper(app);
        File photo = helper.getLocalFile();
        // A folder in the photo's place makes writing it fail.
        assertTrue(photo.delete() && photo.mkdir());
        helper.postImage(new byte[] {1}, false);
        AppHost.settle(1000);
        // Exactly one toast must appear, and it must be the save error.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Error saving photo", ShadowToast.getTextOfLatestToast());
    }
}
