package io.selvedex.sdk.domain.model;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A list of user property changes, applied in order by SessionState.applyCommands.
 */
public class EventCheck {

    /**
     * A concurrent queue lets changes be offered from several threads without a lock, while
     * keeping first-in, first-out order.
     */
    public Queue<CommandUnit> commandUnits = new ConcurrentLinkedQueue<>();

    /** Adds a change that sets the property to the value. */
    public void put(String key, Object value) {
        // This adds only SET units. A REMOVE unit is built directly with its type. The value may
        // be null.
        commandUnits.offer(new CommandUnit(key, value, CommandType.SET));
    }

    /**
     * The order matters: SessionState sets on the first type and removes on the second.
     */
    public enum CommandType {
        SET, REMOVE
    }

    /**
     * The fields are public and mutable. Whoever applies the queue sees any change made before
     * then.
     */
    public static class CommandUnit {
        public String key;
        public Object value;
        public CommandType type;

        public CommandUnit(String key, Object value, CommandType type) {
            this.key = key;
            this.value = value;
            this.type = type;
        }
    }
}
