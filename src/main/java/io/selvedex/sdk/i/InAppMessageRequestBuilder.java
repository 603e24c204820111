/*
 * Assembles the campaigns request only when build runs, not when the builder is made. The common
 * part, checksum, fetch mode and user properties are therefore those current at that moment.
 */
package io.selvedex.sdk.i;

import android.content.Context;

import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.domain.model.InAppMessageRequestModel;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;

import org.json.JSONArray;

/**
 * Builds the in-app message campaigns request: the common part, the stored checksum and fetch
 * mode, the current user properties and the given campaign ids.
 */
public class InAppMessageRequestBuilder {

    public DataRegistry dataRegistry;
    public Context context;
    public DeviceInfo deviceInfo;
    public SdkComponents sdk;
    public JSONArray campaignIds;

    public InAppMessageRequestBuilder(DataRegistry dataRegistry, Context context, DeviceInfo deviceInfo,
                                      SdkComponents sdk, JSONArray campaignIds) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.sdk = sdk;
        this.campaignIds = campaignIds;
    }

    /**
     * A checksum never stored is passed as null, and a fetch mode never stored as -1. The user
     * properties are the session state's snapshot at this moment.
     */
    public InAppMessageRequestModel build() {
        return new InAppMessageRequestModel(new CommonModelBuilder(dataRegistry, context, deviceInfo).build(),
                dataRegistry.getString(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, null),
                dataRegistry.getInt(PreferenceKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1),
                sdk.getSessionState().getSnapshot(),
                campaignIds);
    }
}
