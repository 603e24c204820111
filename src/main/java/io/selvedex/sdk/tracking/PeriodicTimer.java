package io.selvedex.sdk.tracking;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.event.EventBuffer;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.repository.ConfigStore;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The timer SessionController starts when an activity resumes; its TimerTaskRunner runs every 60
 * seconds until stop().
 */
public class PeriodicTimer {

    public final DataRegistry dataRegistry;
    public final ConfigStore configStore;
    /**
     * Its stopped flag makes each TimerTaskRunner tick return without doing anything.
     */
    public final EventBuffer state;
    public final List<IObserver<Event>> observers = new CopyOnWriteArrayList<>();

    /**
     * Each weak reference sits beside its strong one. stop() clears both pairs together, so none
     * of them outlives the other.
     */
    public WeakReference<Timer> timerRef;
    public Timer timer;
    public WeakReference<TimerTaskRunner> taskRef;
    public TimerTaskRunner task;

    public PeriodicTimer(DataRegistry dataRegistry, ConfigStore configStore, EventBuffer state) {
        this.dataRegistry = dataRegistry;
        this.configStore = configStore;
        this.state = state;
    }

    /**
     * Cancels the task and the timer and clears them, so the next resume starts a new timer.
     */
    public void stop() {
        // The task is cancelled before the timer. The null checks let stop() run before any start
        // or twice in a row.
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        task = null;
        taskRef = null;
        timer = null;
        timerRef = null;
    }
}
