/*
 * Builds bare posts with postAt and checks that header ids follow the hour-gap rule through an
 * insert and a removal. It also checks that day labels read TODAY, YESTERDAY or month/day.
 */
package elritec.apps.oneminute;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.util.CalendarFormatUtils;

/** The hour headers of the feed and the day names they show. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    private static final long MINUTE = 60 * 1000;

    private static HomeFeedItem postAt(long millis) {
        HomeFeedItem post = new HomeFeedItem();
        post.id = Long.toString(millis);
        post.createdAtMillis = millis;
        return post;
    }

    @Test
    public void aGapOfMoreThanAnHourStartsAHeader() {
        // Gaps here are 30, 60 and 61 minutes. Only the 61-minute gap, between -90 and -151, is
        // over an hour, so the header id at index 3 is 3. The header id is the index of its
        // group's first post.
        long t = 1000 * MINUTE;
        MainFeedPostAdapter adapter = new MainFeedPostAdapter(RuntimeEnvironment.getApplication());
        adapter.addPosts(Arrays.asList(postAt(t), postAt(t - 30 * MINUTE), postAt(t - 90 * MINUTE),
                postAt(t - 151 * MINUTE)));
        assertEquals(Arrays.asList(0L, 0L, 0L, 3L), Arrays.asList(adapter.getHeaderId(0),
                adapter.getHeaderId(1), adapter.getHeaderId(2), adapter.getHeaderId(3)));
        // The new top post is 61 minutes ahead, so the old first post starts a group at index 1,
        // and index 2 reports 1.
        adapter.insertPostToTop(postAt(t + 61 * MINUTE));
        assertEquals(1L, adapter.getHeaderId(2));
        adapter.removePostById(Long.toString(t + 61 * MINUTE));
        assertEquals(3L, adapter.getHeaderId(3));
    }

    @Test
    public void dayIsTodayYesterdayOrMonthAndDay() {
        Calendar day = Calendar.getInstance();
        assertEquals("TODAY", CalendarFormatUtils.getDayString(day));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("YESTERDAY", CalendarFormatUtils.getDayString(day));
        // A day that is neither today nor yesterday shows month and day without zero padding.
        day.set(2020, Calendar.MARCH, 5);
        assertEquals("3/5", CalendarFormatUtils.getDayString(day));
    }
}
