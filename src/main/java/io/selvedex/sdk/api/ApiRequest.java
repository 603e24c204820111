package io.selvedex.sdk.api;

import io.selvedex.sdk.domain.model.ActionHistoryApiModel;
import io.selvedex.sdk.domain.model.ActionHistoryRequestModel;
import io.selvedex.sdk.domain.model.DeeplinkQuery;
import io.selvedex.sdk.domain.model.DfnIdModel;
import io.selvedex.sdk.domain.model.GdprModel;
import io.selvedex.sdk.domain.model.InAppMessageRequestModel;
import io.selvedex.sdk.domain.model.InitEventModel;

import java.util.Map;

/**
 * The request factory: turns a request model into a network.ApiRequest for its URL.
 * ComponentRegistry.getApiConnection gives a new one on every call.
 */
public interface ApiRequest {

    /** Headers for the requests built after this call. */
    ApiRequest withHeaders(Map<String, String> headers);

    /**
     * Each method only makes a request object; nothing here sends it.
     */
    io.selvedex.sdk.network.ApiRequest build(InAppMessageRequestModel model);

    io.selvedex.sdk.network.ApiRequest build(InitEventModel model);

    io.selvedex.sdk.network.ApiRequest build(DfnIdModel model);

    io.selvedex.sdk.network.ApiRequest build(GdprModel model);

    io.selvedex.sdk.network.ApiRequest build(ActionHistoryRequestModel model);

    /**
     * The one method that builds a DELETE instead of a POST.
     */
    io.selvedex.sdk.network.ApiRequest buildDeleteRequest(ActionHistoryApiModel model);

    /**
     * The one method that builds a GET; its parameters go in the query string, not a body.
     */
    io.selvedex.sdk.network.ApiRequest getDeferredDeeplink(DeeplinkQuery query);
}
