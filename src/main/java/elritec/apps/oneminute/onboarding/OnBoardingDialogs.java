/*
 * Builds the alert dialogs used around onboarding and the first posts; each method returns a
 * created but unshown dialog, so callers must call show. The two public dialogs only inform and
 * close on OK, while errorQuitDialog finishes the given activity on OK, which OnBoardingActivity
 * uses when registration fails.
 */
package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Creates the dialogs shown during onboarding.
 */
public class OnBoardingDialogs {
    public static AlertDialog firstOneMinuteBeforeNotificationDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage("Let's practice oneminute. You'll receive your first notification from us soon.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static AlertDialog afterFirstOneminutePostDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage("Oneminute around the world would show up on this feed.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Takes an Activity rather than a Context because its OK button finishes that activity.
     */
    static AlertDialog errorQuitDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage("Something wrong happens. Please try again later")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        activity.finish();
                    }
                })
                .create();
    }
}
