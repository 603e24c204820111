/*
 * Tests the SDK's user-property handling, both through the app's facade and directly on its
 * storage classes. The first two tests save properties, use getUserId as a barrier, then check the
 * stored typed values, the sent events and the key limit. The next two build SessionState and
 * DataRegistry over an AndroidLocalStore to check key rules, snapshot ids, persistence and change
 * listeners; the last checks parseValueWithDataType's type prefixes.
 */
package com.jallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.configuration.AbxFacade;
import io.selvedex.sdk.core.LifecycleHandler;
import io.selvedex.sdk.core.SessionState;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.localstore.AndroidLocalStore;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UserPropertiesTest {

    /**
     * A fresh id per test instance, so login ids left by earlier tests in the run cannot match.
     */
    private final String uid = "u" + System.nanoTime();
    /**
     * The facade of the TestApp that Robolectric creates for this test.
     */
    private final AbxFacade facade = ((MainApplication) RuntimeEnvironment.getApplication()).facade;

    /** Runs after the commands submitted before it. */
    private String userId() throws InterruptedException {
        AtomicReference<String> id = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Blocks until the SDK answers, and fails the test after ten seconds without an answer.
        facade.getUserId(result -> result.onSuccess(value -> { id.set(value); done.countDown(); }));
        assertTrue("getUserId not answered", done.await(10, TimeUnit.SECONDS));
        return id.get();
    }

    @Test
    public void savedPropertiesAreKeptReadAndClearedAndAChangeIsLogged() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        facade.saveUserProperty(new JSONObject().put("user_id", uid).put("age", 30));
        // The identical save is repeated; the count of change events checked below covers both
        // calls.
        facade.saveUserProperty(new JSONObject().put("user_id", uid).put("age", 30));
        facade.saveUserPropertyWithoutEvent(new JSONObject().put("level", 2.5));
        facade.saveCi(new JSONObject().put("phone", "010"));
        facade.event(uid + "_mark");

        // This read waits for all five commands above, so the asserts after it see their results.
        assertEquals(uid, userId());
        Map<String, Object> properties = facade.getCurrentUserPropertyModel().properties;
        Map<String, Object> expected = new HashMap<>();
        // Values are stored with a type prefix: the int 30 becomes "long:30", and the CI field
        // phone is stored under abxwalterci_phone.
        expected.put("user_id", "string:" + uid);
        expected.put("age", "long:30");
        expected.put("level", "double:2.5");
        expected.put("abxwalterci_phone", "string:010");
        assertEquals(expected, properties);
        // Login ids are matched by the raw value, not by the prefixed form stored.
        assertTrue(facade.isLoginIdExist(uid));
        assertFalse(facade.isLoginIdExist("string:" + uid));

        // The event helpers come from EventsTest; the marked event must carry the CI property in
        // its user_properties.
        assertTrue(EventsTest.flush(facade).isSucceeded());
        JSONObject mark = EventsTest.sent(uid + "_mark").get(0);
        assertEquals("string:010", mark.getJSONObject("user_properties").getString("abxwalterci_phone"));
        int changes = 0;
        for (JSONObject event : EventsTest.sent("user_property_changed")) {
            // Counts only change events whose properties hold this test's uid, ignoring those from
            // other tests.
            changes += event.getJSONObject("user_properties").optString("user_id").equals("string:" + uid) ? 1 : 0;
        }
        assertEquals(2, changes);

        facade.clearUserProperties();
        // After clearing, the user id reads as an empty string, not null.
        assertEquals("", userId());
        assertTrue(facade.getCurrentUserPropertyModel().properties.isEmpty());
        assertFalse(facade.isLoginIdExist(uid));
    }

    @Test
    public void savesStopAtTheMaxPropertyKeys() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        int max = facade.getPropertyMaxSize();
        JSONObject many = new JSONObject();
        // Puts max + 1 keys, k0 to kmax, one more than the limit allows.
        for (int i = 0; i <= max; i++) {
            many.put("k" + i, i);
        }
        facade.saveUserProperty(many);
        // the limit counts what is held when the call is made
        userId();
        facade.saveUserPropertyWithoutEvent(new JSONObject().put("user_id", uid));
        facade.saveCi(new JSONObject().put("phone", "010"));
        userId();
        // Ends at exactly max keys, and the later user_id save adds nothing.
        assertEquals(max, facade.getCurrentUserPropertyModel().properties.size());
        assertFalse(facade.getCurrentUserPropertyModel().properties.containsKey("user_id"));
    }

    @Test
    public void sessionStateKeyRulesRemovalAndStoredSnapshot() {
        // Built directly over the app's local store, without the facade.
        AndroidLocalStore store = new AndroidLocalStore(RuntimeEnvironment.getApplication());
        AtomicInteger warnings = new AtomicInteger();
        LifecycleHandler handler = new LifecycleHandler() {
            public void reportError(String message) {
                // Any error fails the test; warnings are only counted.
                throw new AssertionError(message);
            }

            public void reportWarning(String message) {
                warnings.incrementAndGet();
            }
        };
        DataRegistry registry = new DataRegistry(store, handler);
        SessionState state = new SessionState(store, handler, registry);
        // Fifty characters: k123456789 five times.
        String fifty = "k123456789k123456789k123456789k123456789k123456789";
        EventCheck check = new EventCheck();
        check.put("", "string:empty");
        check.put("dash-key", "string:a");
        check.put(fifty, "long:50");
        check.put(fifty + "x", "long:51");
        check.put("Upper", "string:b");
        check.put("sp ace", "string:c");
        check.put("ns:key_9", "boolean:true");
        assertTrue(state.applyCommands(check));
        // Five warnings: the empty key, the 51-character key, "Upper" and "sp ace" are dropped,
        // and dash-key is kept as dash_key.
        assertEquals(5, warnings.get());
        // The snapshot id stored in the registry must equal the one in the in-memory snapshot.
        String snapshot = registry.getString(PreferenceKey.STRING_USER_SNAPSHOT_ID, null);
        Map<String, Object> expected = new HashMap<>();
        expected.put("dash_key", "string:a");
        expected.put(fifty, "long:50");
        expected.put("ns:key_9", "boolean:true");
        assertEquals(expected, state.getSnapshot().properties);
        assertEquals(snapshot, state.getSnapshot().snapshotId);

        check.put("dash_key", "string:a");
        // Setting a value already held returns false and leaves the stored snapshot id unchanged.
        assertFalse(state.applyCommands(check));
        assertEquals(snapshot, registry.getString(PreferenceKey.STRING_USER_SNAPSHOT_ID, null));

        check.commandUnits.offer(new EventCheck.CommandUnit("dash_key", null, EventCheck.CommandType.REMOVE));
        check.commandUnits.offer(new EventCheck.CommandUnit("missing", null, EventCheck.CommandType.REMOVE));
        // True because dash_key is removed; removing the absent key "missing" alone changes
        // nothing.
        assertTrue(state.applyCommands(check));
        expected.remove("dash_key");
        // A new SessionState over the same store reads back the removal, so it was persisted.
        assertEquals(expected, new SessionState(store, handler, registry).getSnapshot().properties);
        check.commandUnits.offer(new EventCheck.CommandUnit("missing", null, EventCheck.CommandType.REMOVE));
        // Removing only a key that is not held returns false.
        assertFalse(state.applyCommands(check));
    }

    @Test
    public void dataRegistryValuesSurviveANewInstanceAndListenersHearOnlyChanges() {
        AndroidLocalStore store = new AndroidLocalStore(RuntimeEnvironment.getApplication());
        LifecycleHandler handler = new LifecycleHandler() {
            public void reportError(String message) {
                throw new AssertionError(message);
            }

            public void reportWarning(String message) {
                // Warnings fail this test too, so none of the puts below may warn.
                throw new AssertionError(message);
            }
        };
        DataRegistry registry = new DataRegistry(store, handler);
        AtomicInteger changes = new AtomicInteger();
        registry.addListener(PreferenceKey.DOUBLE_LOCATION_LAT, (old, now) -> changes.incrementAndGet());
        registry.put(new PreferenceEntry(PreferenceKey.DOUBLE_LOCATION_LAT, 1.5, 5, "t", true));
        // Listeners stay silent while listenersEnabled is false, even for a new value.
        assertEquals(0, changes.get());
        registry.listenersEnabled = true;
        registry.put(new PreferenceEntry(PreferenceKey.DOUBLE_LOCATION_LAT, 1.5, 5, "t", true));
        registry.put(new PreferenceEntry(PreferenceKey.DOUBLE_LOCATION_LAT, 2.5, 5, "t", true));
        registry.put(new PreferenceEntry(PreferenceKey.DOUBLE_LOCATION_LAT, 2.5, 5, "t", true));
        // Of 1.5 (unchanged), 2.5 (changed) and 2.5 again, only the change calls the listener.
        assertEquals(1, changes.get());
        registry.put(new PreferenceEntry(PreferenceKey.LONG_POP_UP_STOP_FLAG, 7L, 5, "t", true));
        registry.put(new PreferenceEntry(PreferenceKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, true, 5, "t", true));
        registry.put(new PreferenceEntry(PreferenceKey.STRING_IDFA, "p", 5, "t", true));
        registry.commit();
        // Putting null and committing makes the reopened registry read null for STRING_IDFA.
        registry.put(new PreferenceEntry(PreferenceKey.STRING_IDFA, null, 5, "t", true));
        registry.put(new PreferenceEntry(PreferenceKey.STRING_IDFV, "u1", 5, "t", true));
        registry.commit();
        registry.put(new PreferenceEntry(PreferenceKey.STRING_IGAW_ID, "pending", 5, "t", true));

        // A second registry reads only committed values: STRING_IGAW_ID was put without a commit
        // and reads as null.
        DataRegistry reopened = new DataRegistry(store, handler);
        assertEquals(2.5, reopened.getDouble(PreferenceKey.DOUBLE_LOCATION_LAT, 0), 0);
        assertEquals(7L, reopened.getLong(PreferenceKey.LONG_POP_UP_STOP_FLAG));
        assertTrue(reopened.getBoolean(PreferenceKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, false));
        assertNull(reopened.getString(PreferenceKey.STRING_IDFA, null));
        assertEquals("u1", reopened.getString(PreferenceKey.STRING_IDFV, null));
        assertNull(reopened.getString(PreferenceKey.STRING_IGAW_ID, null));
    }

    @Test
    public void parseValueWithDataTypePrefixesEveryValue() throws Exception {
        JSONObject input = new JSONObject("{\"s\":\"x\",\"i\":1,\"l\":12345678901,\"d\":1.5,\"b\":false,"
                + "\"n\":null,\"o\":{\"i\":2},\"a\":[\"y\",3]}");
        JSONObject out = CommonUtils.parseValueWithDataType(input, CommonUtils.FixType.PREFIX);
        // Integers of any size get "long:", fractions "double:", booleans "boolean:"; JSON null
        // stays null, and nested objects and arrays are prefixed element by element.
        assertEquals("string:x", out.get("s"));
        assertEquals("long:1", out.get("i"));
        assertEquals("long:12345678901", out.get("l"));
        assertEquals("double:1.5", out.get("d"));
        assertEquals("boolean:false", out.get("b"));
        assertTrue(out.isNull("n"));
        assertEquals("long:2", out.getJSONObject("o").get("i"));
        assertEquals("[\"string:y\",\"long:3\"]", out.getJSONArray("a").toString());
    }
}
