package io.selvedex.sdk.storage;

import io.selvedex.sdk.event.LegacyEvent;

/**
 * The storage of the SDK's first version, read once to migrate its values and events.
 */
public interface LegacyDataSource {

    /** True if the legacy value or event table exists. */
    boolean hasLegacyTables();

    /** The stored value of the key, or null. */
    String get(String key);

    /** The legacy events as one batch, in their stored order. */
    LegacyEvent loadEvents();

    /** Drops the legacy tables, so migration does not run again. */
    void deleteLegacyTables();
}
