package io.selvedex.sdk.core;

import io.selvedex.sdk.event.LegacyEvent;

/**
 * Sends one batch of events to the server.
 */
public interface EventTransport {

    /**
     * Returns true only if the server accepted the batch.
     */
    boolean send(LegacyEvent batch);
}
