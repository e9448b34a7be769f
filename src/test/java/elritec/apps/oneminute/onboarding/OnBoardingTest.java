/*
 * Runs OnBoardingActivity, which MainActivity opens in its place when no finished tour is stored,
 * and checks how confirming depends on registration with ApiServer. confirmButton skips to the
 * tour's last page and returns the confirm button shown there. Confirming sets completedOnBoarding
 * and opens MainActivity once a user id exists, showing a progress dialog while registration is
 * still pending. A failed registration leaves only an alert whose button finishes the tour.
 */
package elritec.apps.oneminute.onboarding;

import static apphost.AppHost.start;
import static apphost.AppHost.startNext;
import static apphost.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import apphost.AppHost;
import elritec.apps.oneminute.AppTestBase;
import elritec.apps.oneminute.MainActivity;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.util.Preferences;

public class OnBoardingTest extends AppTestBase {

    /**
     * Done is clicked first because it reveals the pager. The pager then jumps to index 2 without
     * animation, and the looper idles so the last page's views exist for the lookup.
     */
    private View confirmButton(Activity activity) {
        activity.findViewById(R.id.doneButton).performClick();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.findShown(activity.getWindow().getDecorView(), R.id.confirm_button);
    }

    @Test
    public void firstLaunchTourRegistersAndOpensTheHomeFeed() throws Exception {
        Activity main = start(MainActivity.class, null);
        // With no user stored, MainActivity finishes at once and starts the tour.
        assertTrue(main.isFinishing());
        Activity tour = startNext(main);
        assertTrue(tour instanceof OnBoardingActivity);
        assertTrue(ShadowLog.getLogsForTag("3minapp").stream()
                .anyMatch(log -> log.msg.equals("Mixpanel: Intro tour started")));

        tour.findViewById(R.id.doneButton).performClick();
        assertEquals(View.GONE, tour.findViewById(R.id.doneButton).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.coverView).getVisibility());
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Index 1 must fill the second dot with filled_oval_walkthrough.
        pager.setCurrentItem(1, false);
        ImageView dot2 = (ImageView) tour.findViewById(R.id.currentPageIndicatorDot2);
        assertEquals(R.drawable.filled_oval_walkthrough, shadowOf(dot2.getDrawable()).getCreatedFromResId());

        // Registration starts with the tour; waiting for userId makes confirm take the path with
        // no pending request.
        waitFor(() -> !Preferences.getString(tour, "userId", "").isEmpty());
        confirmButton(tour).performClick();
        assertEquals(View.GONE, tour.findViewById(R.id.currentPageIndicator).getVisibility());
        assertTrue(Preferences.getBoolean(tour, "completedOnBoarding", false));
        assertTrue(startNext(tour) instanceof MainActivity);
    }

    @Test
    public void confirmWhileRegistrationIsPendingWaitsForIt() throws Exception {
        Activity tour;
        View confirm;
        // The server answers nothing while the test holds it.
        synchronized (server) {
            tour = start(OnBoardingActivity.class, null);
            confirm = confirmButton(tour);
            confirm.performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(Preferences.getBoolean(tour, "completedOnBoarding", false));
        }
        // Checked after release: the confirm button is hidden, and completion follows once
        // registration answers.
        assertEquals(View.GONE, confirm.getVisibility());
        waitFor(() -> Preferences.getBoolean(tour, "completedOnBoarding", false));
        assertTrue(startNext(tour) instanceof MainActivity);
    }

    @Test
    public void failedRegistrationOffersOnlyQuitting() throws Exception {
        server.stop();
        Activity tour = start(OnBoardingActivity.class, null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something wrong happens. Please try again later",
                shadowOf(dialog).getMessage().toString());
        // The alert's positive button is its only way on, and it must finish the tour.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void registeredUserWhoDidNotFinishGoesThroughTheTourAgain() throws Exception {
        register();
        // Registered but not marked done: MainActivity sends the user to the tour again. With the
        // user id already present, confirm completes at once.
        Preferences.getSharedPreferencesEditor(app).putBoolean("completedOnBoarding", false).commit();
        Activity tour = startNext(start(MainActivity.class, null));
        assertTrue(tour instanceof OnBoardingActivity);
        confirmButton(tour).performClick();
        assertTrue(Preferences.getBoolean(tour, "completedOnBoarding", false));
        assertTrue(startNext(tour) instanceof MainActivity);
    }
}
