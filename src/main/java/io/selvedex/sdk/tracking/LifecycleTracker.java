package io.selvedex.sdk.tracking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.core.CommandProcessor;
import io.selvedex.sdk.core.DeeplinkTracker;
import io.selvedex.sdk.deeplink.DeeplinkUtils;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the deeplinks handed to the SDK outside an activity launch: each one that was not
 * tracked before gives a deeplink_open event to the observers and goes to DeeplinkTracker.
 */
public class LifecycleTracker {

    public final DataRegistry dataRegistry;
    public final CommandProcessor deeplinkFilter;
    /**
     * Copy-on-write, so an observer can be added or removed while an event is being delivered
     * without breaking the loop.
     */
    public final List<IObserver<Event>> observers = new CopyOnWriteArrayList<>();

    public LifecycleTracker(DataRegistry dataRegistry, CommandProcessor deeplinkFilter) {
        this.dataRegistry = dataRegistry;
        this.deeplinkFilter = deeplinkFilter;
    }

    /**
     * Tracks the deeplink of an intent the app received, then marks it handled; any other intent
     * is ignored.
     */
    public void deliverDeeplinkIntent(Intent intent) {
        if (DeeplinkUtils.isDeeplinkIntent(intent, dataRegistry)) {
            deliver(intent.getData());
            // Set only after deliver returns. If deliver throws, the intent stays unmarked.
            intent.putExtra(DeeplinkUtils.EXTRA_DEEPLINK_PROCESSED, true);
        }
    }

    /**
     * Tracks the deeplink the activity was opened with, then marks it handled.
     */
    public void deliverDeeplink(Activity activity) {
        if (DeeplinkUtils.isDeeplinkLaunch(activity, dataRegistry)) {
            deliver(DeeplinkUtils.getDeeplinkUri(activity));
            // The app key is read with a null default, so an unset key reaches processDeeplink as
            // null.
            DeeplinkUtils.processDeeplink(activity, dataRegistry.getString(PreferenceKey.STRING_APPKEY, null));
        }
    }

    private void deliver(Uri uri) {
        String deeplink = uri.toString();
        Map<String, Object> attrs = DeeplinkUtils.parseDeeplinkParams(deeplink);
        // The same parsed params serve as the filter's input and as the event's attributes.
        if (deeplinkFilter.shouldIgnore(attrs)) {
            AbxLog.d("deeplink already tracked: " + deeplink, true);
            return;
        }

        // The two 0L fill the slots Session.trackEvent uses for the session interval and 0. This
        // path never starts a new session.
        Event event = new Event("abx", "deeplink_open", attrs, 0L, 0L);
        for (IObserver<Event> observer : observers) {
            observer.update(event);
        }
        // DeeplinkTracker gets the raw deeplink only after every observer has the event, and never
        // for a filtered one.
        DeeplinkTracker.Holder.INSTANCE.track(deeplink);
    }
}
