package io.selvedex.sdk.tracking;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.TimerTask;

/**
 * The 60-second tick of the PeriodicTimer: while no DFN id is stored, it asks the server for one
 * again, so a request that failed at first (for example offline) is retried until it succeeds.
 */
public class TimerTaskRunner extends TimerTask {

    public final PeriodicTimer periodicTimer;

    public TimerTaskRunner(PeriodicTimer periodicTimer) {
        this.periodicTimer = periodicTimer;
    }

    @Override
    public void run() {
        // Checked on every tick, so a stopped SDK does no work even while the timer is still
        // scheduled.
        if (periodicTimer.state.stopped.get()) {
            return;
        }
        // An exception would end the timer thread, so it is only logged.
        try {
            // Once an id is stored, each tick does nothing but this read.
            if (CommonUtils.isNullOrEmpty(periodicTimer.dataRegistry.getString(PreferenceKey.STRING_DFN_ID, null))) {
                periodicTimer.configStore.requestDfnId();
            }
        } catch (Exception e) {
            // Catching here keeps one failed request from killing the timer thread, so later ticks
            // still retry.
            AbxLog.e(e, true);
        }
    }
}
