package io.selvedex.sdk.device;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own settings: its version and the server config of the app key (pause, all stop,
 * in-app messages, TV attribution), each config value stored as 1 (on) or 0 (off).
 */
public class UserSettings {

    /** The version InitializingState logs. */
    public static final String SDK_VERSION = "2.3.1.8";

    public DataRegistry dataRegistry;
    public Context context;

    public UserSettings(DataRegistry dataRegistry, Context context) {
        this.dataRegistry = dataRegistry;
        this.context = context;
    }

    /**
     * SDK startup procedure: stores the version, then fetches the server config synchronously.
     * The config URL gets the short timeouts; if it cannot be read, the stored values stay.
     */
    public void startup() {
        // Runs before the request, so the version is stored even when the config fetch fails.
        collect();

        String appKey = dataRegistry.getString(PreferenceKey.STRING_APPKEY, null);
        ApiRequest request = new ApiRequest(String.format(ApiUrls.configUrl, appKey),
                HttpConnectionUtils.RequestMethod.GET, new HashMap<>(), null, dataRegistry);
        // Synchronous, so startup blocks for the request and belongs off the main thread.
        new ApiConnection<>().request(request)
                .onSuccess(this::saveConfig)
                .onFailure(throwable -> AbxLog.w("SDK config request failed: " + throwable.getMessage(), true));

        // Runs last, so the version and any config values reach the store together.
        dataRegistry.commit();
    }

    /**
     * Stores the SDK version; a changed version tells SdkController's listener of an upgrade.
     */
    public void collect() {
        dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_SDK_VERSION, SDK_VERSION, 5,
                UserSettings.class.getName(), true));
    }

    private void saveConfig(ApiConnection.ApiConnectionFailure response) {
        try {
            // A body that is not a JSON object throws here, before any value is stored.
            JSONObject config = new JSONObject(response.response);
            putConfig(config, "selvedex_pause", PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE);
            putConfig(config, "selvedex_all_stop", PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP);
            putConfig(config, "in_app_message_active", PreferenceKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE);
            putConfig(config, "tv_attribution_active", PreferenceKey.LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }
    }

    private void putConfig(JSONObject config, String name, PreferenceKey key) {
        // A key missing from the config leaves the stored value as it is.
        if (config.has(name)) {
            // optLong turns the string "1" into 1, and a boolean, a JSON null or non-numeric text
            // into 0. So true is stored as 0, which counts as off.
            dataRegistry.put(new PreferenceEntry(key, config.optLong(name), 5, UserSettings.class.getName(), true));
        }
    }
}
