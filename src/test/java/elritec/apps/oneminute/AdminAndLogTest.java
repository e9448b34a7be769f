/*
 * Checks that the admin broadcast is refused with 403 under a wrong pass and, with the pass the
 * base class sets, reaches the server and ends up in the app's preferences after a feed fetch.
 * Also checks that the saved log lies under the app's external logs folder and starts with the
 * given preface, and that no file comes back when external storage is missing.
 */
package elritec.apps.oneminute;

import static apphost.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;
import retrofit.RetrofitError;

/** The admin's notification to all users, and the saved log file. */
public class AdminAndLogTest extends AppTestBase {

    @Test
    public void notificationWithThePassReachesTheHomeFeed() {
        register();
        AtomicReference<Object> wrong = new AtomicReference<>();
        // "guess" differs from the pass set in AppTestBase, so the server must answer 403.
        api().sendNotificationToAllUsers("guess", "Hi", "Take one", 60, into(wrong));
        waitFor(() -> wrong.get() != null);
        assertEquals(403, ((RetrofitError) wrong.get()).getResponse().getStatus());

        AtomicReference<Object> sent = new AtomicReference<>();
        api().sendNotificationToAllUsers("admin-pass", "Hi", "Take one", 60, into(sent));
        waitFor(() -> server.notifications.size() == 1);
        new FeedApiHelper(app).fetchLatestFeed();
        // Fetching the feed is what stores the latest notification's id and time. The one
        // notification sent here is expected to have id 1.
        waitFor(() -> Preferences.getLong(app, "lastNotificationId", 0) == 1);
        assertEquals(server.notifications.get(0).timeMillis, Preferences.getLong(app, "lastNotificationMillis", 0));
    }

    @Test
    public void logFileStartsWithThePrefaceAndIsNullWithoutStorage() throws Exception {
        File log = Logger.saveLogfile(app, "preface\n");
        assertTrue(log.getPath().startsWith(app.getExternalFilesDir("logs").getPath()));
        assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("preface\n"));

        // Returning the wrapper from getApplicationContext keeps the missing storage in effect
        // even when the application context is asked for.
        Context noStorage = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertNull(Logger.saveLogfile(noStorage, "preface\n"));
    }
}
