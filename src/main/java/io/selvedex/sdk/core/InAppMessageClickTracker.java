package io.selvedex.sdk.core;

import io.selvedex.sdk.component.IObserver;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts every click on an in-app message action to its observers.
 */
public class InAppMessageClickTracker {

    public static class Holder {
        public static final InAppMessageClickTracker INSTANCE = new InAppMessageClickTracker();
    }

    public final List<IObserver<HashMap<String, Object>>> observers = new CopyOnWriteArrayList<>();

    /**
     * Gives every observer a map of the clicked action: "actionId", "actionType", "actionArg" and
     * "isClosed" (whether the click closes the message).
     */
    public void handleClickAction(String actionId, String actionType, String actionArg, boolean isClosed) {
        // Every observer gets this same map, so a change one observer makes is seen by the
        // observers after it.
        HashMap<String, Object> clickAction = new HashMap<>();
        clickAction.put("actionId", actionId);
        clickAction.put("actionType", actionType);
        clickAction.put("actionArg", actionArg);
        // Stored boxed as a Boolean. Null arguments are kept as null values under their keys.
        clickAction.put("isClosed", isClosed);

        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(clickAction);
        }
    }
}
