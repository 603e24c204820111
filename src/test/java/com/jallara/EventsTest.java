/*
 * Checks how logged events turn into bulk requests: their group, their ids and ordering, paged abx
 * events, the location block, retry after a refused bulk, and which events never enter the buffer.
 * flush waits for flushAllEvents to answer, bulk waits for a request naming an event and parses
 * its body, and sent gathers every event of a name from all recorded requests. Each test prefixes
 * its event names with a tag from System.nanoTime, so events left by earlier tests are not
 * mistaken for its own.
 */
package com.jallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.EventQueue;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.l.RepositoryImpl;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EventsTest {

    private final String tag = "t" + System.nanoTime();
    private final AbxFacade facade = ((MainApplication) RuntimeEnvironment.getApplication()).facade;
    /**
     * The cast exposes the event buffer, the database and the transport provider used by the last
     * two tests.
     */
    private final ComponentRegistry core = (ComponentRegistry) facade.core;

    static Result<Empty> flush(AbxFacade facade) throws InterruptedException {
        AtomicReference<Result<Empty>> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        facade.flushAllEvents(r -> { result.set(r); done.countDown(); });
        // Fails rather than hangs when no answer comes. The result returned may be a failure,
        // which the callers check themselves.
        assertTrue("flush not answered", done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    static JSONObject bulk(String name) throws Exception {
        String line = TestServer.await("POST /api/v6/event/bulk/", "\"" + name + "\"");
        // A request line is the method, a space, the path, a space and the body. Searching for a
        // space from index 5 skips the one after POST and finds the one after the path, so for
        // "POST /api/v6/event/bulk/k {…}" what remains is the JSON body.
        return new JSONObject(line.substring(line.indexOf(' ', 5) + 1));
    }

    /** Every event of that name that reached the server, once one has. */
    static List<JSONObject> sent(String name) throws Exception {
        // Waits for one matching bulk first, so the scan below finds at least one event.
        bulk(name);
        List<JSONObject> events = new ArrayList<>();
        // Scans every recorded bulk, not only the first match, so a count of the results also
        // reveals an event sent twice.
        for (String line : TestServer.requests) {
            if (line.startsWith("POST /api/v6/event/bulk/")) {
                JSONArray evts = new JSONObject(line.substring(line.indexOf(' ', 5) + 1)).getJSONArray("evts");
                for (int i = 0; i < evts.length(); i++) {
                    if (name.equals(evts.getJSONObject(i).getString("event_name"))) {
                        events.add(evts.getJSONObject(i));
                    }
                }
            }
        }
        return events;
    }

    @Test
    public void eventAndPostAbxEventAreSentByFlushAllEvents() throws Exception {
        // logged before the activity resumes: queued, then stamped when the queue is drained
        ((SdkController) facade.controller).logEvent(null);
        facade.event(tag + "_early");
        // Taken before the activity starts. Both this value and event_datetime use the DB datetime
        // format, and the check compares them as strings.
        String before = CommonUtils.getCurrentUTCInDBFormat();
        Robolectric.buildActivity(MainActivity.class).setup();
        facade.event(tag + "_custom", new JSONObject().put("item", "cup").put("qty", 2));
        // postAbxEvent files its event under group abx, while event files it under custom.
        facade.postAbxEvent(tag + "_abx", new JSONObject().put("level", 3));
        assertTrue(flush(facade).isSucceeded());

        JSONObject early = sent(tag + "_early").get(0);
        assertEquals("custom", early.getString("group"));
        assertFalse(early.isNull("event_id"));
        assertTrue(early.getString("event_datetime").compareTo(before) >= 0);
        JSONObject custom = sent(tag + "_custom").get(0);
        assertEquals("custom", custom.getString("group"));
        assertEquals("cup", custom.getJSONObject("param").getString("item"));
        assertEquals(2, custom.getJSONObject("param").getInt("qty"));
        JSONObject abx = sent(tag + "_abx").get(0);
        assertEquals("abx", abx.getString("group"));
        assertEquals(3, abx.getJSONObject("param").getInt("level"));
        // Events chain: a later event has a larger event_order_no and carries the previous event's
        // event_id as its prev_id.
        assertTrue(abx.getLong("event_order_no") > custom.getLong("event_order_no"));
        assertEquals(custom.getString("event_id"), abx.getString("prev_id"));
    }

    @Test
    public void postSameAbxEventSendsOnePagePerObjectSharingIdAndPrevId() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        facade.event(tag + "_before");
        // Three objects give three pages.
        facade.postSameAbxEvent(tag + "_paged", Arrays.asList(
                new JSONObject().put("sku", "a"), new JSONObject().put("sku", "b"), new JSONObject().put("sku", "c")));
        facade.event(tag + "_after");
        assertTrue(flush(facade).isSucceeded());

        List<JSONObject> pages = sent(tag + "_paged");
        assertEquals(3, pages.size());
        String id = pages.get(0).getString("event_id");
        String prev = sent(tag + "_before").get(0).getString("event_id");
        // All three pages share one event_id and carry abx:page long:1, long:2 and long:3 in
        // order.
        for (int page = 1; page <= 3; page++) {
            JSONObject event = pages.get(page - 1);
            assertEquals("abx", event.getString("group"));
            assertEquals("long:" + page, event.getJSONObject("param").getString("abx:page"));
            // substring(page - 1, page) picks a, b and c for pages 1 to 3.
            assertEquals("abc".substring(page - 1, page), event.getJSONObject("param").getString("sku"));
            assertEquals(id, event.getString("event_id"));
            // Every page points back to the event logged before the paged one, not to the page
            // before it.
            assertEquals(prev, event.getString("prev_id"));
        }
        // The following event chains to the shared id a single time.
        assertEquals(id, sent(tag + "_after").get(0).getString("prev_id"));
    }

    @Test
    public void locationAndListeningReachTheCommonPart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        facade.setLocation(37.5, 127.25);
        facade.setEnableLocationListening(true);
        facade.event(tag + "_here");
        assertTrue(flush(facade).isSucceeded());

        // Location and listening land in common.location of the bulk.
        JSONObject location = bulk(tag + "_here").getJSONObject("common").getJSONObject("location");
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertEquals(127.25, location.getDouble("lng"), 0);
        assertTrue(location.getBoolean("listening"));
        // An lwid is filled in as well.
        assertFalse(location.getString("lwid").isEmpty());
    }

    @Test
    public void aRefusedBulkStaysQueuedAcrossARestartAndGoesLater() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String url = ApiUrls.eventBulkUrl;
        // Sends bulks to a /refused/ path so that the flush fails. The finally block restores the
        // static URL for later tests.
        ApiUrls.eventBulkUrl = TestServer.url() + "/refused/%s";
        try {
            facade.event(tag + "_kept");
            assertFalse(flush(facade).isSucceeded());
        } finally {
            ApiUrls.eventBulkUrl = url;
        }
        // The refused attempt did reach the server carrying the event.
        TestServer.await("/refused/", tag + "_kept");
        // a new queue over the same store, as after a restart of the app, holds it
        EventQueue restarted = new EventQueue(core.eventTransportProvider.get(), core.getDatabase());
        // The rebuilt queue holds exactly one bulk, and it contains the kept event.
        assertEquals(1, restarted.queue.size());
        assertTrue(restarted.queue.peek().events.stream().anyMatch(e -> e.name.equals(tag + "_kept")));
        // The live facade sends it on the next flush, and it reaches the server once.
        assertTrue(flush(facade).isSucceeded());
        assertEquals(1, sent(tag + "_kept").size());
    }

    @Test
    public void droppedAndBlockedEventsAreNotBufferedAndKeepThePrevId() throws Exception {
        RepositoryImpl repository = (RepositoryImpl) core.getConfigStore();
        DataRegistry registry = core.getDatabase();
        // Seeds a first-open id and a known prev id directly in the registry, so any change to
        // PREV_ID shows.
        registry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_FIRSTOPEN_ID, "fo", 5, "test", true));
        registry.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, "p0", 5, "test", true));

        // None of these is buffered: an empty name, an empty group, first_open in group abx,
        // first_open logged with properties, and a custom event while the buffer's stopped flag is
        // set.
        repository.logEvent(new Event("custom", "", null, 0, 0));
        repository.logEvent(new Event("", tag, null, 0, 0));
        repository.logEvent(new Event("abx", "first_open", null, 0, 0));
        repository.logEventWithProperties("first_open", Arrays.asList(new JSONObject()));
        core.getEventBuffer().stopped.set(true);
        repository.logEvent(new Event("custom", tag, null, 0, 0));
        // PREV_ID moves only once an event is buffered
        assertEquals("p0", registry.getString(PreferenceKey.STRING_PREV_ID, null));

        core.getEventBuffer().stopped.set(false);
        Event event = new Event("custom", "first_open", null, 0, 0);
        repository.logEvent(event);
        // A custom event named first_open is buffered, and PREV_ID takes its event id.
        assertEquals(event.eventId, registry.getString(PreferenceKey.STRING_PREV_ID, null));
    }
}
