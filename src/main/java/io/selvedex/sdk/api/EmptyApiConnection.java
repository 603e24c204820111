/*
 * Every method ignores the model or query it is given and returns a fresh request from empty.
 * withHeaders discards its headers, so the result never depends on the input or on earlier calls.
 */
package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.model.ActionHistoryApiModel;
import io.selvedex.sdk.domain.model.ActionHistoryRequestModel;
import io.selvedex.sdk.domain.model.DeeplinkQuery;
import io.selvedex.sdk.domain.model.DfnIdModel;
import io.selvedex.sdk.domain.model.GdprModel;
import io.selvedex.sdk.domain.model.InAppMessageRequestModel;
import io.selvedex.sdk.domain.model.InitEventModel;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The factory used when ApiConnection cannot be made. Every request it builds has no URL and
 * method NONE, so sending it fails at once (response code -1) and nothing leaves the device.
 */
public class EmptyApiConnection implements ApiRequest {

    @Override
    public ApiRequest withHeaders(Map<String, String> headers) {
        // Returns itself so a chained call such as withHeaders(...).build(...) still works.
        return this;
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(InAppMessageRequestModel model) {
        return empty();
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(InitEventModel model) {
        return empty();
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(DfnIdModel model) {
        return empty();
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(GdprModel model) {
        return empty();
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(ActionHistoryRequestModel model) {
        return empty();
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest buildDeleteRequest(ActionHistoryApiModel model) {
        return empty();
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest getDeferredDeeplink(DeeplinkQuery query) {
        return empty();
    }

    private static io.selvedex.sdk.network.ApiRequest empty() {
        // Unlike ApiConnection's requests, this one gets no data registry. Each call makes a new
        // request with its own empty header map, so the requests handed out share nothing.
        return new io.selvedex.sdk.network.ApiRequest("", HttpConnectionUtils.RequestMethod.NONE, new HashMap<>(), null);
    }
}
