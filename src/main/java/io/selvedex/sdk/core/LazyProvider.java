package io.selvedex.sdk.core;

import io.selvedex.sdk.functional.ObjectSupplier;

/**
 * Creates its value on the first get() and returns the same value afterwards. If the factory
 * throws, nothing is kept, the exception reaches the caller and the next get() tries again.
 */
public class LazyProvider<T> {

    private final ObjectSupplier<T> factory;
    private T value;

    public LazyProvider(ObjectSupplier<T> factory) {
        this.factory = factory;
    }

    /**
     * A second caller waits while the first runs the factory, so a factory that succeeds runs
     * once.
     */
    public synchronized T get() {
        // A factory that returns null caches nothing, so each get() calls it again.
        if (value == null) {
            try {
                value = factory.get();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return value;
    }
}
