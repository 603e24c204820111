package io.selvedex.sdk.functional;

/**
 * Supplies a value; the supplier may fail with any exception.
 */
@FunctionalInterface
public interface ObjectSupplier<T> {
    /**
     * A checked exception may escape get, so callers must catch Exception.
     */
    T get() throws Exception;
}
