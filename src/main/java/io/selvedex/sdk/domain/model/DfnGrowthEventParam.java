package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.data.JsonObjectWrapper;

/**
 * The "abx:gf:*" parameters that a campaign gives every in_app_message_action event it causes,
 * such as abx:gf:campaign_id or abx:gf:step_id.
 */
public class DfnGrowthEventParam {

    private final JsonObjectWrapper json;

    /**
     * The wrapper is held and handed out as given. Nothing is copied.
     */
    public DfnGrowthEventParam(JsonObjectWrapper json) {
        this.json = json;
    }

    public JsonObjectWrapper getJson() {
        return json;
    }
}
