/*
 * Makes the request of an initialize, restart or delete call. The constructor takes the SDK and
 * app parts once, before any refresh. build first refreshes settings and device data, then puts a
 * second, fresh common part into the event JSON, so the two can differ. For INITIALIZE, each build
 * also stores a new datetime, open id and PREV_ID.
 */
package io.selvedex.sdk.i;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.ComponentRegistry;
import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.core.SessionHelper;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.device.UserSettings;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.InitEventModel;
import io.selvedex.sdk.domain.model.InitPayload;
import io.selvedex.sdk.event.Event;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an initialize, restart or delete request from the stored ids. The request goes to the
 * stored app key, as in RepositoryImpl.buildInitEvent; the app key argument is not used for it.
 */
public class InitEventBuilder {

    public UserSettings collector;
    public DeviceInfo deviceInfo;
    public DataRegistry dataRegistry;
    public JSONObject sdkInfo;
    public JSONObject appInfo;
    public Context context;
    public InitEventModel.RequestType requestType;

    /**
     * The components must be a ComponentRegistry; any other SdkComponents fails this cast with
     * ClassCastException.
     */
    public InitEventBuilder(SdkComponents sdk, String appKey, InitEventModel.RequestType requestType) {
        ComponentRegistry componentRegistry = (ComponentRegistry) sdk;
        this.collector = componentRegistry.getUserSettings();
        this.deviceInfo = componentRegistry.getDeviceInfo();
        this.dataRegistry = sdk.getDatabase();
        this.context = sdk.getContext();
        this.requestType = requestType;

        CommonModel commonModel = new CommonModelBuilder(dataRegistry, context, deviceInfo).build();
        this.sdkInfo = commonModel.sdkInfo;
        this.appInfo = commonModel.appInfo;
    }

    public void saveLastOpenId(String lastOpenId) {
        dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_LAST_OPEN_ID, lastOpenId
                , 5
                , InitEventBuilder.class.getName(), true));
    }

    /**
     * An initialize request also carries an init event, whose datetime and open id are stored so
     * that a retry after a failure (RepositoryImpl.buildInitEvent) sends the same event.
     */
    public InitEventModel build() {
        // These run before anything below is read, so the common part built into evtJson sees
        // current data. The sdkInfo and appInfo fields keep their pre-refresh values.
        collector.collect();
        deviceInfo.refresh();

        // One clock reading feeds both the datetime and the open id, so the event's id and time
        // agree.
        long currentTimeMillis = System.currentTimeMillis();
        String datetime = CommonUtils.getCurrentUTCInDBFormat(currentTimeMillis);
        JSONObject evtJson = new JSONObject();
        try {
            evtJson.put("common", new CommonModelBuilder(dataRegistry, context, deviceInfo).build().getJson());

            if (requestType == InitEventModel.RequestType.INITIALIZE) {
                String openId = CommonUtils.randomUUIDWithCurrentTime(currentTimeMillis);
                dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_INIT_RESTART_EVENT_DATETIME, datetime
                        , 5
                        , InitEventBuilder.class.getName(), true));
                saveLastOpenId(openId);
                // Cleared first, so the init event starts a new chain of previous ids.
                dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, null
                        , 5
                        , InitEventBuilder.class.getName(), true));

                EventModelBuilder eventModelBuilder = new EventModelBuilder(new SessionHelper.Default(), dataRegistry);
                // The init event has group "abx", an empty name, no parameters, zero interval and
                // length, and no order numbers. EventModelBuilder therefore gives it the stored
                // session order number and the next event order number. With PREV_ID just cleared,
                // its previous id stays null.
                eventModelBuilder.event = new Event(openId, null, "abx", "", null, 0L, 0L, datetime);
                evtJson.put("evt", eventModelBuilder.build().getJson());
                // Stored only after the event is built, so later events chain from the open id. If
                // building throws a JSONException, this write is skipped and PREV_ID stays
                // cleared.
                dataRegistry.put(new PreferenceEntry(PreferenceKey.STRING_PREV_ID, openId
                        , 5
                        , InitEventBuilder.class.getName(), true));
            }
        } catch (JSONException e) {
            // On a JSON failure the request is still made with whatever evtJson already holds.
            AbxLog.e(e, true);
        }

        // Ids never stored are passed as null, and flags default to false.
        InitPayload payload = new InitPayload(
                dataRegistry.getString(PreferenceKey.STRING_ADID, null),
                dataRegistry.getString(PreferenceKey.STRING_GAID, null),
                dataRegistry.getString(PreferenceKey.STRING_UUID, null),
                dataRegistry.getString(PreferenceKey.STRING_IDFA, null),
                dataRegistry.getString(PreferenceKey.STRING_IDFV, null),
                dataRegistry.getString(PreferenceKey.STRING_IGAW_ID, null),
                dataRegistry.getString(PreferenceKey.STRING_DFN_ID, null),
                dataRegistry.getBoolean(PreferenceKey.BOOLEAN_AD_ID_OPT_OUT, false),
                dataRegistry.getString(PreferenceKey.STRING_DEVICE_ID, null),
                dataRegistry.getString(PreferenceKey.STRING_REGISTRATION_ID, null),
                dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, false),
                false);

        // The same datetime is used in the model and, for INITIALIZE, in the stored init datetime
        // and the event.
        return new InitEventModel(requestType, payload, sdkInfo, appInfo, datetime, evtJson,
                dataRegistry.getString(PreferenceKey.STRING_APPKEY, null));
    }
}
