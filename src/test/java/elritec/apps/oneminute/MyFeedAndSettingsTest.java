/*
 * Covers the screens reached from the home feed: MyFeedActivity via the likes total,
 * SettingsActivity via the menu or its button, and FirstOneMinFeedActivity via settings. Each is
 * opened by a click and picked up with AppHost.startNext. ApiServer serves ten posts a page and
 * adds a paging key when more match. Each paging test therefore seeds PAGE_SIZE + 1 matching posts
 * and scrolls to the last row to pull the eleventh. What the UI changed is checked on the server
 * through server.user(...) and server.post(...).
 */
package elritec.apps.oneminute;

import static apphost.AppHost.start;
import static apphost.AppHost.startNext;
import static apphost.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.Switch;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;
import de.greenrobot.event.EventBus;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.first_oneminutes.FirstOneMinFeedActivity;
import elritec.apps.oneminute.util.Preferences;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** My feed, the settings, and the first-oneminutes feed that settings opens. */
public class MyFeedAndSettingsTest extends AppTestBase {

    /**
     * Selects the last row of a post list; the paging tests then wait for the count to reach
     * PAGE_SIZE + 1.
     */
    private static void scrollToEnd(Activity activity) {
        ((StickyListHeadersListView) activity.findViewById(R.id.post_list)).setSelection(postCount(activity) - 1);
    }

    @Test
    public void myFeedListsOnlyMyPostsPageAfterPage() throws Exception {
        // A first user with one post, then a second register() whose id is kept. my_feed.json
        // filters on the post's user id, so the first user's post must not appear among the
        // eleven.
        register();
        post(false);
        String me = register();
        for (int i = 0; i < ApiServer.PAGE_SIZE + 1; i++) {
            post(false);
        }
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.my_total_likes).performClick();
        Activity myFeed = startNext(main);
        assertTrue(myFeed instanceof MyFeedActivity);
        waitFor(() -> postCount(myFeed) >= ApiServer.PAGE_SIZE);
        scrollToEnd(myFeed);
        waitFor(() -> postCount(myFeed) == ApiServer.PAGE_SIZE + 1);
        // Both pages are checked row by row, so a foreign post on either page fails the test.
        for (int i = 0; i < postCount(myFeed); i++) {
            assertEquals(Long.parseLong(me), adapter(myFeed).getItem(i).userId);
        }
        myFeed.findViewById(R.id.back_button).performClick();
        assertTrue(myFeed.isFinishing());
    }

    @Test
    public void switchesAreStoredAndSent() throws Exception {
        String me = register();
        MainActivity main = start(MainActivity.class, null);
        // Settings open only on request: the menu's item or the button.
        main.openOptionsMenu();
        // Opening the menu alone must start nothing. performIdentifierAction then runs the item
        // with id Menu.NONE, which is 0.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).getOptionsMenu().performIdentifierAction(Menu.NONE, 0);
        assertTrue(startNext(main) instanceof SettingsActivity);
        main.findViewById(R.id.setting_button).performClick();
        Activity settings = startNext(main);
        // This is the User's own map, so waitFor sees values ApiServer stores later. ApiServer
        // accepts only type post or like with enabled 0 or 1.
        Map<String, Integer> sent = server.user(me).notificationSettings;
        // Each pair holds the type sent to ApiServer and the preference key the switch writes; ids
        // lists the switches in the same order.
        String[][] switches = {{"post", "postNotificationEnabled"}, {"like", "likeNotificationEnabled"}};
        int[] ids = {R.id.post_notification_switch, R.id.like_notification_switch};
        for (int i = 0; i < ids.length; i++) {
            String type = switches[i][0];
            Switch toggle = (Switch) settings.findViewById(ids[i]);
            assertTrue(toggle.isChecked());
            toggle.performClick();
            // The default is the opposite of the expected value, so the check passes only if the
            // key was written.
            assertEquals(false, Preferences.getBoolean(app, switches[i][1], true));
            // The preference is checked at once, but the server's value arrives later, hence
            // waitFor.
            waitFor(() -> Integer.valueOf(0).equals(sent.get(type)));
            toggle.performClick();
            assertTrue(toggle.isChecked());
            assertEquals(true, Preferences.getBoolean(app, switches[i][1], false));
            waitFor(() -> Integer.valueOf(1).equals(sent.get(type)));
        }
    }

    @Test
    public void firstOneminutesFeedPagesLikesFlagsAndGoesBack() throws Exception {
        String me = register();
        // Eleven onboarding posts and one plain one. first_oneminutes.json serves only onboarding
        // posts, so the feed pages to 11 rows.
        for (int i = 0; i < ApiServer.PAGE_SIZE + 1; i++) {
            post(true);
        }
        post(false);
        Activity settings = start(SettingsActivity.class, null);
        settings.findViewById(R.id.first_oneminutes_button).performClick();
        Activity feed = startNext(settings);
        assertTrue(feed instanceof FirstOneMinFeedActivity);
        waitFor(() -> postCount(feed) >= ApiServer.PAGE_SIZE);
        scrollToEnd(feed);
        waitFor(() -> postCount(feed) == ApiServer.PAGE_SIZE + 1);

        // Back to the top and idle, so child 0 of the list is again the view of item 0.
        list(feed).setSelection(0);
        ShadowLooper.idleMainLooper();
        HomeFeedItem top = adapter(feed).getItem(0);
        list(feed).performItemClick(list(feed).getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, list(feed).getChildAt(0).findViewById(R.id.heart1).getVisibility());
        // One tap sends count 1, which ApiServer stores under this user's id.
        waitFor(() -> server.post(Long.parseLong(top.id)).likes.get(me) == 1);

        list(feed).getChildAt(0).findViewById(R.id.flagButton).performClick();
        // Flagging one of 11 rows leaves PAGE_SIZE.
        assertEquals(ApiServer.PAGE_SIZE, postCount(feed));
        assertTrue(adapter(feed).getItem(0) != top);
        waitFor(() -> server.user(me).spamReports.contains(Long.parseLong(top.id)));

        feed.findViewById(R.id.back_button).performClick();
        assertTrue(feed.isFinishing());
    }

    @Test
    public void failedFeedsHideTheirSpinnersAndClosingReleasesTheAdapter() {
        register();
        server.stop();
        Activity myFeed = start(MyFeedActivity.class, null);
        waitFor(() -> myFeed.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Built through a controller rather than start so the test can destroy it afterwards.
        ActivityController<FirstOneMinFeedActivity> controller =
                Robolectric.buildActivity(FirstOneMinFeedActivity.class).setup();
        Activity feed = controller.get();
        waitFor(() -> feed.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        BasePostAdapter adapter = adapter(feed);
        controller.destroy();
        // Once destroyed, the adapter must no longer be registered on the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }
}
