package io.selvedex.sdk.i;

import android.content.Context;
import android.net.Uri;

import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.core.SessionState;
import io.selvedex.sdk.core.ValueChain;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.domain.model.ActionHistoryApiModel;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.function.ObjectMapper;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preference.PreferenceKey;

/**
 * Builds the delete of action histories on the server. With an action id, the one history with
 * that id and timestamp is deleted; without one, all histories of the id type's owner.
 */
public class ActionHistoryApiBuilder {

    private final DataRegistry dataRegistry;
    private final Context context;
    private final DeviceInfo deviceInfo;
    private final SdkComponents sdk;
    private final ActionHistoryIdType idType;
    private final String actionId;
    private final long timestamp;

    public ActionHistoryApiBuilder(DataRegistry dataRegistry, Context context, DeviceInfo deviceInfo, SdkComponents sdk,
                                   ActionHistoryIdType idType, String actionId, long timestamp) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.sdk = sdk;
        this.idType = idType;
        this.actionId = actionId;
        this.timestamp = timestamp;
    }

    /**
     * The endpoint is ".../actionhistory/{appKey}/user/{user id}" for USER_ID, otherwise (ADID, or
     * no id type as for a single history) ".../actionhistory/{appKey}/device/{ADID}". A single
     * history adds "?history_id={action id}&timestamp={timestamp}".
     */
    public ActionHistoryApiModel build() {
        String appKey = dataRegistry.getString(PreferenceKey.STRING_APPKEY, null);
        String url = idType == ActionHistoryIdType.USER_ID ? ApiUrls.actionHistoryUserUrl : ApiUrls.actionHistoryDeviceUrl;
        // String.format writes a null app key or owner id into the path as the text "null".
        String endpoint = String.format(url, appKey, getOwnerId(dataRegistry, sdk, idType));
        if (actionId != null) {
            // The action id is percent-encoded as a query value and the timestamp is a plain
            // number. For example, id "a b" with 1700 gives "?history_id=a%20b&timestamp=1700".
            endpoint += "?history_id=" + Uri.encode(actionId) + "&timestamp=" + timestamp;
        }

        // The common part is built fresh for each request, so it carries the ids and location
        // stored right now.
        CommonModel commonModel = new CommonModelBuilder(dataRegistry, context, deviceInfo).build();
        return new ActionHistoryApiModel(commonModel, endpoint, actionId, timestamp);
    }

    /**
     * The id of the histories' owner: for USER_ID the user_id user property without its "string:"
     * type prefix (null when it is not set), otherwise the stored ADID.
     */
    static String getOwnerId(DataRegistry dataRegistry, SdkComponents sdk, ActionHistoryIdType idType) {
        if (idType == ActionHistoryIdType.USER_ID) {
            // substring(7) drops the seven characters of "string:", so "string:u42" gives "u42".
            return ValueChain.of(sdk::getSessionState)
                    .map((ObjectMapper<SessionState, String>) sessionState ->
                            ((String) sessionState.getSnapshot().properties.get("user_id")).substring(7))
                    .orElse(null);
        }
        // Every id type other than USER_ID, null included, reads the stored ADID.
        return dataRegistry.getString(PreferenceKey.STRING_ADID, null);
    }
}
