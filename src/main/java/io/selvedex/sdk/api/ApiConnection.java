/*
 * Each build method pairs a model with a URL and an HTTP method and goes through create. create
 * turns the model into JSON only at that point and attaches the current headers and the registry.
 * The init and delete requests use the model's own endpoint. The deferred deeplink lookup is the
 * one GET, with its parameters in the query string and no body.
 */
package io.selvedex.sdk.api;

import android.content.Context;

import io.selvedex.sdk.domain.model.ActionHistoryApiModel;
import io.selvedex.sdk.domain.model.ActionHistoryRequestModel;
import io.selvedex.sdk.domain.model.DeeplinkQuery;
import io.selvedex.sdk.domain.model.DfnIdModel;
import io.selvedex.sdk.domain.model.GdprModel;
import io.selvedex.sdk.domain.model.InAppMessageRequestModel;
import io.selvedex.sdk.domain.model.InitEventModel;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the requests to the URLs in {@link ApiUrls}: models go as the JSON body of a POST, a
 * "%s" of a URL takes the stored app key. The requests carry the registry, so the config URL
 * keeps its short timeouts.
 */
public class ApiConnection implements ApiRequest {

    public DataRegistry dataRegistry;
    public Context context;
    /**
     * Starts empty, so requests built before any withHeaders call carry no extra headers.
     */
    public Map<String, String> headers = new HashMap<>();

    public ApiConnection(DataRegistry dataRegistry, Context context) {
        this.dataRegistry = dataRegistry;
        this.context = context;
    }

    @Override
    public ApiRequest withHeaders(Map<String, String> headers) {
        // Copies the caller's map, so later changes to it do not reach the requests; every build
        // after this call uses the copy.
        this.headers = new HashMap<>(headers);
        return this;
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(InAppMessageRequestModel model) {
        return create(ApiUrls.inAppMessageUrl, HttpConnectionUtils.RequestMethod.POST, model::getJson);
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(InitEventModel model) {
        return create(model.getEndpoint(), HttpConnectionUtils.RequestMethod.POST, model::getJson);
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(DfnIdModel model) {
        return create(String.format(ApiUrls.drworksUrl, dataRegistry.getString(PreferenceKey.STRING_APPKEY, null)),
                HttpConnectionUtils.RequestMethod.POST, model::getJson);
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(GdprModel model) {
        return create(ApiUrls.gdprRequestUrl, HttpConnectionUtils.RequestMethod.POST, model::getJson);
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest build(ActionHistoryRequestModel model) {
        return create(ApiUrls.actionHistoryListUrl, HttpConnectionUtils.RequestMethod.POST, model::getJson);
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest buildDeleteRequest(ActionHistoryApiModel model) {
        return create(model.getEndpoint(), HttpConnectionUtils.RequestMethod.DELETE, model::getJson);
    }

    @Override
    public io.selvedex.sdk.network.ApiRequest getDeferredDeeplink(DeeplinkQuery query) {
        String url;
        try {
            // The app key comes from the query, not the registry, and os and adid are URL-encoded;
            // for example os "android 13" becomes "android+13".
            url = String.format(ApiUrls.deferredDeeplinkUrl, query.appKey)
                    + "?os=" + URLEncoder.encode(query.os, "UTF-8")
                    + "&adid=" + URLEncoder.encode(query.adId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        return new io.selvedex.sdk.network.ApiRequest(url, HttpConnectionUtils.RequestMethod.GET, headers, null, dataRegistry);
    }

    private io.selvedex.sdk.network.ApiRequest create(String url, HttpConnectionUtils.RequestMethod method, JsonBody body) {
        try {
            return new io.selvedex.sdk.network.ApiRequest(url, method, headers, body.getJson().toString(), dataRegistry);
        } catch (JSONException e) {
            // A JSONException from a model becomes unchecked here, so the build methods need not
            // declare it; the URL in the message tells which request failed.
            throw new IllegalArgumentException("The request body for " + url + " cannot be made", e);
        }
    }

    /**
     * Used instead of a plain supplier because getJson throws the checked JSONException.
     */
    private interface JsonBody {
        JSONObject getJson() throws JSONException;
    }
}
