/*
 * Holds the arguments of an action history list call. On build it pairs them with the common
 * request part and the owner id. That id is looked up at build time, so a user id or ADID stored
 * after construction is the one sent.
 */
package io.selvedex.sdk.i;

import android.content.Context;

import io.selvedex.sdk.core.SdkComponents;
import io.selvedex.sdk.device.DeviceInfo;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.ActionHistoryRequestModel;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.l.DataRegistry;

import java.util.List;

/**
 * Builds the action history list request for the owner the id type names (see
 * {@link ActionHistoryApiBuilder#getOwnerId}).
 */
public class ActionHistoryRequestBuilder {

    private final DataRegistry dataRegistry;
    private final Context context;
    private final DeviceInfo deviceInfo;
    private final SdkComponents sdk;
    private final ActionHistoryIdType idType;
    private final List<String> ids;
    private final int page;
    private final int pageSize;
    private final long timestamp;

    public ActionHistoryRequestBuilder(DataRegistry dataRegistry, Context context, DeviceInfo deviceInfo, SdkComponents sdk,
                                       ActionHistoryIdType idType, List<String> ids, int page, int pageSize, long timestamp) {
        this.dataRegistry = dataRegistry;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.sdk = sdk;
        this.idType = idType;
        this.ids = ids;
        this.page = page;
        this.pageSize = pageSize;
        this.timestamp = timestamp;
    }

    /**
     * The common part is built fresh on each call, so ids and settings stored after construction
     * are included. The ids, page, page size and timestamp pass through unchanged.
     */
    public ActionHistoryRequestModel build() {
        CommonModel commonModel = new CommonModelBuilder(dataRegistry, context, deviceInfo).build();
        return new ActionHistoryRequestModel(commonModel, idType, ActionHistoryApiBuilder.getOwnerId(dataRegistry, sdk, idType),
                ids, page, pageSize, timestamp);
    }
}
