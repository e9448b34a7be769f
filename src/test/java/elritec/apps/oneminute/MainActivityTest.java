/*
 * Drives MainActivity against the in-process ApiServer through AppHost: users and posts are seeded
 * with the base class's register() and post(), then the tests check the list, the likes total and
 * what the server stored. Counts follow ApiServer's rules. It sends ten posts a page, newest
 * first, and numbers posts in creation order from 1. It also leaves out of every page the posts
 * the caller flagged.
 */
package elritec.apps.oneminute;

import static apphost.AppHost.start;
import static apphost.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import apiserver.ApiServer;
import apphost.AppHost;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.util.Preferences;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The home feed: pages under hour headers, reload, likes, spam reports and the likes total. */
public class MainActivityTest extends AppTestBase {

    /**
     * Returns only once the progress bar is GONE, so the first load, or its failure, is already
     * applied when the caller reads the list.
     */
    private MainActivity openFeed() {
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return main;
    }

    private static String likesHeader(MainActivity main) {
        return ((TextView) main.findViewById(R.id.my_total_likes)).getText().toString();
    }

    @Test
    public void feedShowsPagesUnderHourHeadersAndReloads() throws Exception {
        register();
        // Eleven plain posts plus one post(true) that ApiServer's feed.json leaves out as
        // onboarding, so the home feed has PAGE_SIZE + 1 = 11 rows over two pages.
        for (int i = 0; i < ApiServer.PAGE_SIZE + 1; i++) {
            post(false);
        }
        post(true);
        MainActivity main = openFeed();
        assertTrue(postCount(main) >= ApiServer.PAGE_SIZE);
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.post_list);
        // The adapter builds the header for position 0; the posts were just made, so it reads
        // TODAY plus a two-digit hour and minute.
        TextView header = (TextView) list.getAdapter().getHeaderView(0, null, list);
        assertTrue(header.getText().toString().matches("TODAY \\d\\d:\\d\\d"));

        // The paging key of the first page is 2, the id of its tenth row (ids 11 down to 2). Posts
        // below it are only post 1, so the count reaches exactly 11.
        list.setSelection(postCount(main) - 1);
        waitFor(() -> postCount(main) == ApiServer.PAGE_SIZE + 1);

        // Ids are 1 to 11 for the plain posts and 12 for the post(true) one, so this post is 13 =
        // PAGE_SIZE + 3 and must top the reloaded feed.
        post(false);
        main.findViewById(R.id.reload_button).performClick();
        waitFor(() -> postCount(main) >= ApiServer.PAGE_SIZE
                && adapter(main).getItem(0).id.equals(Integer.toString(ApiServer.PAGE_SIZE + 3)));
    }

    @Test
    public void likesGoUpToThreeAndRaiseTheTotalOnOwnPosts() throws Exception {
        String me = register();
        HomeFeedItem mine = post(false);
        // The cached 9 gives way to the server's 0 once likes.json answers.
        Preferences.getSharedPreferencesEditor(app).putInt("myLikedCount", 9).commit();
        MainActivity main = openFeed();
        waitFor(() -> likesHeader(main).equals("0"));
        // Four taps on one row: hearts and count follow the tap number but stop at 3, the most
        // ApiServer's likes.json accepts. Only this post has likes, so the header total equals the
        // row's count.
        for (int tap = 1; tap <= 4; tap++) {
            View row = list(main).getChildAt(0);
            list(main).performItemClick(row, 0, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.heart1).getVisibility());
            assertEquals(tap > 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.heart2).getVisibility());
            // Heart visibility is checked before this idle, so it must change at once on the
            // click; the counts are read after 50 ms of main-looper work.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            assertEquals(Integer.toString(Math.min(tap, 3)), ((TextView) row.findViewById(R.id.like_count)).getText());
            assertEquals(Integer.toString(Math.min(tap, 3)), likesHeader(main));
        }
        // ApiServer keeps the last count each user sent, so after four taps it must hold 3.
        waitFor(() -> server.post(Long.parseLong(mine.id)).likes.get(me) == 3);

        // A new start must get 3 from likes.json and write it to myLikedCount.
        MainActivity again = start(MainActivity.class, null);
        waitFor(() -> likesHeader(again).equals("3"));
        assertEquals(3, Preferences.getSharedPreferences(app).getInt("myLikedCount", 0));
    }

    @Test
    public void cachedTotalStaysAndTheSpinnerGoesWhenTheServerFails() {
        register();
        Preferences.getSharedPreferencesEditor(app).putInt("myLikedCount", 5).commit();
        server.stop();
        MainActivity main = start(MainActivity.class, null);
        // With the server stopped, after AppHost.settle(500) the cached 5 must still show and the
        // spinner must be hidden although no page arrived.
        AppHost.settle(500);
        assertEquals("5", likesHeader(main));
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void flaggedPostLeavesTheListAndTheFeed() throws Exception {
        String me = register();
        // This newer post is row 0, the row whose flag button is clicked.
        post(false);
        HomeFeedItem spam = post(false);
        MainActivity main = openFeed();
        list(main).getChildAt(0).findViewById(R.id.flagButton).performClick();
        assertEquals(1, postCount(main));
        assertFalse(spam.id.equals(adapter(main).getItem(0).id));
        waitFor(() -> server.user(me).spamReports.contains(Long.parseLong(spam.id)));
        // A fresh page from ApiServer skips posts in the caller's spamReports, so the flagged post
        // stays gone.
        MainActivity again = openFeed();
        assertEquals(1, postCount(again));
        assertFalse(spam.id.equals(adapter(again).getItem(0).id));
    }
}
