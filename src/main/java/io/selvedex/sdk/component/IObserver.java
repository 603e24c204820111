package io.selvedex.sdk.component;

/**
 * Receives the values an observable posts.
 */
@FunctionalInterface
public interface IObserver<T> {
    /**
     * Runs on the thread that posts, which DeeplinkTracker and DeferredDeeplinkTracker do
     * synchronously.
     */
    void update(T value);
}
