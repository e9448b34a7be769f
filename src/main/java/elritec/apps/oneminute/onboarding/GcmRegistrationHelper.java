package elritec.apps.oneminute.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Checks for Play Services and starts GCM registration when no id is stored. It needs an Activity
 * because its dialogs are shown on it and can finish it.
 */
public class GcmRegistrationHelper {
    /**
     * Request code for the Play Services error dialog; its result is delivered to the activity's
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final Activity activity;

    public GcmRegistrationHelper(Activity activity) {
        this.activity = activity;

    }

    public void registerGcmIfNecessary() {
        // Check device for Play Services APK.
        if (this.checkPlayServices()) {
            String regId = getGcmRegistrationId(activity);
            // An empty id means none is stored, so registration runs; a stored id skips it.
            if (regId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Logger.error("No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it does not, display
     * a dialog that allows users to download the APK from the Google Play Store or enable it in
     * the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any code other than SUCCESS returns false, whichever dialog is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.error("This device is not supported.");
                this.showNotSupportedDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored GCM registration id, or an empty string if none is stored.
     */
    String getGcmRegistrationId(Context applicationContext) {
        String gcmId = Preferences.getSharedPreferences(applicationContext).getString("registrationId", "");
        if (gcmId.isEmpty()) {
            Logger.info("Registration not found.");
            return "";
        }
        return gcmId;
    }

    /**
     * Registers the application with GCM servers asynchronously and sends
     * the registration ID to the server.
     */
    private void registerInBackground() {

        // GCM registration does blocking network I/O, so it runs off the main thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging
                            .getInstance(activity);

                    String regid = gcm.register("YOUR_GCM_SENDER_ID");
                    OneMinAuthHelper authHelper = new OneMinAuthHelper(activity);
                    authHelper.updateNotificationToken(regid);
                } catch (IOException e) {
                    Logger.warn("Notification registration error " + e);
                    EventBus.getDefault().post(new GcmRegistrationEvent(false));
                }
                return null;
            }
        };

        task.execute(null, null, null);
    }

    /**
     * Display dialog when a device does not support Google Services
     */
    private void showNotSupportedDialog() {
        // OK finishes the host activity.
        new AlertDialog.Builder(this.activity)
                .setMessage("Sorry, your device is not supported. Please contact support@mail.example for assistance.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
