package io.selvedex.sdk.pushdata;

/**
 * One scheduled local push: its event id and when it is shown (ms since the epoch).
 */
public class LocalPushSchedule {

    /**
     * The same id keys the stored entry and is the alarm's request code.
     */
    public int eventId;
    public long notificationTime;

    public LocalPushSchedule(int eventId, long notificationTime) {
        this.eventId = eventId;
        this.notificationTime = notificationTime;
    }
}
