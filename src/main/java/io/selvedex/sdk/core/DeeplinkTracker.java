package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts every deeplink the app is opened with to its observers.
 */
public class DeeplinkTracker {

    public static class Holder {
        public static final DeeplinkTracker INSTANCE = new DeeplinkTracker();
    }

    /**
     * Observers may be added or removed during track; a track call already running goes over the
     * list as it was when it began.
     */
    public final List<IObserver<String>> observers = new CopyOnWriteArrayList<>();

    /** Gives the deeplink to every observer. */
    public void track(String deeplink) {
        for (IObserver<String> observer : observers) {
            // Called on the caller's thread. An exception here stops the remaining observers from
            // getting this deeplink.
            observer.update(deeplink);
        }
    }
}
