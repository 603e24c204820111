package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.EventModel;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A batch of events that is sent in one bulk request: the events read from the legacy database,
 * or those buffered between two sends.
 */
public class LegacyEvent {

    public ConcurrentLinkedQueue<EventModel> events;

    public LegacyEvent(ConcurrentLinkedQueue<EventModel> events) {
        // The queue is kept, not copied, so later changes by its owner show in this batch.
        this.events = events;
    }
}
