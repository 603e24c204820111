package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts the deferred deeplink, once received, to its observers.
 */
public class DeferredDeeplinkTracker {

    public static class Holder {
        public static final DeferredDeeplinkTracker INSTANCE = new DeferredDeeplinkTracker();
    }

    /**
     * Observers may be added or removed during track; a track call already running goes over the
     * list as it was when it began.
     */
    public final List<IObserver<String>> observers = new CopyOnWriteArrayList<>();

    /** Gives the deferred deeplink to every observer. */
    public void track(String deeplink) {
        for (IObserver<String> observer : observers) {
            // Called on the caller's thread. An exception here stops the remaining observers from
            // getting this deeplink.
            observer.update(deeplink);
        }
    }
}
