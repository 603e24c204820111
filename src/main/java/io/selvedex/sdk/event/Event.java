package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * One event as it is logged, before EventModelBuilder turns it into an EventModel. Events made
 * with the 5- or 8-argument constructor carry no order numbers (-1); the builder gives them the
 * stored ones.
 */
public class Event {

    public String eventId;
    public String prevId;
    public String group;
    public String name;
    public Map<String, Object> params;
    public long sessionInterval;
    /** Duration in milliseconds, e.g. of the session that end_session closes. */
    public long sessionLength;
    public long sessionOrderNo;
    public long eventOrderNo;
    public String eventDateTime;

    /**
     * Stamps a new id and the current UTC time, both from one timestamp.
     */
    public Event(String group, String name, Map<String, Object> params, long sessionInterval, long sessionLength) {
        // One clock reading feeds both the id and eventDateTime, so they always name the same
        // instant.
        long now = System.currentTimeMillis();
        this.eventId = CommonUtils.randomUUIDWithCurrentTime(now);
        this.eventDateTime = CommonUtils.getCurrentUTCInDBFormat(now);
        this.group = group;
        this.name = name;
        this.params = params;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        // -1 marks unassigned order numbers. EventModelBuilder tests eventOrderNo below 0, then
        // uses the stored session number and the next event number.
        this.sessionOrderNo = -1;
        this.eventOrderNo = -1;
    }

    /**
     * For events that already have their id, previous id and time, but no order numbers.
     */
    public Event(String eventId, String prevId, String group, String name, Map<String, Object> params,
                 long sessionInterval, long sessionLength, String eventDateTime) {
        this(eventId, prevId, group, name, params, sessionInterval, sessionLength, -1, -1, eventDateTime);
    }

    /**
     * Every field is taken as given. An eventOrderNo below 0 makes the builder assign both order
     * numbers, replacing sessionOrderNo too.
     */
    public Event(String eventId, String prevId, String group, String name, Map<String, Object> params,
                 long sessionInterval, long sessionLength, long sessionOrderNo, long eventOrderNo, String eventDateTime) {
        this.eventId = eventId;
        this.prevId = prevId;
        this.group = group;
        this.name = name;
        this.params = params;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.eventDateTime = eventDateTime;
    }
}
