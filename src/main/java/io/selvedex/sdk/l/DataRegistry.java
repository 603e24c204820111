package io.selvedex.sdk.l;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.LifecycleHandler;
import io.selvedex.sdk.localstore.LocalStore;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.registry.RegistryListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's settings, keyed by {@link PreferenceKey}. Reads come from an in-memory cache that is
 * loaded from the local store on creation. {@link #put} changes the cache at once and keeps the
 * entry pending; {@link #commit} writes the pending entries to the local store. Each value is
 * stored as a string under the key's name and read back by the type its name begins with.
 */
public class DataRegistry {

    /**
     * The cache is concurrent so getters need no lock. pendingValues is a plain map and is touched
     * only under synchronized(this).
     */
    public Map<PreferenceKey, PreferenceEntry> cache = new ConcurrentHashMap<>();
    public Map<PreferenceKey, PreferenceEntry> pendingValues = new HashMap<>();
    public LocalStore preferences;
    /** Listeners are told of changes only while this is true. */
    public volatile boolean listenersEnabled;

    private final LifecycleHandler lifecycleHandler;
    private final Map<PreferenceKey, List<RegistryListener>> listeners = new ConcurrentHashMap<>();

    public DataRegistry(LocalStore preferences, LifecycleHandler lifecycleHandler) {
        this.preferences = preferences;
        this.lifecycleHandler = lifecycleHandler;

        for (PreferenceKey key : PreferenceKey.values()) {
            String stored = preferences.read(key.name());
            if (stored == null) {
                continue;
            }
            try {
                cache.put(key, new PreferenceEntry(key, parse(key, stored), 5, DataRegistry.class.getName(), true));
            } catch (NumberFormatException e) {
                lifecycleHandler.reportWarning("Stored value of " + key + " is not readable: " + stored);
            }
        }
    }

    public String getString(PreferenceKey key, String defaultValue) {
        PreferenceEntry entry = cache.get(key);
        // A null value, as put to clear a key, reads as unset.
        if (entry == null || entry.value == null) {
            return defaultValue;
        }
        try {
            return entry.getString();
        } catch (PreferenceEntry.ConfigException e) {
            lifecycleHandler.reportWarning(e.getMessage());
            return defaultValue;
        }
    }

    public long getLong(PreferenceKey key, long defaultValue) {
        PreferenceEntry entry = cache.get(key);
        if (entry == null || entry.value == null) {
            return defaultValue;
        }
        try {
            return entry.getLong();
        } catch (PreferenceEntry.ConfigException e) {
            lifecycleHandler.reportWarning(e.getMessage());
            return defaultValue;
        }
    }

    /** Returns the value, or 0 if the key is unset. */
    public long getLong(PreferenceKey key) {
        return getLong(key, 0L);
    }

    public int getInt(PreferenceKey key, int defaultValue) {
        PreferenceEntry entry = cache.get(key);
        if (entry == null || entry.value == null) {
            return defaultValue;
        }
        try {
            return entry.getInt();
        } catch (PreferenceEntry.ConfigException e) {
            lifecycleHandler.reportWarning(e.getMessage());
            return defaultValue;
        }
    }

    public double getDouble(PreferenceKey key, double defaultValue) {
        PreferenceEntry entry = cache.get(key);
        if (entry == null || entry.value == null) {
            return defaultValue;
        }
        try {
            return entry.getDouble();
        } catch (PreferenceEntry.ConfigException e) {
            lifecycleHandler.reportWarning(e.getMessage());
            return defaultValue;
        }
    }

    public boolean getBoolean(PreferenceKey key, boolean defaultValue) {
        Boolean value = getNullableBoolean(key);
        return value != null ? value : defaultValue;
    }

    /** Returns the value, or null if the key is unset. */
    public Boolean getNullableBoolean(PreferenceKey key) {
        PreferenceEntry entry = cache.get(key);
        if (entry == null || entry.value == null) {
            return null;
        }
        try {
            return entry.getBoolean();
        } catch (PreferenceEntry.ConfigException e) {
            lifecycleHandler.reportWarning(e.getMessage());
            return null;
        }
    }

    /**
     * Sets the entry in the cache and keeps it pending until {@link #commit}. If the value
     * changed and listeners are enabled, the key's listeners are told, on the calling thread.
     */
    public void put(PreferenceEntry entry) {
        PreferenceEntry oldEntry;
        // This shares commit's lock, so a put never lands in a pending map that commit has already
        // taken.
        synchronized (this) {
            oldEntry = cache.put(entry.key, entry);
            pendingValues.put(entry.key, entry);
        }
        if (entry.loggable) {
            AbxLog.d("DataRegistry put " + entry.key + " = " + entry.value + " from " + entry.source, true);
        }

        Object oldValue = oldEntry == null ? null : oldEntry.value;
        // Values compare by their stored string, so Integer 5 and Long 5 count as unchanged.
        // Putting null over an unset key tells no one.
        if (!listenersEnabled || Objects.equals(toStored(oldValue), toStored(entry.value))) {
            return;
        }
        List<RegistryListener> keyListeners = listeners.get(entry.key);
        if (keyListeners != null) {
            // Listeners run outside the lock. The copy-on-write list lets listeners be added while
            // this loop runs.
            for (RegistryListener listener : keyListeners) {
                listener.onChanged(oldEntry, entry);
            }
        }
    }

    /** Writes the pending entries to the local store; an unset value removes its key. */
    public void commit() {
        Map<PreferenceKey, PreferenceEntry> values;
        synchronized (this) {
            // Swapping the map under the lock lets the store writes run outside it. Entries put
            // meanwhile wait for the next commit.
            values = pendingValues;
            pendingValues = new HashMap<>();
        }
        for (PreferenceEntry entry : values.values()) {
            if (entry.value == null) {
                preferences.remove(entry.key.name());
            } else {
                preferences.write(entry.key.name(), toStored(entry.value));
            }
        }
    }

    public void addListener(PreferenceKey key, RegistryListener listener) {
        // computeIfAbsent creates each key's list once, even with concurrent adders.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private static String toStored(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Object parse(PreferenceKey key, String stored) {
        String name = key.name();
        if (name.startsWith("BOOLEAN_")) {
            // Boolean.valueOf never throws: any text other than "true", ignoring case, reads as
            // false.
            return Boolean.valueOf(stored);
        } else if (name.startsWith("DOUBLE_")) {
            return Double.valueOf(stored);
        } else if (name.startsWith("INT_")) {
            return Integer.valueOf(stored);
        } else if (name.startsWith("LONG_")) {
            return Long.valueOf(stored);
        }
        // Keys without a type prefix keep the raw string.
        return stored;
    }
}
