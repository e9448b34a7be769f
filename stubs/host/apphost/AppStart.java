/*
 * The start: runs the app's launcher activity, MainActivity, in its host, Robolectric, against the
 * API server replacement on a loopback port, and reports each screen that shows and its texts.
 * -Dsteps takes a comma-separated list of actions on the screen in front:
 * click:VIEW_ID, page:N (the onboarding pager's page) and row:N (a tap on a list row).
 * As Android does, it destroys a screen once it is finishing, and a started screen with
 * FLAG_ACTIVITY_CLEAR_TOP first destroys an open screen of its class and every screen above it.
 */
package apphost;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.junit.Test;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import elritec.apps.oneminute.MainActivity;
import elritec.apps.oneminute.R;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The open screens, the one in front first. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        AppHost.startServer(Integer.getInteger("apiserver.port", 0));
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        Activity screen = show();
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] action = step.split(":", 2);
            System.out.println("> " + step);
            if (action[0].equals("page")) {
                ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(Integer.parseInt(action[1]), false);
            } else if (action[0].equals("row")) {
                AdapterView<?> list = ((StickyListHeadersListView) screen.findViewById(R.id.post_list))
                        .getWrappedList();
                int row = Integer.parseInt(action[1]);
                list.performItemClick(list.getChildAt(row), row, row);
            } else if (action[0].equals("push")) {
                // push:TAG or push:TAG:MILLIS, where MILLIS is the time to the expiry, 60000 by default.
                String[] tagAndExpiry = action[1].split(":");
                long expiry = tagAndExpiry.length > 1 ? Long.parseLong(tagAndExpiry[1]) : 60000;
                AppHost.push(screen, new Intent().putExtra("tag", tagAndExpiry[0])
                        .putExtra("message", "Take your oneminute now")
                        .putExtra("notification_id", "1")
                        .putExtra("expire_time_in_millis", Long.toString(System.currentTimeMillis() + expiry)));
            } else if (action[0].equals("notification")) {
                AppHost.tapLatestNotification(screen);
            } else if (action[0].equals("wait")) {
                AppHost.settle(Long.parseLong(action[1]));
            } else {
                int id = screen.getResources().getIdentifier(action[1], "id", screen.getPackageName());
                AppHost.findShown(screen.getWindow().getDecorView(), id).performClick();
            }
            screen = show();
        }
    }

    /** Lets the screen settle, follows the screens it opens, and reports the one in front. */
    private Activity show() throws Exception {
        AppHost.settle(1500);
        for (ActivityController<? extends Activity> next = AppHost.buildNext(screens.peek().get()); next != null;
                next = AppHost.buildNext(screens.peek().get())) {
            Class<? extends Activity> activityClass = next.get().getClass();
            if ((next.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && screens.stream().anyMatch(screen -> screen.get().getClass() == activityClass)) {
                ActivityController<? extends Activity> top;
                do {
                    top = screens.pop();
                    destroy(top);
                } while (top.get().getClass() != activityClass);
            }
            screens.push(next.setup());
            AppHost.settle(1500);
        }
        for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (screen.get().isFinishing()) {
                destroy(screen);
                if (screens.size() > 1) {
                    it.remove();
                }
            }
        }
        System.out.println(AppHost.describe(screens.peek().get()));
        return screens.peek().get();
    }

    private static void destroy(ActivityController<? extends Activity> screen) {
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }
}
