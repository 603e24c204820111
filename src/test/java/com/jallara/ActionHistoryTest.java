/*
 * Exercises action history through the facade against TestServer, whose action_histories.json
 * response a test may rewrite before it fetches. Every test starts MainActivity in launch. The
 * helpers turn each callback call into a plain value: await waits for the completion, value checks
 * that it succeeded and unwraps it, and page reads one local page back as history ids.
 * restoreHistories writes the example response back after every test, so a test that edits the
 * server data cannot change what the next test fetches.
 */
package com.jallara;

import static com.jallara.InAppMessageTest.await;
import static com.jallara.InAppMessageTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.network.ApiUrls;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Action history through the facade: the server's list, the local pages, deletes and clears, pushes kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ActionHistoryTest {

    /**
     * The unmodified example response, read when the class loads so that restoreHistories can
     * write it back after any test that replaced it.
     */
    static final String EXAMPLE = TestServer.example("action_histories.json");
    /**
     * The notification id 42 makes this push the history PUSH_ANDROID::42. Its custom_alert holds
     * an en title Hello beside the alert title Fallback, so a test can see which of the two texts
     * the stored contents use.
     */
    static final String PUSH = "{\"notification_id\":42,\"abx:gf:campaign_id\":\"c-42\",\"deep_link_url\":\"jallara://x\","
            + "\"alert\":{\"title\":\"Fallback\"},\"custom_alert\":{\"en\":{\"title\":\"Hello\",\"body\":\"Hi\"}}}";

    AbxFacade facade;

    @Before
    public void launch() throws Exception {
        TestServer.url();
        facade = ((MainApplication) RuntimeEnvironment.getApplication()).facade;
        // setup() takes the activity through create, start and resume, so each test runs against
        // an app with a resumed activity.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void restoreHistories() throws Exception {
        TestServer.data("action_histories.json", EXAMPLE);
    }

    /**
     * onSuccess fills the reference before the assertion runs. A failed result therefore fails the
     * test instead of handing back null.
     */
    static <T> T value(Result<T> result) {
        AtomicReference<T> value = new AtomicReference<>();
        result.onSuccess(value::set);
        assertTrue(result.isSucceeded());
        return value.get();
    }

    /**
     * Keeps list order, so order checks compare plain id strings.
     */
    static List<String> ids(List<ActionHistory> histories) {
        return histories.stream().map(ActionHistory::getHistoryId).collect(Collectors.toList());
    }

    /**
     * Fetches PUSH_ANDROID histories by ADID. The token comes back as the Authorization value of
     * the request, as the first test checks, and null is passed through unchanged.
     */
    List<ActionHistory> fetch(String token) throws InterruptedException {
        return value(await(c -> facade.fetchActionHistoryFromServer(token, ActionHistoryIdType.ADID, Arrays.asList("PUSH_ANDROID"), c)));
    }

    /**
     * Reads the page with index page and size entries as history ids. A null groups list and an
     * empty one both give the unfiltered order in localPagesAreNewestFirst…, so neither of them
     * filters.
     */
    List<String> page(int page, int size, List<String> groups) throws InterruptedException {
        return ids(value(await(c -> facade.getActionHistory(page, size, groups, c))));
    }

    @Test
    public void fetchStoresTheServersHistoriesAndHandsThemToTheCompletion() throws Exception {
        List<ActionHistory> fetched = fetch("ah-fetch");
        // The server's order, 101 then 102, is what the completion receives.
        assertEquals(Arrays.asList("PUSH_ANDROID::101", "PUSH_ANDROID::102"), ids(fetched));
        assertTrue(fetched.get(0).isServerSynced() && fetched.get(0).isRead());
        assertTrue(fetched.get(0).getContents(), fetched.get(0).getContents().contains("Welcome"));
        // The list request must carry this token as Authorization and ADID as its id_type.
        String request = TestServer.await("POST /api/v6/ActionHistory/List", "Authorization=ah-fetch");
        assertTrue(request, request.contains("\"id_type\":\"ADID\""));
        // The same two histories read locally come back reversed, 102 before 101, because local
        // pages are newest first.
        assertEquals(Arrays.asList("PUSH_ANDROID::102", "PUSH_ANDROID::101"), page(0, 10, null));
    }

    @Test
    public void aFailedFetchReportsAnErrorAndStoresNothing() throws Exception {
        // Points the list URL at a path the server does not serve so the fetch fails. The finally
        // block puts the URL back even when the assertion throws, since the field is static and
        // shared by later tests.
        String url = ApiUrls.actionHistoryListUrl;
        ApiUrls.actionHistoryListUrl = TestServer.url() + "/api/v6/ActionHistory/Missing";
        try {
            assertFalse(ok(c -> facade.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, null, c)));
        } finally {
            ApiUrls.actionHistoryListUrl = url;
        }
        // The failed fetch stored nothing.
        assertEquals(Collections.emptyList(), page(0, 10, null));
    }

    @Test
    public void aReceivedPushIsKeptAsAnUnsyncedHistoryInTheDevicesLanguage() throws Exception {
        // The push is stored locally without a server call, which is why it reads as not
        // server-synced below.
        facade.insertPushData(PUSH);
        List<ActionHistory> local = value(await(c -> facade.getActionHistory(0, 10, null, c)));
        assertEquals(Arrays.asList("PUSH_ANDROID::42"), ids(local));
        assertEquals("PUSH_ANDROID", local.get(0).getActionType());
        assertEquals("c-42", local.get(0).getCampaignId());
        assertFalse(local.get(0).isServerSynced());
        // The stored contents take the en custom_alert title and drop the alert fallback.
        assertTrue(local.get(0).getContents(), local.get(0).getContents().contains("Hello") && !local.get(0).getContents().contains("Fallback"));
    }

    @Test
    public void localPagesAreNewestFirstAndFilteredByGroupAndAllLooksUpTheIds() throws Exception {
        // Gives group code promo to the example history whose preceding field value is sale, which
        // the promo page below shows to be 102.
        TestServer.data("action_histories.json", EXAMPLE.replace("\"sale\", \"group_code\": \"\"", "\"sale\", \"group_code\": \"promo\""));
        fetch(null);
        facade.insertPushData(PUSH);
        // With 42 pushed after the fetch, the newest-first order is 42, 102, 101, and pages of
        // size 1 at indexes 0, 1 and 2 return those one at a time.
        assertEquals(Arrays.asList("PUSH_ANDROID::42"), page(0, 1, null));
        assertEquals(Arrays.asList("PUSH_ANDROID::102"), page(1, 1, Collections.emptyList()));
        assertEquals(Arrays.asList("PUSH_ANDROID::101"), page(2, 1, null));
        // Only 102 carries the promo group.
        assertEquals(Arrays.asList("PUSH_ANDROID::102"), page(0, 10, Arrays.asList("promo")));
        List<ActionHistory> all = value(await(c -> facade.getAllActionHistory(Arrays.asList("PUSH_ANDROID::101", "PUSH_ANDROID::42"), c)));
        // The ids were asked for as 101 then 42, but they come back newest first.
        assertEquals(Arrays.asList("PUSH_ANDROID::42", "PUSH_ANDROID::101"), ids(all));
    }

    @Test
    public void deleteOneRemovesItHereAndOnTheServer() throws Exception {
        fetch(null);
        // The timestamp is sent as given, together with the history id.
        assertTrue(ok(c -> facade.deleteActionHistory("ah-del", "PUSH_ANDROID::101", 1735689600000L, c)));
        // The history id is URL-encoded in the query, so :: becomes %3A%3A.
        TestServer.await("DELETE /api/v6/actionhistory/JallaraAppKeyPlacehold/device/",
                "?history_id=PUSH_ANDROID%3A%3A101&timestamp=1735689600000", "Authorization=ah-del");
        assertEquals(Arrays.asList("PUSH_ANDROID::102"), page(0, 10, null));
    }

    @Test
    public void deleteAllRemovesTheOwnersHistoriesHereAndOnTheServer() throws Exception {
        fetch(null);
        assertTrue(ok(c -> facade.deleteAllActionHistory("ah-all", ActionHistoryIdType.ADID, c)));
        String request = TestServer.await("DELETE /api/v6/actionhistory/JallaraAppKeyPlacehold/device/", "Authorization=ah-all");
        // Delete-all names no history_id, and afterwards no local history is left.
        assertFalse(request, request.contains("history_id"));
        assertEquals(Collections.emptyList(), page(0, 10, null));
    }

    @Test
    public void clearSyncedKeepsThePushesNewerThanTheServersListAndClearAllRemovesEverything() throws Exception {
        // Push 41 is stored before the fetch and push 42 after it. The server's only history,
        // late, has a timestamp one second ahead of the clock.
        facade.insertPushData(PUSH.replace("42", "41"));
        TestServer.data("action_histories.json", "{\"histories\":[{\"history_id\":\"late\",\"timestamp\":" + (System.currentTimeMillis() + 1000) + "}]}");
        fetch(null);
        facade.insertPushData(PUSH);
        // Only 42, the push stored after the fetch, survives clearSynced. Push 41 is cleared along
        // with the synced server history.
        assertTrue(ok(facade::clearSyncedActionHistoryInLocalDB));
        assertEquals(Arrays.asList("PUSH_ANDROID::42"), page(0, 10, null));
        // Called without a completion. The page read after it finds nothing left.
        facade.clearAllActionHistoryInLocalDB();
        assertEquals(Collections.emptyList(), page(0, 10, null));
    }
}
