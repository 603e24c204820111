/*
 * Keeps the user-property map in memory and restores it at construction from the JSON saved under
 * LAST_USER_PROPERTY. applyCommands validates each command key, applies set and remove commands to
 * the map, and rewrites the saved JSON after every command. When anything changed, it records a
 * new snapshot ID through the DataRegistry. getSnapshot pairs a copy of the map with the current
 * snapshot ID, and commit records a new ID and then calls the registry's commit.
 */
package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.EventCheck;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionState implements SessionHelper {

    public io.selvedex.sdk.localstore.LocalStore preferences;
    public LifecycleHandler userState;
    public io.selvedex.sdk.l.DataRegistry eventDispatcher;

    /**
     * Held only in memory. It is rebuilt from LAST_USER_PROPERTY at construction and written back
     * there by applyCommands.
     */
    public HashMap<String, Object> userProperties = new HashMap<>();

    public SessionState(io.selvedex.sdk.localstore.LocalStore preferences, LifecycleHandler userState, io.selvedex.sdk.l.DataRegistry eventDispatcher) {
        this.preferences = preferences;
        this.userState = userState;
        this.eventDispatcher = eventDispatcher;

        String lastUserProperty = preferences.read("LAST_USER_PROPERTY");

        // With no saved value, the map starts empty. If parsing fails part way through, keys read
        // before the failure stay in the map and the error goes to reportError.
        if (lastUserProperty != null) {
            try {
                JSONObject jsonObject = new JSONObject(lastUserProperty);

                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next().toString();
                    Object val = jsonObject.get(key);
                    userProperties.put(key, val);
                }

            } catch (Exception e) {
                userState.reportError(e.toString());
            }
        }
    }

    public Boolean applyCommands(EventCheck eventCheck) {
        boolean needToUpdateSnapshot = false;
        // This is the caller's own queue, not a copy. poll empties it, so the EventCheck has no
        // command units left afterwards.
        Queue<EventCheck.CommandUnit> clearCommandUnits = eventCheck.commandUnits;

        while (!clearCommandUnits.isEmpty()) {
            EventCheck.CommandUnit commandUnit = clearCommandUnits.poll();

            if(commandUnit == null) {
                AbxLog.w("commandUnit is null", true);
                continue;
            }

            //param name의 유효성 검토
            boolean isValid = true;

            //Null or Empty check
            if (CommonUtils.isNullOrEmpty(commandUnit.key)) {
                isValid = false;
                String paramNameNullOrEmptyReason = String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", commandUnit.key);
                userState.reportWarning(paramNameNullOrEmptyReason);
            }

            if (isValid == true) {
                //hyphen check
                if (commandUnit.key.contains("-")) {
                    String paramNameHyphenReason = String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", commandUnit.key);
                    userState.reportWarning(paramNameHyphenReason);
                    // The key is rewritten in place, so later checks and the map see the
                    // underscore form. For example, "user-tier" becomes "user_tier" and passes,
                    // while "User-Tier" becomes "User_Tier" and is then rejected by the pattern
                    // check.
                    commandUnit.key = commandUnit.key.replace('-', '_');
                }

                //Length Check
                if (commandUnit.key.length() > 50) {
                    // Length is checked after the hyphen swap, which does not change length. A key
                    // of 51 characters is dropped.
                    isValid = false;
                    String paramNameLenReason = String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", commandUnit.key);
                    userState.reportWarning(paramNameLenReason);
                }

                //Pattern Check
                if (isValid == true) {
                    // 소문자, 숫자, "_", ":" 만 사용해야합니다.
                    boolean matchPattern = Pattern.matches("^[a-z0-9_:]*$", commandUnit.key);
                    // Only lowercase letters, digits, underscore and colon are allowed. The
                    // pattern would also match an empty key, but empty keys were already rejected
                    // above.
                    if (!matchPattern) {
                        isValid = false;
                        String paramNamePatternReason = String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", commandUnit.key);
                        userState.reportWarning(paramNamePatternReason);
                    }
                }
            }

            if (isValid) {
                // first command type sets the property, second removes it
                switch (commandUnit.type.ordinal()) {
                    // Ordinal 0 sets a value. The map changes only when the key is absent or its
                    // stored value differs, so setting the same value again leaves the flag false.
                    case 0:
                        if (!userProperties.containsKey(commandUnit.key) ||
                                !userProperties.get(commandUnit.key).equals(commandUnit.value)) {
                            userProperties.put(commandUnit.key, commandUnit.value);
                            needToUpdateSnapshot = true;
                        }
                        break;
                    // Ordinal 1 removes a key; removing an absent key does not count as a change.
                    // Any other ordinal does nothing.
                    case 1:
                        if (userProperties.containsKey(commandUnit.key)) {
                            userProperties.remove(commandUnit.key);
                            needToUpdateSnapshot = true;
                        }
                        break;
                }
            }

            // Recording last userproperty to easy loading.
            try {
                // Runs for every polled unit, valid or not, so the saved JSON is rewritten once
                // per command rather than once per call.
                String userSnapshotJsonText = getSnapshot().getJson().toString();
                preferences.write("LAST_USER_PROPERTY", userSnapshotJsonText);
            } catch (JSONException e) {
                userState.reportError(e.toString());
            }
        }

        // At most one new snapshot ID is recorded per call, however many commands changed the map.
        if (needToUpdateSnapshot) {
            recordSnapshot();
        }

        return needToUpdateSnapshot;
    }

    public final void recordSnapshot() {
        // A fresh random ID marks each change. Here it is only put into the registry; commit adds
        // the registry commit on top.
        String newUuid = UUID.randomUUID().toString();
        io.selvedex.sdk.preference.PreferenceEntry preferenceEntry = new io.selvedex.sdk.preference.PreferenceEntry(
                io.selvedex.sdk.preference.PreferenceKey.STRING_USER_SNAPSHOT_ID, newUuid, 5, SessionState.class.getName(), true);
        eventDispatcher.put(preferenceEntry);
    }

    /**
     * Records a new snapshot ID for properties changed from outside applyCommands and persists it.
     */
    public void commit() {
        recordSnapshot();
        eventDispatcher.commit();
    }

    @Override
    public UserProperties getSnapshot() {
        // Shallow copy: later edits to userProperties do not change the returned map, though the
        // value objects are shared.
        HashMap<String, Object> newUserProperties = new HashMap();

        for (String key : userProperties.keySet()) {
            newUserProperties.put(key, userProperties.get(key));
        }

        // Null when no snapshot ID has been recorded yet.
        String uuid = eventDispatcher.getString(io.selvedex.sdk.preference.PreferenceKey.STRING_USER_SNAPSHOT_ID, null);

        return new UserProperties(uuid, newUserProperties);
    }
}
