package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide event upload settings and the timer that sends buffered events every
 * timeInterval seconds.
 */
public class StateHolder {

    /**
     * Buffered events are sent once this many are waiting.
     */
    public volatile int countInterval = 30;

    /**
     * Seconds between two timed uploads. A new value applies after cancelSchedule and schedule.
     */
    public volatile int timeInterval = 60;

    /**
     * Sends the buffered events. The event pipeline assigns it and then calls schedule.
     */
    public volatile Runnable uploadTask;

    /**
     * Values kept for the process while the SDK runs; cleared when the SDK is disabled.
     */
    public final Map<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * A cancelled Timer cannot be scheduled again, so cancelSchedule drops it and schedule makes a
     * new one.
     */
    private Timer timer;

    /**
     * Starts running uploadTask every timeInterval seconds. Does nothing while a schedule runs.
     */
    public synchronized void schedule() {
        if (timer != null) {
            return;
        }
        // Computed in long so the product cannot overflow int: 60 gives 60000 ms. Timer rejects a
        // period of zero or less, so timeInterval must be positive.
        long period = timeInterval * 1000L;
        // Daemon thread, so the timer never keeps the process alive.
        timer = new Timer(true);
        // Fixed-delay, and the first run comes one period after scheduling rather than at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read once, so a concurrent change cannot null uploadTask between the check and
                // the run.
                Runnable task = uploadTask;
                if (task == null) {
                    return;
                }
                // An exception would end the timer thread, so it is only logged.
                try {
                    task.run();
                } catch (Exception e) {
                    AbxLog.e(e, true);
                }
            }
        }, period, period);
    }

    public synchronized void cancelSchedule() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static class Holder {
        public static final StateHolder INSTANCE = new StateHolder();
    }
}
