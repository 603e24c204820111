package io.selvedex.sdk.core;

import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;

import java.util.Map;

/**
 * Filters out a deeplink that was tracked already. A deeplink is known by its deeplink_id
 * parameter; one without it is never filtered.
 */
public class CommandProcessor {

    public final DataRegistry dataRegistry;

    public CommandProcessor(DataRegistry dataRegistry) {
        this.dataRegistry = dataRegistry;
    }

    /**
     * True when the deeplink's id equals the stored last deeplink id. Otherwise its id is stored
     * as the last one, so the same deeplink is ignored the next time.
     */
    public boolean shouldIgnore(Map<String, Object> params) {
        // A null map counts the same as a deeplink without an id.
        Object deeplinkId = params == null ? null : params.get("deeplink_id");
        if (deeplinkId == null) {
            return false;
        }
        // The ids are compared as text. Only the last id is kept, so for ids A, B, A the second A
        // is not ignored.
        if (deeplinkId.toString().equals(dataRegistry.getString(PreferenceKey.STRING_LAST_DEEPLINK_ID, null))) {
            return true;
        }
        // Overwrites the previous id, so only the latest deeplink is remembered.
        dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_DEEPLINK_ID, deeplinkId.toString(), 5, CommandProcessor.class.getName(), true));
        return false;
    }
}
