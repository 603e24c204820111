package io.selvedex.sdk.preference;

/**
 * One stored setting: its key, its value and where it was written from. A null value means the
 * setting is unset, and committing it removes the key from the local store.
 */
public class PreferenceEntry {

    public final PreferenceKey key;
    public final Object value;
    /** Always 5 at the call sites; nothing reads it. */
    public final int priority;
    /** The class name or tag of the writer. */
    public final String source;
    /** False for values that must not be written to the log, such as the secret key. */
    public final boolean loggable;

    public PreferenceEntry(PreferenceKey key, Object value, int priority, String source, boolean loggable) {
        this.key = key;
        this.value = value;
        this.priority = priority;
        this.source = source;
        this.loggable = loggable;
    }

    /**
     * Any Number is accepted and a null value throws. longValue truncates, so 3.9 gives 3.
     */
    public long getLong() throws ConfigException {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        throw new ConfigException(key + " does not hold a number: " + value);
    }

    /**
     * intValue narrows: a Long of 2147483648 becomes -2147483648, and 2.7 becomes 2.
     */
    public int getInt() throws ConfigException {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        throw new ConfigException(key + " does not hold a number: " + value);
    }

    public double getDouble() throws ConfigException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new ConfigException(key + " does not hold a number: " + value);
    }

    /**
     * Only a Boolean passes; the string "true" throws.
     */
    public boolean getBoolean() throws ConfigException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new ConfigException(key + " does not hold a boolean: " + value);
    }

    /**
     * Unlike the other getters, null passes here as the unset value.
     */
    public String getString() throws ConfigException {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        throw new ConfigException(key + " does not hold a string: " + value);
    }

    /**
     * Thrown when the value of an entry is not of the type asked for.
     */
    public static class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }
}
