package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts the OS push enable state, when it is updated, to its observers.
 */
public class OsPushEnableTracker {

    public static class Holder {
        public static final OsPushEnableTracker INSTANCE = new OsPushEnableTracker();
    }

    public final List<IObserver<Boolean>> observers = new CopyOnWriteArrayList<>();

    /** Gives the OS push enable state to every observer. */
    public void track(Boolean enabled) {
        // Iterates a snapshot, so observers may add or remove observers during update. A null
        // state is passed on as it is.
        for (IObserver<Boolean> observer : observers) {
            observer.update(enabled);
        }
    }
}
