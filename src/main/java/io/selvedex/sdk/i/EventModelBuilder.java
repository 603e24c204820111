package io.selvedex.sdk.i;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.SessionHelper;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the EventModel of {@link #event} with the user properties of this moment. An event
 * without order numbers gets the stored session order number and the next event order number,
 * which is then stored; one without a previous id gets the stored PREV_ID.
 */
public class EventModelBuilder {

    public Event event;
    public SessionHelper sessionHelper;
    public DataRegistry dataRegistry;

    public EventModelBuilder(SessionHelper sessionHelper, DataRegistry dataRegistry) {
        this.sessionHelper = sessionHelper;
        this.dataRegistry = dataRegistry;
    }

    /**
     * Returns null if the parameters or user properties cannot be put into JSON; no order number
     * is used up then.
     */
    public EventModel build() {
        // Read once, so the snapshot id and the properties sent belong to the same snapshot.
        UserProperties snapshot = sessionHelper.getSnapshot();
        JSONObject param = null;
        JSONObject userProperties;
        try {
            if (event.params != null) {
                param = new JSONObject(event.params);
            }
            userProperties = snapshot.getJson();
        } catch (JSONException e) {
            AbxLog.e("EventModelBuilder: ", e, true);
            return null;
        }

        long sessionOrderNo = event.sessionOrderNo;
        long eventOrderNo = event.eventOrderNo;
        // Only eventOrderNo is tested, so a negative value replaces sessionOrderNo too, even when
        // it was set. For example, a stored 12 gives this event 13 and stores 13.
        if (eventOrderNo < 0) {
            sessionOrderNo = dataRegistry.getLong(PreferenceKey.LONG_SESSION_ORDER_NO);
            eventOrderNo = dataRegistry.getLong(PreferenceKey.LONG_EVENT_ORDER_NO) + 1;
            // Stored at once, so the next built event gets 14 even if this model is never sent.
            dataRegistry.put(new PreferenceEntry(PreferenceKey.LONG_EVENT_ORDER_NO, eventOrderNo, 5, EventModelBuilder.class.getName(), true));
        }
        // The stored PREV_ID is only read here, not advanced.
        String prevId = event.prevId != null ? event.prevId : dataRegistry.getString(PreferenceKey.STRING_PREV_ID, null);

        return new EventModel(event.eventId, prevId, event.group, event.name, param,
                snapshot.snapshotId, userProperties, null, event.eventDateTime,
                event.sessionInterval, event.sessionLength, sessionOrderNo, eventOrderNo);
    }
}
