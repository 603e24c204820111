/*
 * Exercises the SDK's privacy and lifecycle states: GDPR forget-me, deleting user data and
 * stopping, restarting, disabling by the app, and pausing or stopping by the server's config. The
 * nested TestApp subclasses seed shared preferences or the served config in onCreate before
 * super.onCreate, so the SDK starts already in that state. Each test then checks the reason
 * flush() is refused with and counts matching requests recorded by TestServer. settle and the
 * latches wait for the background command queue and the callbacks, and fail the test after 10
 * seconds.
 */
package com.jallara;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preference.PreferenceKey;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PrivacyLifecycleTest {

    /** The app started while the server's config pauses the SDK. */
    public static class PausedApp extends TestApp {
        @Override
        public void onCreate() {
            // Served before super.onCreate, so the config is in place before the SDK starts.
            config("{\"selvedex_pause\":1,\"selvedex_all_stop\":0}");
            super.onCreate();
        }
    }

    /** The app started while the server's config stops the SDK for all. */
    public static class AllStoppedApp extends TestApp {
        @Override
        public void onCreate() {
            config("{\"selvedex_pause\":0,\"selvedex_all_stop\":1}");
            super.onCreate();
        }
    }

    /** The app started after a forget-me that never reached the server. */
    public static class ForgottenApp extends TestApp {
        @Override
        public void onCreate() {
            // Seeds the forget-me flag and an ADID in the SDK's preferences file; commit writes
            // them before super.onCreate starts the SDK.
            getSharedPreferences("io.selvedex.sdk.preferences", MODE_PRIVATE).edit()
                    .putString("LONG_GDPR_FORGETME", "1").putString("STRING_ADID", "forgotten-adid").commit();
            super.onCreate();
        }
    }

    /** The app started again after its user's data was deleted. */
    public static class DeletedApp extends TestApp {
        @Override
        public void onCreate() {
            // Both stopped flags are set along with an ADID; the test expects no recorded request
            // to carry that ADID.
            getSharedPreferences("io.selvedex.sdk.preferences", MODE_PRIVATE).edit().putString("BOOLEAN_IS_SDK_STOPPED", "true")
                    .putString("BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC", "true").putString("STRING_ADID", "deleted-adid").commit();
            super.onCreate();
        }
    }

    /**
     * Checked exceptions are wrapped so this can be called from onCreate and restoreConfig,
     * neither of which declares them.
     */
    private static void config(String json) {
        try {
            TestServer.url();
            TestServer.data("config.json", json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void restoreConfig() {
        // Turns pause and all-stop back off after each test, so a paused or stopped config set by
        // one test's app does not reach the next.
        config("{\"selvedex_pause\":0,\"selvedex_all_stop\":0,\"in_app_message_active\":1,\"tv_attribution_active\":0}");
    }

    private static AbxFacade facade() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).facade;
    }

    /**
     * Settles first so queued commands have run before the ADID is read straight from the
     * controller's data registry; null when none is stored.
     */
    private static String adid() throws InterruptedException {
        settle();
        return ((SdkController) facade().controller).dataRegistry.getString(PreferenceKey.STRING_ADID, null);
    }

    /** Waits until the commands submitted so far have run. */
    private static void settle() throws InterruptedException {
        // Commands run in submission order, so by the time this queued countDown runs every
        // earlier command has finished.
        CountDownLatch ran = new CountDownLatch(1);
        facade().runInBackGroundInOrder(ran::countDown);
        assertTrue(ran.await(10, SECONDS));
    }

    /** Flushes the events; null when that succeeded, else why it was refused. */
    private static String flush() throws InterruptedException {
        AtomicReference<String> refused = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Only the failure message is kept; a success leaves it null, so null means the flush was
        // accepted.
        facade().flushAllEvents(result -> {
            result.onFailure(e -> refused.set(e.getMessage()));
            done.countDown();
        });
        assertTrue(done.await(10, SECONDS));
        return refused.get();
    }

    private static long requests(String fragment) {
        // Counts recorded requests holding the fragment; tests compare the count before and after
        // a call to see how many requests that call sent.
        return TestServer.requests.stream().filter(line -> line.contains(fragment)).count();
    }

    /** Runs one delete or restart and waits for its success callback. */
    private static void awaitSuccess(BiConsumer<Runnable, Runnable> call) throws InterruptedException {
        CountDownLatch succeeded = new CountDownLatch(1);
        AtomicInteger failed = new AtomicInteger();
        // The caller passes these as the success and failure callbacks; the test fails unless
        // success comes within 10 s and failure never ran.
        call.accept(succeeded::countDown, failed::incrementAndGet);
        assertTrue(succeeded.await(10, SECONDS));
        assertEquals(0, failed.get());
    }

    @Test
    public void gdprForgetMeReachesTheServerAndDisablesTheSdk() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String adid = adid();

        facade().event("before_forget_me");
        facade().gdprForgetMe();
        // The forget-me request carries the current ADID as its identity value.
        TestServer.await("POST /api/opengdpr_requests", "\"identity_value\":\"" + adid + "\"");
        assertEquals("GDPR FORGET ME", flush());
        // Flushes through the event subscriber directly, past the facade's refusal, and checks
        // that the event logged before forget-me was dropped rather than uploaded.
        CountDownLatch uploaded = new CountDownLatch(1);
        ((ComponentRegistry) facade().core).getEventSubscriber().flushEvents(result -> uploaded.countDown());
        assertTrue(uploaded.await(10, SECONDS));
        assertEquals(0, requests("\"before_forget_me\""));
        CountDownLatch refused = new CountDownLatch(1);
        // After forget-me a delete is refused too: only its failure callback counts the latch
        // down.
        facade().deleteUserDataAndStopSDK("KR", () -> { }, refused::countDown);
        assertTrue(refused.await(10, SECONDS));
    }

    @Test
    @Config(application = ForgottenApp.class)
    public void aForgetMeTheServerMissedIsSentAgainAtTheNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The forget-me is sent at start with the ADID stored in preferences.
        TestServer.await("POST /api/opengdpr_requests", "\"identity_value\":\"forgotten-adid\"");
        assertEquals("Selvedex Disabled", flush());
    }

    @Test
    public void aDeleteTheServerMissedStopsTheSdkAndIsSentAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String adid = adid();
        String endpoint = ApiUrls.initUrl;
        CountDownLatch failed = new CountDownLatch(1);
        // Rewriting /init/ to /missing/ sends the delete to another path, and the test expects its
        // failure callback; finally restores the URL even if the wait fails.
        ApiUrls.initUrl = endpoint.replace("/init/", "/missing/");
        try {
            facade().deleteUserDataAndStopSDK("KR", () -> { }, failed::countDown);
            assertTrue(failed.await(10, SECONDS));
        } finally {
            ApiUrls.initUrl = endpoint;
        }
        // Although the server missed the delete, the SDK is stopped locally.
        assertEquals("SDK STOPPED", flush());

        // The failed delete request was made to the rewritten path, with the ADID.
        TestServer.await("POST /api/v6/missing/", "\"request_type\":\"delete\"", adid);
        long deletes = requests("\"request_type\":\"delete\"");
        // Calling delete again succeeds and sends exactly one more delete request, now to the
        // restored init path.
        awaitSuccess((ok, failedAgain) -> facade().deleteUserDataAndStopSDK("KR", ok, failedAgain));
        TestServer.await("POST /api/v6/init/JallaraAppKeyPlacehold", "\"request_type\":\"delete\"", adid);
        assertEquals(deletes + 1, requests("\"request_type\":\"delete\""));
    }

    @Test
    public void deleteUserDataStopsTheSdkAndARepeatSucceedsWithoutARequest() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String adid = adid();
        // Taken as a baseline so that only delete requests sent from here on are counted.
        long deletes = requests("\"request_type\":\"delete\"");

        awaitSuccess((ok, failed) -> facade().deleteUserDataAndStopSDK("KR", ok, failed));
        TestServer.await("POST /api/v6/init/JallaraAppKeyPlacehold", "\"request_type\":\"delete\"", adid);
        assertEquals("SDK STOPPED", flush());

        // A second delete on a stopped SDK still reports success, but the count shows that no
        // second request went out.
        awaitSuccess((ok, failed) -> facade().deleteUserDataAndStopSDK("KR", ok, failed));
        assertEquals(deletes + 1, requests("\"request_type\":\"delete\""));
    }

    @Test
    @Config(application = DeletedApp.class)
    public void aDeletedUsersSdkStaysStoppedAtTheNextStart() throws Exception {
        // flush is refused and no recorded request carries the stored ADID.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals("Selvedex Disabled", flush());
        assertEquals(0, requests("deleted-adid"));
    }

    @Test
    public void restartAfterDeleteBringsTheSdkBackToWork() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        facade().event("before_delete");
        awaitSuccess((ok, failed) -> facade().deleteUserDataAndStopSDK("KR", ok, failed));
        long inits = requests("\"request_type\":\"initialize\"");

        // The event is logged from the success callback, once the restart has completed, and then
        // success is passed on.
        awaitSuccess((ok, failed) -> facade().restartSDK("KR", () -> {
            facade().event("back_after_restart");
            ok.run();
        }, failed));
        // A second restart on an already running SDK also succeeds.
        awaitSuccess((ok, failed) -> facade().restartSDK("KR", ok, failed));
        assertNull(flush());

        // The initialize request carries the device's ids, and the events after it the same ADID.
        String adid = adid();
        TestServer.await("\"request_type\":\"initialize\"", "\"adid\":\"" + adid + "\"", "\"uuid\":\"");
        // Only one more initialize request than before the restarts: the second restart sent none.
        assertEquals(inits + 1, requests("\"request_type\":\"initialize\""));
        TestServer.await("POST /api/v6/event/bulk/", "\"adid\":\"" + adid + "\"", "\"first_open\"");
        TestServer.await("POST /api/v6/event/bulk/", "\"adid\":\"" + adid + "\"", "\"back_after_restart\"");
        // Joins every bulk upload carrying the new ADID; before_delete must be absent from them
        // because it was logged before the delete.
        String sent = TestServer.requests.stream().filter(line -> line.startsWith("POST /api/v6/event/bulk/") && line.contains(adid))
                .collect(Collectors.joining("\n"));
        assertTrue(sent, sent.contains("\"first_open\"") && sent.contains("\"back_after_restart\"") && !sent.contains("\"before_delete\""));
        // Each event_id is pulled out by regex; the list and set sizes match only if no event was
        // sent twice.
        List<String> ids = Pattern.compile("\"event_id\":\"([^\"]+)\"").matcher(sent).results().map(id -> id.group(1)).collect(Collectors.toList());
        assertEquals(sent, ids.size(), new HashSet<>(ids).size());
    }

    @Test
    public void disableSdkAtAppStartRefusesLaterCalls() throws Exception {
        // Called before the activity is built, yet its reason is what later flushes are refused
        // with.
        facade().disableSDK("app asked");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("app asked", flush());
    }

    @Test
    @Config(application = PausedApp.class)
    public void serverConfigPauseDisablesTheSdk() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Each server flag has its own refusal message, and either one makes isSelvedexDisabled
        // true.
        assertEquals("Selvedex Pause", flush());
        assertTrue(facade().isSelvedexDisabled());
    }

    @Test
    @Config(application = AllStoppedApp.class)
    public void serverConfigAllStopDisablesTheSdk() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Selvedex All Stop", flush());
        assertTrue(facade().isSelvedexDisabled());
    }
}
