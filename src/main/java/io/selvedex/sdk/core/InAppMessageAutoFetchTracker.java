package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts the result of every in-app message auto-fetch to its observers.
 */
public class InAppMessageAutoFetchTracker {

    /**
     * INSTANCE is built when Holder is first used, and class initialization makes that happen only
     * once, on any thread.
     */
    public static class Holder {
        public static final InAppMessageAutoFetchTracker INSTANCE = new InAppMessageAutoFetchTracker();
    }

    public final List<IObserver<Result<Empty>>> observers = new CopyOnWriteArrayList<>();

    /** Gives the result of an in-app message auto-fetch to every observer. */
    public void track(Result<Empty> result) {
        // Loops over a snapshot, so an observer added or removed during an update takes effect
        // from the next track.
        for (IObserver<Result<Empty>> observer : observers) {
            observer.update(result);
        }
    }
}
