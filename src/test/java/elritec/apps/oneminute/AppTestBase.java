/*
 * Before each test this sets the admin pass property, starts an API server, and clears the static
 * fields that hold the API handler and the default event bus. Helpers register a user, post a tiny
 * photo and gather Retrofit results into an AtomicReference that waitFor can poll. Other helpers
 * reach a screen's post list and its adapter.
 */
package elritec.apps.oneminute;

import static apphost.AppHost.waitFor;

import android.app.Application;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import apphost.AppHost;
import de.greenrobot.event.EventBus;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.util.Preferences;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Each test gets its own API server replacement, and the app's process-wide API handler and event
 * bus start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        System.setProperty("apiserver.pass", "admin-pass");
        server = AppHost.startServer(0);
        app = RuntimeEnvironment.getApplication();
        // If a named field is absent, getDeclaredField throws NoSuchFieldException and every test
        // fails in setup.
        setStatic(OneMinApisUtil.class, "apis");
        setStatic(EventBus.class, "defaultInstance");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void setStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected OneMinApis api() {
        return OneMinApisUtil.getApisHandler(app);
    }

    /** Registers a new user through the app, past onboarding and GCM registration. */
    protected String register() {
        // Removing userId first makes the wait below see the id from this registration rather than
        // one left over from an earlier one.
        Preferences.getSharedPreferencesEditor(app).remove("userId").commit();
        new OneMinAuthHelper(app).register(null);
        waitFor(() -> !Preferences.getString(app, "userId", "").isEmpty());
        Preferences.getSharedPreferencesEditor(app).putBoolean("completedOnBoarding", true)
                .putString("registrationId", "gcm-id").commit();
        return Preferences.getString(app, "userId", "");
    }

    /** Posts a photo as the registered user, as ImageUploadHelper does. */
    protected HomeFeedItem post(boolean onboarding) throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        AtomicReference<Object> saved = new AtomicReference<>();
        api().posts(new TypedFile("image/jpg", photo), 7L, onboarding, "Austin, Texas", AppTestBase.<HomeFeedItem>into(saved));
        // If the callback stored an error instead of a post, the cast below throws
        // ClassCastException and the test fails.
        waitFor(() -> saved.get() != null);
        return (HomeFeedItem) saved.get();
    }

    /**
     * Success stores the body and failure stores the RetrofitError, so callers wait for a non-null
     * value and then check which of the two arrived.
     */
    protected static <T> Callback<T> into(final AtomicReference<Object> result) {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                result.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(error);
            }
        };
    }

    protected static AdapterView<ListAdapter> list(android.app.Activity activity) {
        // getWrappedList gives the inner list for checks on single rows.
        return ((StickyListHeadersListView) activity.findViewById(R.id.post_list)).getWrappedList();
    }

    protected static BasePostAdapter adapter(android.app.Activity activity) {
        // The cast holds only for screens whose adapter extends BasePostAdapter.
        return (BasePostAdapter) ((StickyListHeadersListView) activity.findViewById(R.id.post_list)).getAdapter();
    }

    protected static int postCount(android.app.Activity activity) {
        return adapter(activity).getCount();
    }
}
