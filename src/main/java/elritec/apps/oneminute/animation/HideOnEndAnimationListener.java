/*
 * A listener holds one view and acts only when the animation ends, for example to remove a view
 * after it fades out.
 */
package elritec.apps.oneminute.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides its view when the animation ends.
 */
public class HideOnEndAnimationListener implements Animation.AnimationListener {
    private final View mView;

    public HideOnEndAnimationListener(View view) {
        mView = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view also gives up its layout space.
        mView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
