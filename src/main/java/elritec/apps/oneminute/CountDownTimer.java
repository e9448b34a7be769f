/*
 * Counts down from a whole number of seconds on the thread that created it, reporting fractional
 * remaining seconds to a listener about every 50 ms. start and restart post Handler messages, and
 * each update message reschedules itself until time runs out or a stop request is seen. stop only
 * raises a flag that the next update consumes, so the countdown halts at the next tick rather than
 * immediately. The listener must be set before start, since every update calls it directly.
 */
package elritec.apps.oneminute;

import android.os.Handler;
import android.os.Message;

/**
 * Count down timer to notify remaining seconds.
 * This timer uses the specified amount of time as initial countdown value.
 * If you start timer with 60 sec, then 59.9999 sec should be your initial value.
 *
 */
public class CountDownTimer {
    private static final int REFRESH_TIME_MILLIS = 50;
    private static final int MSG_START_TIMER = 0;
    private static final int MSG_RESTART_TIMER = 1;
    private static final int MSG_UPDATE_TIMER = 2;
    private double mInitialSec;
    private TimerUpdateListener mTimerUpdateListener;
    private boolean mIsRunning;
    private long mTimerStartedMillis;
    private boolean mStopRequested;

    public CountDownTimer(int initialSec) {
        this.mInitialSec = initialSec;
    }

    /**
     * Handler() with no Looper argument binds to the Looper of the constructing thread, so all
     * messages and listener calls run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Start records the start time and then falls through into restart; restart skips that
            // step, so remaining time is still measured from the original start and includes any
            // time spent stopped.
            case MSG_START_TIMER:
                mTimerStartedMillis = System.currentTimeMillis();
            case MSG_RESTART_TIMER:
                mIsRunning = true;
                mStopRequested = false;
                mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
                break;

            case MSG_UPDATE_TIMER:
                // A pending stop request or an idle timer ends the update chain here without
                // notifying the listener.
                boolean shouldUpdate = !mStopRequested && mIsRunning;
                if (shouldUpdate) {
                    long timePassedMillis = System.currentTimeMillis() - mTimerStartedMillis;
                    // Example: 60 s initial and 250 ms elapsed gives (60000 - 250) / 1000.0 =
                    // 59.75.
                    double remainingSec = (mInitialSec * 1000 - timePassedMillis) / 1000.0;
                    mTimerUpdateListener.onTimerUpdate(remainingSec);
                    // The listener sees one final value at or below zero before the timer marks
                    // itself idle.
                    if (remainingSec > 0) {
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_TIME_MILLIS);
                    }
                    else {
                        mIsRunning = false;
                    }
                }
                else {
                    mStopRequested = false;
                    mIsRunning = false;
                }
                break;
            }
        }

    };

    public void start() {
        mHandler.sendEmptyMessage(MSG_START_TIMER);
    }

    /**
     * Only flags the request; the running update chain notices it within one refresh interval.
     * Calling it while idle does nothing.
     */
    public void stop() {
        if (mIsRunning) {
            mStopRequested = true;
        }
    }

    public void restart() {
        mHandler.sendEmptyMessage(MSG_RESTART_TIMER);
    }

    public void setTimerUpdateListener(TimerUpdateListener timerUpdateListener) {
        this.mTimerUpdateListener = timerUpdateListener;
    }

    /**
     * Callback of the timer.
     *
     */
    public static interface TimerUpdateListener {
        public void onTimerUpdate(double remainingSec);
    }
}
