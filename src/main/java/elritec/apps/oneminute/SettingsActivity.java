/*
 * Binds one switch to each stored notification flag, post and like, and opens the first-oneminutes
 * feed from a button. A tap flips the stored flag, shows the new value on the switch, and reports
 * it to the server as 1 or 0 together with the type name. The server's answer is only logged.
 */
package elritec.apps.oneminute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.first_oneminutes.FirstOneMinFeedActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Turns post and like notifications on or off, and leads to the first-oneminutes feed.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        bindNotificationSwitch(R.id.post_notification_switch, "post",
                Preferences.KEY_POST_NOTIFICATION_ENABLED);
        bindNotificationSwitch(R.id.like_notification_switch, "like",
                Preferences.KEY_LIKE_NOTIFICATION_ENABLED);
        findViewById(R.id.first_oneminutes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, FirstOneMinFeedActivity.class));
            }
        });
    }

    /**
     * The setting is on by default. Each change is stored, then sent to the server.
     */
    private void bindNotificationSwitch(int switchId, final String type, final String key) {
        final Switch toggle = (Switch) findViewById(switchId);
        // A flag that was never stored reads as true, which matches the default.
        toggle.setChecked(Preferences.getBoolean(this, key, true));
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is then set from this result, so it shows what is stored rather than
                // its own click state.
                boolean enabled = Preferences.toggleBooleanPreference(SettingsActivity.this, key, false);
                toggle.setChecked(enabled);
                // On a failure the stored value and the switch stay changed; the error is only
                // logged.
                OneMinApisUtil.getApisHandler(SettingsActivity.this).updateNotificationSettings(
                        type, enabled ? 1 : 0, new Callback<Void>() {
                            @Override
                            public void success(Void aVoid, Response response) {
                                Logger.debug("Notification setting sent: " + type);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Logger.warn(error);
                            }
                        });
            }
        });
    }
}
