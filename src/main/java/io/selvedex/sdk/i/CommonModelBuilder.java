/*
 * Gathers what every request body shares into five JSON objects: the app, SDK, identity, device
 * and location parts. Ids and flags are read from the data registry on each build, and device
 * fields come from DeviceInfo. Nothing is cached, so builds made at different moments can carry
 * different values. A JSON failure is logged, and the parts filled so far are still returned.
 */
package io.selvedex.sdk.i;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.device.UserSettings;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the common part of the request bodies from the stored ids and settings and the device
 * data. The location is the one AbxFacade.setLocation stores, with the listening flag of
 * setEnableLocationListening.
 */
public class CommonModelBuilder {

    public DataRegistry dataRegistry;
    public Context context;
    public DeviceInfo deviceInfo;

    public CommonModelBuilder(DataRegistry dataRegistry, Context context, DeviceInfo deviceInfo) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    public CommonModel build() {
        JSONObject appInfo = new JSONObject();
        JSONObject sdkInfo = new JSONObject();
        JSONObject identityInfo = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject locationInfo = new JSONObject();
        try {
            // A string never stored comes back as null. With org.json, put with a null value
            // removes the key, so such a field is left out of the body rather than sent as null.
            appInfo.put("app_key", dataRegistry.getString(PreferenceKey.STRING_APPKEY, null));
            appInfo.put("package_name", deviceInfo.packageName);
            appInfo.put("app_version", deviceInfo.appVersion);

            sdkInfo.put("version", UserSettings.SDK_VERSION);
            sdkInfo.put("os", "and");

            identityInfo.put("adid", dataRegistry.getString(PreferenceKey.STRING_ADID, null));
            identityInfo.put("gaid", dataRegistry.getString(PreferenceKey.STRING_GAID, null));
            identityInfo.put("uuid", dataRegistry.getString(PreferenceKey.STRING_UUID, null));
            identityInfo.put("device_id", dataRegistry.getString(PreferenceKey.STRING_DEVICE_ID, null));
            identityInfo.put("dfn_id", dataRegistry.getString(PreferenceKey.STRING_DFN_ID, null));
            // Boolean flags default to false when never stored, so an unset opt-out or push
            // setting is sent as false, not omitted.
            identityInfo.put("ad_id_opt_out", dataRegistry.getBoolean(PreferenceKey.BOOLEAN_AD_ID_OPT_OUT, false));
            identityInfo.put("registration_id", dataRegistry.getString(PreferenceKey.STRING_REGISTRATION_ID, null));
            identityInfo.put("push_enable", dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE, false));
            identityInfo.put("push_enable_os", dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_PUSH_ENABLE_OS, false));

            device.put("os_version", deviceInfo.osVersion);
            device.put("model", deviceInfo.model);
            device.put("vendor", deviceInfo.vendor);
            device.put("carrier", deviceInfo.carrier);
            device.put("resolution", deviceInfo.resolution);
            device.put("language", CommonUtils.getLanguage(context));
            // The offset includes daylight saving at this instant, and the division truncates. For
            // example, UTC+9 is 32400000 ms / 60000 = 540, and UTC-3:30 is -12600000 / 60000 =
            // -210.
            device.put("timezone_offset_minutes", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);

            // The listening flag is sent even when no location has been set.
            locationInfo.put("listening", dataRegistry.getBoolean(PreferenceKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, false));
            // Only a location that was set is sent.
            String locationId = dataRegistry.getString(PreferenceKey.STRING_LOCATION_LWID, null);
            if (locationId != null) {
                locationInfo.put("lwid", locationId);
                // If only the id was stored, lat and lng fall back to 0.
                locationInfo.put("lat", dataRegistry.getDouble(PreferenceKey.DOUBLE_LOCATION_LAT, 0));
                locationInfo.put("lng", dataRegistry.getDouble(PreferenceKey.DOUBLE_LOCATION_LNG, 0));
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        return new CommonModel(appInfo, sdkInfo, identityInfo, device, locationInfo);
    }
}
