package io.selvedex.sdk.tracking;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.DeferredDeeplinkTracker;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the answer to the deferred deeplink request made on first open. The response is
 * {"data": {"deeplink": "<uri>"}}; a deeplink that is there and not empty goes to the
 * DeferredDeeplinkTracker observers.
 */
public class DeferredDeeplinkCallback implements ApiConnection.ApiConnectionCallback {

    public final SessionContext sessionContext;

    public DeferredDeeplinkCallback(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    @Override
    public void onSuccess(String response, int responseCode, Object arg) {
        AbxLog.d("getDeferredDeeplink success!! " + response, true);
        try {
            // optJSONObject gives null when "data" is missing or not an object. Such a response
            // means no deeplink, not an error.
            JSONObject data = new JSONObject(response).optJSONObject("data");
            // optString gives "" for a missing key and the text "null" for a JSON null. Both end
            // as no deeplink here.
            String deeplink = (data != null) ? CommonUtils.convertNullStringToNull(data.optString("deeplink")) : null;
            if (CommonUtils.isNullOrEmpty(deeplink)) {
                AbxLog.d("No deferred deeplink", true);
                return;
            }
            DeferredDeeplinkTracker.Holder.INSTANCE.track(deeplink);
        } catch (JSONException e) {
            // Only a response that is not valid JSON gets here. It is logged and nothing is
            // tracked.
            AbxLog.w(e, true);
        }
    }

    @Override
    public void onFailure(int responseCode, Object arg) {
        // A failed request is only logged and is not retried here.
        AbxLog.d("getDeferredDeeplink failed!! " + "responseCode : " + responseCode, true);
    }
}
