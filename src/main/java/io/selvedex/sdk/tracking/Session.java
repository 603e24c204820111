package io.selvedex.sdk.tracking;

import android.app.Activity;
import android.content.Intent;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.core.CommandProcessor;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.event.EventBuffer;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.repository.ConfigStore;
import io.selvedex.sdk.storage.MigrationManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's session. Every open (first_open, basic_open, deeplink_open, push_open) starts a new
 * session and is its first event. A pause marks the end of the session so far; the next resume
 * closes it with end_session, whose length is sessionEndTime - sessionStartTime, before the next
 * open starts a new one. Events go to the observers, which log them.
 */
public class Session {

    public final DataRegistry dataRegistry;
    public final SessionContext sessionContext;
    public final ConfigStore configStore;
    /** Tells a deeplink that was already tracked. */
    public final CommandProcessor deeplinkFilter;
    public final MigrationManager migrationManager;
    public final EventBuffer state;
    /**
     * Copy-on-write, so observers may change while addEvent is looping.
     */
    public final List<IObserver<Event>> observers = new CopyOnWriteArrayList<>();

    /** The session in progress; null before the first open. */
    public String currentSessionId;
    /** The session before the current one, which is closed already. */
    public String lastSessionId;
    /**
     * A session that is to start at the next resume without an open of its own; null when none is
     * waiting. startNewSession clears it.
     */
    public String pendingSession;
    /**
     * Set to the same instant as sessionEndTime, so a session with no pause has length 0.
     */
    public long sessionStartTime;
    /** When the app last paused during the current session, or its start if it has not paused. */
    public long sessionEndTime;

    public Session(DataRegistry dataRegistry, SessionContext sessionContext, ConfigStore configStore,
                   CommandProcessor deeplinkFilter, MigrationManager migrationManager, EventBuffer state) {
        this.dataRegistry = dataRegistry;
        this.sessionContext = sessionContext;
        this.configStore = configStore;
        this.deeplinkFilter = deeplinkFilter;
        this.migrationManager = migrationManager;
        this.state = state;
    }

    /**
     * Whether the activity was opened by tapping one of the SDK's remote or local push
     * notifications.
     */
    public boolean isPushIntent(Activity activity) {
        // A null activity, intent or action gives false rather than an exception.
        Intent intent = activity == null ? null : activity.getIntent();
        String action = intent == null ? null : intent.getAction();
        // The action is matched by suffix, so any package prefix in front of it counts.
        return action != null && (action.endsWith(".pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED")
                || action.endsWith(".pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED"));
    }

    /**
     * Starts a new session now: the current one becomes the last, the session order number goes
     * up by one and the event order number starts again from 0.
     */
    public void startNewSession() {
        long now = System.currentTimeMillis();
        // The old id must be saved before it is overwritten on the next line.
        lastSessionId = currentSessionId;
        // A time-ordered id built from the same now as the start and end times.
        currentSessionId = CommonUtils.randomUUIDWithCurrentTime(now);
        pendingSession = null;
        sessionStartTime = now;
        sessionEndTime = now;

        // Example: a stored 4 becomes 5. The event order number of the new session counts from 0
        // again.
        long sessionOrderNo = dataRegistry.getLong(PreferenceKey.LONG_SESSION_ORDER_NO) + 1;
        dataRegistry.put(new PreferenceEntry(PreferenceKey.LONG_SESSION_ORDER_NO, sessionOrderNo, 5, Session.class.getName(), true));
        dataRegistry.put(new PreferenceEntry(PreferenceKey.LONG_EVENT_ORDER_NO, 0L, 5, Session.class.getName(), true));
    }

    /**
     * Gives the event to every observer.
     */
    public void addEvent(Event event) {
        for (IObserver<Event> observer : observers) {
            observer.update(event);
        }
    }

    /**
     * Tracks an open as the first event of a new session. Its sessionInterval is the time since
     * the previous session ended (0 for the first session). The id of a first_open is stored as
     * the last first-open id, so later launches are not first opens.
     */
    public void trackEvent(String name, Map<String, Object> attrs) {
        // Read before startNewSession resets sessionEndTime. Example: a pause at 10,000 ms and an
        // open at 70,000 ms give an interval of 60,000. With no session yet the interval is 0.
        long sessionInterval = CommonUtils.isNullOrEmpty(currentSessionId) ? 0L : System.currentTimeMillis() - sessionEndTime;
        startNewSession();

        Event event = new Event("abx", name, attrs, sessionInterval, 0L);
        addEvent(event);
        // Stored after the event is logged, since the event rule blocks a first_open once it is set.
        if ("first_open".equals(name)) {
            dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, event.eventId, 5, Session.class.getName(), true));
        }
    }

    /**
     * The app paused: the current session has lasted until now.
     */
    public void refresh() {
        // Only the end moves. The next open measures the interval from this pause, not from the
        // resume.
        sessionEndTime = System.currentTimeMillis();
    }
}
