/*
 * Runs the intro tour: a cover view with a done button gives way to a three-page pager, and a
 * confirm button on the last page finishes onboarding. Account registration starts in onCreate
 * when the user is not yet registered, so it runs while the user reads the pages. Finishing needs
 * both registration and confirmation, in either order: confirming after registration completes at
 * once, while confirming first shows a non-cancelable progress dialog that the registration
 * success callback checks before completing. Completion stores the completedOnBoarding flag, which
 * redirectToOnBoardingIfNotCompleted reads to decide whether to start this activity, and then
 * opens MainActivity.
 */
package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.MainActivity;
import elritec.apps.oneminute.Mixpanel;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.api.User;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class OnBoardingActivity extends Activity {
    /**
     * Created in onCreate and read again by the confirm button to check whether registration is
     * done.
     */
    private OneMinAuthHelper mAuthHelper;
    /**
     * Null until the user confirms before registration is done; being non-null and showing is the
     * signal the success callback uses to complete onboarding.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onboarding_activity);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final View cover = findViewById(R.id.coverView);
        final ImageButton doneButton = (ImageButton) findViewById(R.id.doneButton);
        final View currentPageIndicator = findViewById(R.id.currentPageIndicator);

        // Done is a one-way switch from the cover to the pager, since nothing here shows the cover
        // again.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cover.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                currentPageIndicator.setVisibility(View.VISIBLE);
            }
        });


        final OnBoardingPagerAdapter adapter = new OnBoardingPagerAdapter();
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With 3 pages, position 2 is the last one, so the dot row is hidden there and
                // shown on positions 0 and 1.
                boolean isLastPage = position == adapter.getCount() - 1;
                setPageIndicatorIndex(position);
                currentPageIndicator.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(adapter);

        // try to register when starting onboarding
        mAuthHelper = new OneMinAuthHelper(getApplicationContext());
        // Users who are already registered skip the call, and the confirm button then completes
        // directly.
        if (!mAuthHelper.isUserRegistered()) {
            mAuthHelper.register(new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Logger.debug("registration ok");
                    // Completes only when the user has already confirmed and is waiting behind the
                    // progress dialog; otherwise completion is left to the confirm button.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        completeOnboarding();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A registration failure offers only a dialog whose OK button finishes this
                    // activity, with no retry.
                    AlertDialog dialog = OnBoardingDialogs.errorQuitDialog(OnBoardingActivity.this);
                    dialog.show();
                    Logger.error("reg failure", error);
                }
            });
        }
        Mixpanel.track("Intro tour started");

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Fills the dot whose position equals index and outlines the others, so an index outside 0 to
     * 2 leaves all three outlined.
     */
    private void setPageIndicatorIndex(int index) {
        final int[] INDICATOR_DOTS = {R.id.currentPageIndicatorDot1, R.id.currentPageIndicatorDot2, R.id.currentPageIndicatorDot3};
        for (int i = 0; i < INDICATOR_DOTS.length; ++i) {
            ImageView dot = (ImageView) findViewById(INDICATOR_DOTS[i]);
            dot.setImageResource(i == index ? R.drawable.filled_oval_walkthrough : R.drawable.oval_walkthrough);
        }
    }

    /**
     * navigate to onboarding activity if not completed this step yet.
     *
     * @return true if onboarding is started
     */
    public static boolean redirectToOnBoardingIfNotCompleted(Context applicationContext) {
        // Reads the same flag that completeOnboarding writes; a missing flag counts as not
        // completed.
        if (!Preferences.getSharedPreferences(applicationContext).getBoolean("completedOnBoarding", false)) {
            Intent intent = new Intent(applicationContext, OnBoardingActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance in the task and
            // clears what is above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            applicationContext.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    private void completeOnboarding() {
        // commit writes synchronously, so the flag is stored before the next activity starts.
        Preferences.getSharedPreferencesEditor(this).putBoolean("completedOnBoarding", true).commit();
        Intent intent = new Intent(OnBoardingActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Mixpanel.track("Finished Intro");
    }

    /**
     * Builds one page per image; TEXT_IMAGE and IMAGES must keep the same length because getCount
     * follows IMAGES alone.
     */
    private class OnBoardingPagerAdapter extends PagerAdapter {
        private final int[] TEXT_IMAGE = {R.drawable.onboarding_text_1, R.drawable.onboarding_text_2, R.drawable.onboarding_text_3};
        private final int[] IMAGES = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3};

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = getLayoutInflater().inflate(R.layout.onboarding_view, null);

            {
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                imageView.setImageResource(IMAGES[position]);
            }

            {
                ImageView textImageView = (ImageView) view.findViewById(R.id.text_image);
                textImageView.setImageResource(TEXT_IMAGE[position]);
                // The confirm button appears only on the last page and only while the flag is
                // unset, so a tour seen after completion has no button.
                if (position == getCount() - 1 && !Preferences.getBoolean(OnBoardingActivity.this, "completedOnBoarding", false)) {
                    final View confirmButton = view.findViewById(R.id.confirm_button);
                    confirmButton.setVisibility(View.VISIBLE);
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hidden at once so that a second tap cannot run completion twice.
                            confirmButton.setVisibility(View.GONE);
                            if (mAuthHelper.isUserRegistered()) {
                                completeOnboarding();
                            } else {
                                // Not cancelable, so the user waits until the registration success
                                // callback finds it showing and completes onboarding.
                                mProgressDialog = new ProgressDialog(OnBoardingActivity.this);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.show();
                            }
                        }
                    });
                }
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key for this position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return IMAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is its own key, matching the view returned by instantiateItem.
            return view == o;
        }
    }
}
