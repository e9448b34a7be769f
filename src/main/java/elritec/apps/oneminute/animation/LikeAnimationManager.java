/*
 * Plays a "like" animation on up to three heart views found inside a given view, and lets a later
 * call cancel it. likeAnimation builds one AnimationUnit per heart, makes each heart visible and
 * starts the units one millisecond later. It then stores the set of units as the view's tag.
 * cancelOngoingAnimation reads that tag back to cancel each unit and set its view to GONE, so both
 * methods must be given the same view.
 */
package elritec.apps.oneminute.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import elritec.apps.oneminute.R;

public class LikeAnimationManager {

    private final Context mContext;

    public LikeAnimationManager(Context context) {
        mContext = context;
    }

    /**
     * The number of hearts follows likeCount: 1 or less animates only heart1, 2 adds heart2, and 3
     * or more adds heart3. The hearts are looked up inside view, so view must contain views with
     * ids heart1, heart2 and heart3.
     */
    public void likeAnimation(final View view, int likeCount) {
        final View heart1 = view.findViewById(R.id.heart1);
        final View heart2 = view.findViewById(R.id.heart2);
        final View heart3 = view.findViewById(R.id.heart3);

        // AnimationUnit does not override equals, so the set keeps every unit added, even two
        // units built for the same view.
        final Set<AnimationUnit> animations = new HashSet<>();
        animations.add(prepareLikeAnimation(heart1));
        if (likeCount > 1) {
            animations.add(prepareLikeAnimation(heart2));
        }
        if (likeCount > 2) {
            animations.add(prepareLikeAnimation(heart3));
        }
        animations.add(prepareLikeAnimation(heart1));
        for (AnimationUnit animation : animations) {
            // Show the views and reset any running animation before starting
            animation.view.setVisibility(View.VISIBLE);
            animation.view.clearAnimation();
        }
        // Start the animations on the next frame and remember them for cancellation
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (AnimationUnit animation : animations) {
                    animation.start();
                }
                // The tag is set only after the units start. A cancelOngoingAnimation call made
                // before this runnable runs finds no tag, or the tag of an earlier run.
                view.setTag(animations);
            }
        }, 1);
    }

    /**
     * Needs the same view that was passed to likeAnimation. With no tag it does nothing. The tag
     * is not cleared, so a second call cancels and hides the same units again.
     */
    public void cancelOngoingAnimation(View view) {
        if (view.getTag() != null) {
            Collection<AnimationUnit> animations = (Collection<AnimationUnit>) view.getTag();
            for (AnimationUnit animation : animations) {
                animation.cancelAndHide();
            }
        }
    }

    private AnimationUnit prepareLikeAnimation(View target) {
        // Each call loads a fresh Animation instance. Each unit therefore has its own listener
        // bound to its own target, and one unit's cancel does not touch another's animation.
        final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.like_heart);
        animation.setAnimationListener(new HideOnEndAnimationListener(target));
        return new AnimationUnit(target, animation);
    }

    /**
     * Pairs a target view with the animation that runs on it, so both can be started or cancelled
     * together.
     */
    class AnimationUnit {
        private final View view;
        private final Animation animation;

        private AnimationUnit(View view, Animation animation) {
            this.view = view;
            this.animation = animation;
        }

        public void start() {
            view.setVisibility(View.VISIBLE);
            // Alpha is reset to 1 so the heart is fully opaque when a new run starts.
            view.setAlpha(1f);
            view.startAnimation(animation);
        }

        /**
         * Cancels the animation first and then sets the view to GONE, so the heart disappears even
         * if the animation had not finished.
         */
        public void cancelAndHide() {
            animation.cancel();
            view.setVisibility(View.GONE);
        }
    }
}
