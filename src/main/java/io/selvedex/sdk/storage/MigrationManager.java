/*
 * Moves legacy user properties into the current property store while keeping the total number of
 * keys at or below config.maxPropertyKeys. Both methods take a snapshot of the store, parse the
 * incoming values, and collect the accepted entries in an EventCheck. They then apply that batch
 * in a single applyCommands call after the loop. addNewUserProperties only fills in keys that are
 * missing; addUserProperties also overwrites keys that already exist.
 */
package io.selvedex.sdk.storage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.event.EventFilter;
import io.selvedex.sdk.core.EventQueue;
import io.selvedex.sdk.core.SessionState;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationManager {
    public SessionState userPropertyStore;
    public DataRegistry dataRegistry;
    public LegacyDataSource legacyStorage;
    public EventQueue eventQueue;
    public EventFilter config;

    public MigrationManager(DataRegistry dataRegistry, SessionState userPropertyStore, LegacyDataSource legacyStorage, EventQueue eventQueue, EventFilter config) {
        this.dataRegistry = dataRegistry;
        this.userPropertyStore = userPropertyStore;
        this.legacyStorage = legacyStorage;
        this.eventQueue = eventQueue;
        this.config = config;
    }

    public final void addNewUserProperties(JSONObject val) {
        try {
            final EventCheck eventCheck = new EventCheck();
            final UserProperties props = userPropertyStore.getSnapshot();
            // The input is truncated to the key limit and parsed by data type before any counting
            // starts.
            val = CommonUtils.parseValueWithDataType(CommonUtils.truncate(val, config.maxPropertyKeys),
                    CommonUtils.FixType.PREFIX);
            Iterator<String> keys = val.keys();
            // Counting starts from the number of properties already stored. For example, with a
            // limit of 100 and 98 stored keys, at most 2 incoming keys are accepted.
            int keysSet = props.properties.size();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (keysSet >= config.maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.maxPropertyKeys, true);
                    break;
                } else {
                    // Existing keys are skipped and not counted, so they are never overwritten
                    // here.
                    if (!props.properties.containsKey(key)) {
                        eventCheck.put(key, val.get(key));
                        keysSet++;
                    }
                }
            }
            // Runs only after the loop. A JSONException during parsing or the loop therefore skips
            // this call, and nothing is applied.
            userPropertyStore.applyCommands(eventCheck);
        } catch (JSONException e) {
           AbxLog.e(e, true);
        }
    }

    public final void addUserProperties(JSONObject val) {
        try {
            final EventCheck eventCheck = new EventCheck();
            final UserProperties props = userPropertyStore.getSnapshot();
            val = CommonUtils.parseValueWithDataType(CommonUtils.truncate(val, config.maxPropertyKeys),
                    CommonUtils.FixType.PREFIX);
            Iterator<String> keys = val.keys();
            // Every accepted key adds to the count, even one that replaces an existing key. At the
            // limit, for example 10 of 10 stored, the loop breaks at once and even overwrites are
            // dropped.
            int keysSet = props.properties.size();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (keysSet >= config.maxPropertyKeys) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.maxPropertyKeys, true);
                    break;
                } else {
                    eventCheck.put(key, val.get(key));
                    keysSet++;
                }
            }
            userPropertyStore.applyCommands(eventCheck);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
    }
}
