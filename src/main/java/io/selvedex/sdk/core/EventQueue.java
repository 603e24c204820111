package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.event.LegacyEvent;
import io.selvedex.sdk.l.DataRegistry;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The events not yet accepted by the server: the batches waiting to be sent, in order, and the
 * buffer of events logged since the last send. Both are kept as JSON under the local store key
 * EVENT_QUEUE, a list of batches that each list their events, and read back on creation.
 */
public class EventQueue {

    public EventTransport transport;
    public DataRegistry dataRegistry;

    public volatile ConcurrentLinkedQueue<LegacyEvent> queue;

    /**
     * Events logged since the last send; sealed into one batch when sending starts.
     */
    public final LegacyEvent buffer = new LegacyEvent(new ConcurrentLinkedQueue<>());

    public EventQueue(EventTransport transport, DataRegistry dataRegistry) {
        this.transport = transport;
        this.dataRegistry = dataRegistry;
        // Empty batches read from the store are dropped here, so they are never sent.
        this.queue = rebuild(load());
    }

    /**
     * Returns a queue of the given batches in their order, without the empty ones.
     */
    public ConcurrentLinkedQueue<LegacyEvent> rebuild(ConcurrentLinkedQueue<LegacyEvent> batches) {
        ConcurrentLinkedQueue<LegacyEvent> rebuilt = new ConcurrentLinkedQueue<>();
        for (LegacyEvent batch : batches) {
            // A null batch, a batch with no event list, or a batch with no events would otherwise
            // go out as a bulk with no events.
            if (batch != null && batch.events != null && !batch.events.isEmpty()) {
                rebuilt.offer(batch);
            }
        }
        return rebuilt;
    }

    /**
     * Writes the waiting batches and the buffer to the local store, or removes the key when no
     * event is left.
     */
    public synchronized void save() {
        JSONArray batches = new JSONArray();
        try {
            for (LegacyEvent batch : queue) {
                batches.put(toJson(batch));
            }
            // The buffer is stored as a trailing batch. After a restart it loads as its own queued
            // batch, behind the batches that were already waiting.
            if (!buffer.events.isEmpty()) {
                batches.put(toJson(buffer));
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
            // On a JSON error the stored value is left as it was before.
            return;
        }
        if (batches.length() == 0) {
            // The key is removed, not written as "[]", so load finds nothing to read.
            dataRegistry.preferences.remove("EVENT_QUEUE");
        } else {
            dataRegistry.preferences.write("EVENT_QUEUE", batches.toString());
        }
    }

    /**
     * Moves the buffered events into a new batch at the end of the queue, then sends the batches
     * in order. A batch leaves the queue only once the server accepted it; the first one refused
     * ends the round. Returns true if no batch is left.
     */
    public boolean send() {
        // The lock is shared with save. An event added during sealing either joins this batch or
        // stays in the buffer; it is not lost.
        ConcurrentLinkedQueue<EventModel> sealed = new ConcurrentLinkedQueue<>();
        synchronized (this) {
            EventModel eventModel;
            while ((eventModel = buffer.events.poll()) != null) {
                sealed.offer(eventModel);
            }
            if (!sealed.isEmpty()) {
                queue.offer(new LegacyEvent(sealed));
                // Saved at once, so the store holds the new batch as a batch and not as buffered
                // events.
                save();
            }
        }

        LegacyEvent batch;
        // peek, not poll: a batch leaves the queue only after it is accepted, and the order is
        // kept across retries.
        while ((batch = queue.peek()) != null) {
            if (!transport.send(batch)) {
                // This batch and the ones behind it stay queued for the next send.
                return false;
            }
            queue.remove(batch);
            save();
        }
        // Also true when there was nothing to send.
        return true;
    }

    private ConcurrentLinkedQueue<LegacyEvent> load() {
        ConcurrentLinkedQueue<LegacyEvent> batches = new ConcurrentLinkedQueue<>();
        String stored = dataRegistry.preferences.read("EVENT_QUEUE");
        if (stored == null) {
            return batches;
        }
        try {
            JSONArray storedBatches = new JSONArray(stored);
            for (int i = 0; i < storedBatches.length(); i++) {
                // Each stored batch is an array of event objects.
                JSONArray storedEvents = storedBatches.getJSONArray(i);
                ConcurrentLinkedQueue<EventModel> events = new ConcurrentLinkedQueue<>();
                for (int j = 0; j < storedEvents.length(); j++) {
                    events.offer(EventModel.fromJson(storedEvents.getJSONObject(j)));
                }
                batches.offer(new LegacyEvent(events));
            }
        } catch (JSONException e) {
            // Batches read before the bad entry are kept. The bad batch and every later one are
            // dropped.
            AbxLog.e(e, true);
        }
        return batches;
    }

    private static JSONArray toJson(LegacyEvent batch) throws JSONException {
        JSONArray events = new JSONArray();
        for (EventModel eventModel : batch.events) {
            events.put(eventModel.getJson());
        }
        return events;
    }
}
