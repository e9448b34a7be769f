/*
 * Handles the account and notification calls. It registers the device and stores the returned
 * credentials, uploads the push token, sends a notification acknowledgement when one is pending,
 * and requests the onboarding notification. State is shared through SharedPreferences, and the
 * credentials saved by register are what OneMinApisUtil's interceptor attaches to every later
 * request.
 */
package elritec.apps.oneminute.api;

import android.content.Context;
import android.content.SharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.onboarding.GcmRegistrationEvent;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class OneMinAuthHelper {
    private Context mContext;

    public OneMinAuthHelper(Context context) {
        mContext = context;
    }

    public boolean isUserRegistered() {
        SharedPreferences prefs = Preferences.getSharedPreferences(mContext);
        String userId = prefs.getString("userId", "");
        String sessionToken = prefs.getString("requestUserToken", "");
        // Uses the same test as the auth interceptor, so true here means requests will carry an
        // Authorization header.
        return userId.length() > 0 && sessionToken.length() > 0;
    }

    public void register(final Callback<User> callback) {
        String language = Locale.getDefault().getLanguage();
        OneMinApisUtil.getApisHandler(mContext).register("android", language, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Credentials are saved before the caller's callback runs, so requests made from
                // that callback are already sent with the header. The callback may be null.
                Preferences.getSharedPreferencesEditor(mContext)
                        .putString("userId", user.getId())
                        .putString("requestUserToken", user.getSessionToken())
                        .commit();
                if (callback != null) {
                    callback.success(user, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    public void updateNotificationToken(final String registrationId) {
        OneMinApisUtil.getApisHandler(mContext).updateNotificationToken(registrationId, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                // The token is saved only after the server accepts it. Subscribers learn the
                // outcome from the boolean in GcmRegistrationEvent.
                Preferences.getSharedPreferencesEditor(mContext).putString("registrationId", registrationId).commit();
                Logger.debug("Gcm registrationId is successfully uploaded.");
                EventBus.getDefault().post(new GcmRegistrationEvent(true));
            }

            @Override
            public void failure(RetrofitError error) {
                Logger.warn("Failed to update notification token. Error: " + error);
                EventBus.getDefault().post(new GcmRegistrationEvent(false));
            }
        });
    }

    public void sendNotificationAckIfNecessary() {
        // Sends the acknowledgement only when the flag is set. The flag is cleared only on
        // success, so after a failure a later call sends the request again.
        if (Preferences.getSharedPreferences(mContext).getBoolean("likeNotificationAckNeeded", false)) {
            OneMinApisUtil.getApisHandler(mContext).notificationAck(new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    Preferences.getSharedPreferencesEditor(mContext).putBoolean("likeNotificationAckNeeded", false).commit();
                    Logger.debug("ackack");
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.error("Failed to send ack for notification", error);
                }
            });
        }
    }

    public void requestOnBoardingNotification(Callback<Void> callback) {
        // The caller's callback is passed straight to Retrofit with no extra handling, so it must
        // not be null.
        OneMinApisUtil.getApisHandler(mContext).requestOnboardingNotification(callback);
    }
}
