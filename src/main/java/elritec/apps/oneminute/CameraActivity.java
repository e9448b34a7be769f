/*
 * Works out how long the photo window still has from the stored notification expiry, or gives a
 * full minute for onboarding, and goes straight to the home feed when none is left. Otherwise it
 * opens the camera and ties its preview to the surface once that exists. It runs a countdown that
 * also ends on the home feed at zero. On a shutter tap it sends the JPEG bytes back to itself
 * through the event bus, so the upload and the move to MainActivity run on the main thread.
 * onDestroy undoes the camera, timer and bus setup only when onCreate got past its early return.
 */
package elritec.apps.oneminute;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import elritec.apps.oneminute.events.PhotoTakenEvent;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Opened from a post or onboarding notification: counts down to the notification's expiry and
 * posts the photo taken before it, or goes back to the home feed when the time is up.
 */
public class CameraActivity extends Activity {
    private static final long ONE_MINUTE_MILLIS = 60 * 1000;
    private Camera mCamera;
    private CountDownTimer mTimer;
    private boolean mFromOnboarding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The onboarding notification stores no expiry, so it gets the full minute.
        mFromOnboarding = getIntent().getBooleanExtra("fromOnboardingNotification", false);
        // For example, an expiry stored 45,000 ms ahead gives 45,000, while a missing key reads 0,
        // so the difference is negative and the time is up at once.
        long remainingMillis = mFromOnboarding ? ONE_MINUTE_MILLIS
                : Preferences.getLong(this, Preferences.KEY_LAST_NOTIFICATION_EXPIRE_MILLIS, 0)
                - System.currentTimeMillis();
        // This return comes before the layout, the camera and the bus registration, so onDestroy
        // finds mCamera still null and skips their cleanup.
        if (remainingMillis <= 0) {
            timeUp();
            return;
        }
        setContentView(R.layout.camera_activity);
        EventBus.getDefault().register(this);

        mCamera = Camera.open();
        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        // The preview can only start once the surface exists, so setPreviewDisplay waits for
        // surfaceCreated rather than running here.
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                } catch (IOException e) {
                    Logger.error("Failed to start the camera preview", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        final TextView remainingView = (TextView) findViewById(R.id.remaining_seconds);
        // The timer takes whole seconds and the division truncates, so 45,900 ms becomes a
        // 45-second countdown.
        mTimer = new CountDownTimer((int) (remainingMillis / 1000));
        mTimer.setTimerUpdateListener(new CountDownTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate(double remainingSec) {
                if (remainingSec <= 0) {
                    timeUp();
                } else {
                    // Rounding up keeps a value such as 0.2 s showing as 1, so the label never
                    // reads 0 while time remains.
                    remainingView.setText(Integer.toString((int) Math.ceil(remainingSec)));
                }
            }
        });
        mTimer.start();

        findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled so that a second tap cannot start another capture while
                // the first is still pending.
                v.setEnabled(false);
                mCamera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The callback only posts the bytes; the upload and the navigation happen
                        // in onEventMainThread.
                        EventBus.getDefault().post(new PhotoTakenEvent(data));
                    }
                });
            }
        });
    }

    public void onEventMainThread(PhotoTakenEvent event) {
        // The countdown stops first so that it cannot call timeUp after the photo has been handed
        // off.
        mTimer.stop();
        new ImageUploadHelper(this).postImage(event.getData(), mFromOnboarding);
        // These extras tell MainActivity that a post was made and whether it came from onboarding.
        Intent intent = new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_KEY_POST_DONE, true)
                .putExtra(MainActivity.EXTRA_KEY_POST_DONE_VIA_ONBOARDING, mFromOnboarding);
        openMainActivity(intent);
    }

    private void timeUp() {
        // The expired flag is written before MainActivity is opened, so that screen can read it.
        Preferences.getSharedPreferencesEditor(this)
                .putBoolean(Preferences.KEY_LAST_NOTIFICATION_EXPIRED, true).commit();
        openMainActivity(new Intent(this, MainActivity.class));
    }

    /**
     * CLEAR_TOP without SINGLE_TOP makes a new MainActivity, whose getIntent() has the extras.
     */
    private void openMainActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // mCamera is set only on the path that also created mTimer and registered with the bus, so
        // it marks that all three need undoing.
        if (mCamera != null) {
            mTimer.stop();
            mCamera.release();
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
