package io.selvedex.sdk.core;

import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;

/**
 * Blocks events that the stored state says must not be sent again. Rules are keyed by
 * "group:name".
 */
public class EventRule {

    public DataRegistry dataRegistry;

    public EventRule(DataRegistry dataRegistry) {
        this.dataRegistry = dataRegistry;
    }

    public String getRuleKey(Event event) {
        // For group "abx" and name "first_open" this gives "abx:first_open".
        return event.group + ":" + event.name;
    }

    /**
     * A first open is sent once: abx:first_open is blocked once a last first-open id is stored,
     * the same check SessionController makes before it starts a first open.
     */
    public boolean isBlocked(String ruleKey) {
        if ("abx:first_open".equals(ruleKey)) {
            return dataRegistry.getString(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, null) != null;
        }
        // No other rule key is ever blocked.
        return false;
    }
}
