package io.selvedex.sdk.localstore;

/**
 * Durable key-value storage of strings. A write is durable when it returns.
 */
public interface LocalStore {

    /** Returns the stored value, or null if the key is absent. */
    String read(String key);

    /**
     * Once this returns, read gives the value back until it is removed or cleared.
     */
    void write(String key, String value);

    void remove(String key);

    /** Removes every key. */
    void clear();
}
