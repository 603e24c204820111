package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DeviceStateReader;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Buffers the built events and sends them in bulk, one send at a time on its own thread: when
 * StateHolder's countInterval events are buffered, every timeInterval seconds, and when asked.
 */
public class EventSubscriber {

    public EventQueue eventQueue;
    public DeviceStateReader deviceStateReader;

    /**
     * A single thread, so sends never overlap and run in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set when an event was buffered after the last save. */
    private final AtomicBoolean unsaved = new AtomicBoolean(false);

    public EventSubscriber(EventQueue eventQueue, DeviceStateReader deviceStateReader) {
        this.eventQueue = eventQueue;
        this.deviceStateReader = deviceStateReader;

        // The timer sends whatever is buffered; schedule does nothing if it already runs.
        StateHolder stateHolder = StateHolder.Holder.INSTANCE;
        // Replaces any earlier uploadTask, so the timer always drives the newest subscriber.
        stateHolder.uploadTask = this::sendEvents;
        stateHolder.schedule();
    }

    public void addEvent(EventModel eventModel) {
        eventQueue.buffer.events.offer(eventModel);
        // Set after the offer, so the next flushPending saves this event.
        unsaved.set(true);
        // With countInterval 30, buffering the 30th event starts a send.
        if (eventQueue.buffer.events.size() >= StateHolder.Holder.INSTANCE.countInterval) {
            sendEvents();
        }
    }

    /**
     * Sends the buffered and waiting events in the background.
     */
    public void sendEvents() {
        executor.submit(() -> {
            // Whatever is not accepted stays queued for the next send.
            try {
                // Whether every batch was accepted is not reported here.
                eventQueue.send();
            } catch (Exception e) {
                AbxLog.e(e, true);
            }
        });
    }

    /**
     * Sends the buffered and waiting events in the background, then tells the completion whether
     * every batch was accepted.
     */
    public void flushEvents(Completion<Result<Empty>> completion) {
        executor.submit(() -> {
            Result<Empty> result;
            try {
                if (eventQueue.send()) {
                    result = Success.empty();
                } else {
                    result = io.selvedex.sdk.domain.model.Error.of("Some events were not sent; they stay queued.");
                }
            } catch (Exception e) {
                result = io.selvedex.sdk.domain.model.Error.of(e);
            }
            // Called on the executor thread, not on the caller's thread.
            completion.handle(result);
        });
    }

    /**
     * Saves the events buffered since the last save, so they survive a restart. Runs after every
     * command.
     */
    public void flushPending() {
        // The flag is cleared before saving. An event buffered during the save sets it again and
        // is saved the next time.
        if (unsaved.getAndSet(false)) {
            eventQueue.save();
        }
    }
}
