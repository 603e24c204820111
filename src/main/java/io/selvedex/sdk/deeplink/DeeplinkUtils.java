package io.selvedex.sdk.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.w.SdkStatus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's on/off checks from the stored flags, and reading the deeplink an activity or intent
 * carries.
 */
public class DeeplinkUtils {

    /** Put on an activity's intent once its deeplink is handled, so it is not tracked again. */
    public static final String EXTRA_DEEPLINK_PROCESSED = "abx:deeplink_processed";

    /**
     * True when GDPR forget-me, pause or all-stop is set, or a delete stopped the SDK. The callback
     * runs when forget-me is set but not yet synced with the server.
     */
    public static boolean isSelvedexDisabled(DataRegistry dataRegistry, Runnable onGdprNotSynced) {
        // Forget-me is checked first so its callback runs even when pause or all-stop is also set.
        // The || stops at the first true flag.
        return isGdprForgetMe(dataRegistry, onGdprNotSynced) || isSelvedexPause(dataRegistry) || isSelvedexAllStop(dataRegistry)
                || dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_SDK_STOPPED, false);
    }

    /**
     * Whether GDPR forget-me is set. If it is set but not yet synced, the callback runs first.
     */
    public static boolean isGdprForgetMe(DataRegistry dataRegistry, Runnable onNotSynced) {
        // Only a stored 1 counts as set. 0, a missing key or any other value counts as off, as in
        // the checks below.
        boolean forgetMe = dataRegistry.getLong(PreferenceKey.LONG_GDPR_FORGETME, 0L) == 1;
        if (forgetMe && !isGdprSynced(dataRegistry)) {
            // onNotSynced must not be null whenever forget-me is set and not synced.
            onNotSynced.run();
        }
        return forgetMe;
    }

    public static boolean isGdprSynced(DataRegistry dataRegistry) {
        return dataRegistry.getLong(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 1;
    }

    public static boolean isSelvedexPause(DataRegistry dataRegistry) {
        return dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L) == 1;
    }

    public static boolean isSelvedexAllStop(DataRegistry dataRegistry) {
        return dataRegistry.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0L) == 1;
    }

    /**
     * Writes the stored stop and sync flags to the local store, so the state read next is the one
     * that survives a restart.
     */
    public static void updateSyncState(DataRegistry dataRegistry) {
        AbxLog.d("SDK state : " + SdkStatus.getSdkState(dataRegistry), true);
        dataRegistry.commit();
    }

    public static SdkState getSyncState(DataRegistry dataRegistry) {
        return SdkStatus.getSdkState(dataRegistry);
    }

    /**
     * Whether the buffered events can be sent now: the device has a connected network.
     */
    public static boolean shouldRunFirstOpenTask(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission. A missing
        // ConnectivityManager counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An ACTION_VIEW intent with data whose deeplink has not been handled yet.
     */
    public static boolean isDeeplinkIntent(Intent intent, DataRegistry dataRegistry) {
        // An intent already marked by processDeeplink fails the last check, so a resumed activity
        // does not report the same deeplink twice.
        return intent != null
                && Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null
                && !intent.getBooleanExtra(EXTRA_DEEPLINK_PROCESSED, false);
    }

    public static boolean isDeeplinkLaunch(Activity activity, DataRegistry dataRegistry) {
        return activity != null && isDeeplinkIntent(activity.getIntent(), dataRegistry);
    }

    public static Uri getDeeplinkUri(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        // Null when the intent carries no data.
        return activity.getIntent().getData();
    }

    /**
     * The deeplink's query parameters by name (the first value of each), e.g. "app://item?id=7"
     * gives {id=7}. Empty when there are none or the uri cannot have any.
     */
    public static Map<String, Object> parseDeeplinkParams(String uri) {
        Map<String, Object> params = new LinkedHashMap<>();
        try {
            // A null uri throws here, and an opaque one such as "mailto:x" throws from
            // getQueryParameterNames. Both end in an empty map.
            Uri parsed = Uri.parse(uri);
            // The LinkedHashMap keeps names in the order they appear, and a repeated name keeps
            // its first value.
            for (String name : parsed.getQueryParameterNames()) {
                params.put(name, parsed.getQueryParameter(name));
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        return params;
    }

    /**
     * Marks the deeplink of the activity's intent as handled, so later resumes of the activity do
     * not track it again.
     */
    public static void processDeeplink(Activity activity, String appKey) {
        if (activity == null || activity.getIntent() == null) {
            return;
        }
        // Changes this Intent object in place. A new intent later set on the activity does not
        // carry the extra.
        activity.getIntent().putExtra(EXTRA_DEEPLINK_PROCESSED, true);
        AbxLog.d("deeplink processed : " + activity.getIntent().getData(), true);
    }
}
