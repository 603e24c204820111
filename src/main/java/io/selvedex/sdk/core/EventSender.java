/*
 * send builds one request body from the batch's events, in their order, plus a common block
 * rebuilt on every call from the registry, context and device info. It posts the body and reports
 * whether the server accepted it. EventQueue removes a batch only when this returns true, so a
 * false or a thrown exception leaves the batch at the head of the queue.
 */
package io.selvedex.sdk.core;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.event.EventBuffer;
import io.selvedex.sdk.event.LegacyEvent;
import io.selvedex.sdk.i.CommonModelBuilder;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.network.ApiConnection;
import io.selvedex.sdk.network.ApiRequest;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a batch as one POST to the bulk event URL: {"common": {...}, "evts": [event, ...]}.
 * The EventBuffer's isFlushing flag is set while the request runs.
 */
public class EventSender implements EventTransport {

    public DataRegistry dataRegistry;
    public Context context;
    public DeviceInfo deviceInfo;
    public SdkComponents sdk;

    public EventSender(DataRegistry dataRegistry, Context context, DeviceInfo deviceInfo, SdkComponents sdk) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.sdk = sdk;
    }

    @Override
    public boolean send(LegacyEvent batch) {
        // sdk must be a ComponentRegistry; any other SdkComponents throws ClassCastException here,
        // before the flag is set.
        EventBuffer eventBuffer = ((ComponentRegistry) sdk).getEventBuffer();
        eventBuffer.isFlushing.set(true);
        try {
            JSONArray evts = new JSONArray();
            for (EventModel eventModel : batch.events) {
                evts.put(eventModel.getJson());
            }
            JSONObject body = new JSONObject();
            body.put("common", new CommonModelBuilder(dataRegistry, context, deviceInfo).build().getJson());
            body.put("evts", evts);

            // The stored app key fills the URL's %s; the request has no extra headers and is built
            // without the registry.
            String url = String.format(ApiUrls.eventBulkUrl, dataRegistry.getString(PreferenceKey.STRING_APPKEY, null));
            ApiRequest request = new ApiRequest(url, HttpConnectionUtils.RequestMethod.POST, new HashMap<>(), body.toString());
            boolean accepted = new ApiConnection<>().request(request).isSucceeded();
            AbxLog.d("Event bulk of " + batch.events.size() + (accepted ? " sent" : " not sent"), true);
            return accepted;
        } catch (JSONException e) {
            AbxLog.e(e, true);
            // A batch that cannot be turned into JSON counts as not accepted; other runtime
            // exceptions pass up to EventSubscriber, which logs them.
            return false;
        } finally {
            // Runs on acceptance, refusal and exception alike, so a failed send does not leave the
            // flag set.
            eventBuffer.isFlushing.set(false);
        }
    }
}
