package io.selvedex.sdk.registry;

import io.selvedex.sdk.preference.PreferenceEntry;

/**
 * Told when the value of a setting changes; oldEntry is null when the key had no entry before.
 */
@FunctionalInterface
public interface RegistryListener {
    /**
     * A null value in newEntry means the key was unset and removed from the store.
     */
    void onChanged(PreferenceEntry oldEntry, PreferenceEntry newEntry);
}
