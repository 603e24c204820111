package io.selvedex.sdk.core;

import io.selvedex.sdk.domain.model.UserProperties;

import java.util.HashMap;

/**
 * Gives the user properties that go with each built event.
 */
public interface SessionHelper {

    UserProperties getSnapshot();

    /**
     * No user properties and no snapshot id, for events built outside the live session state.
     */
    class Default implements SessionHelper {
        @Override
        public UserProperties getSnapshot() {
            // A new map on each call, so a caller that adds properties changes only its own
            // snapshot.
            return new UserProperties(null, new HashMap<>());
        }
    }
}
