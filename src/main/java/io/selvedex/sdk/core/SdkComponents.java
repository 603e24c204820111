package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.tracking.LifecycleTracker;
import io.selvedex.sdk.tracking.PeriodicTimer;
import io.selvedex.sdk.tracking.Session;

/**
 * The components every part of the SDK reaches. ComponentRegistry is the implementation; callers
 * that need more than these cast to it.
 */
public interface SdkComponents {

    Session getSession();

    PeriodicTimer getPeriodicTimer();

    EventSubscriber getEventSubscriber();

    /**
     * Null until the components are initialized with a context.
     */
    Context getContext();

    /**
     * The DataRegistry that the stored flags, ids and config are read from and committed to.
     */
    DataRegistry getDatabase();

    SessionState getSessionState();

    LifecycleTracker getLifecycleTracker();

    EventRule getEventRule();

    /**
     * Thrown when the components cannot be set up.
     */
    class InitializationException extends Exception {
    }
}
