/*
 * Checks what reaches the server when the app starts. That covers first_open on the first launch,
 * basic_open with end_session on a later one, and the in-app message fetch the app runs at start
 * for auto-fetch observers. AutoFetchApp adds its observer before the parent onCreate runs, so the
 * result of the start fetch is always recorded.
 */
package com.jallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.core.InAppMessageAutoFetchTracker;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppStartTest {

    @Test
    public void firstOpenThenBasicOpenAndEndOfSessionReachTheServer() throws Exception {
        // Waits for the config download before any activity is built.
        TestServer.await("/sdk.config/JallaraAppKeyPlacehold/config.json");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.pause().stop();
        // The bulk holding first_open is awaited only after the first activity has paused and
        // stopped.
        String bulk = TestServer.await("POST /api/v6/event/bulk/JallaraAppKeyPlacehold", "\"first_open\"");

        // A second launch is then paused.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        String later = TestServer.await("POST /api/v6/event/bulk/", "\"basic_open\"");
        // Its bulk carries basic_open together with end_session.
        assertTrue(later, later.contains("\"end_session\""));
        // The first launch's bulk must not contain basic_open.
        assertTrue(bulk, !bulk.contains("basic_open"));
    }

    /** Observes the in-app message auto-fetch before the app starts. */
    public static class AutoFetchApp extends TestApp {
        /**
         * Static, because Robolectric creates the application before the test method runs, and the
         * test reads what was gathered during that creation.
         */
        static final LinkedBlockingQueue<Result<Empty>> fetched = new LinkedBlockingQueue<>();

        @Override
        public void onCreate() {
            // Registered ahead of super.onCreate so the observer is in place before the start
            // fetch can report.
            InAppMessageAutoFetchTracker.Holder.INSTANCE.observers.add(fetched::add);
            super.onCreate();
        }
    }

    @Test
    @Config(application = AutoFetchApp.class)
    public void theInAppMessagesAreFetchedAtStartForTheAutoFetchObservers() throws Exception {
        // The start fetch succeeded within ten seconds.
        assertTrue(AutoFetchApp.fetched.poll(10, TimeUnit.SECONDS).isSucceeded());
        Robolectric.buildActivity(MainActivity.class).setup();
        LinkedBlockingQueue<Result<List<DfnInAppMessage>>> listed = new LinkedBlockingQueue<>();
        ((MainApplication) RuntimeEnvironment.getApplication()).facade.getAllInAppMessage(listed::add);
        List<String> ids = new CopyOnWriteArrayList<>();
        listed.poll(10, TimeUnit.SECONDS).onSuccess(messages -> messages.forEach(message -> ids.add(message.getCampaignId())));
        // The only campaign in the store is then purchase-thanks.
        assertEquals(List.of("purchase-thanks"), ids);
    }
}
