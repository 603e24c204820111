package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Decides which logged events are dropped before they are built, and holds the user property
 * key limit.
 */
public class EventFilter {

    /**
     * The most user property keys kept; calls that would store more are cut at this count.
     */
    public final int maxPropertyKeys = 100;

    public SdkComponents sdk;

    /**
     * The rules need only the components; the registry argument is not kept.
     */
    public EventFilter(DataRegistry dataRegistry, SdkComponents sdk) {
        this.sdk = sdk;
    }

    /**
     * True for an event without a name or group, and for every event while the SDK is stopped:
     * session and timer events can still arrive then through their observers.
     */
    public boolean shouldDrop(String name, String group) {
        // Null and empty count alike for both fields, and both values are logged.
        if (CommonUtils.isNullOrEmpty(name) || CommonUtils.isNullOrEmpty(group)) {
            AbxLog.w("Event dropped: name or group is empty. group : " + group + ", name : " + name, true);
            return true;
        }
        // The cast needs the components to be a ComponentRegistry; any other SdkComponents throws
        // ClassCastException here.
        if (((ComponentRegistry) sdk).getEventBuffer().stopped.get()) {
            AbxLog.d("Event dropped while the SDK is stopped: " + group + ":" + name, true);
            return true;
        }
        return false;
    }
}
