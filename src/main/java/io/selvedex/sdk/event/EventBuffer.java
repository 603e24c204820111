package io.selvedex.sdk.event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's runtime flags, one instance per ComponentRegistry.
 */
public class EventBuffer {

    /**
     * Set when an activity resumes and cleared when it pauses.
     */
    public final AtomicBoolean isForeground = new AtomicBoolean(false);

    /**
     * Set once INITIALIZE has succeeded.
     */
    public final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Set while an in-app message is on screen, so only one is shown at a time.
     */
    public final AtomicBoolean inAppMessageShown = new AtomicBoolean(false);

    /**
     * Set while the SDK is disabled; sessions are not tracked then.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Set while buffered events are being sent.
     */
    public final AtomicBoolean isFlushing = new AtomicBoolean(false);
}
