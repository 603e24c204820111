package io.selvedex.sdk.network;

import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.util.Map;

/**
 * One HTTP request, ready for {@link ApiConnection}. The request factory (api.ApiConnection)
 * builds them from the request models.
 */
public class ApiRequest {

    public final String url;
    public final HttpConnectionUtils.RequestMethod method;
    /**
     * Must not be null: send iterates its entries.
     */
    public final Map<String, String> headers;
    /** The JSON body, or null for a request without a body. */
    public final String body;
    /**
     * Handed to HttpConnectionUtils.createConnection, which gives the config URL of the stored app
     * key its short timeouts; null gives every URL the long ones.
     */
    public final DataRegistry dataRegistry;

    /**
     * No DataRegistry, so every URL gets the long timeouts.
     */
    public ApiRequest(String url, HttpConnectionUtils.RequestMethod method, Map<String, String> headers, String body) {
        this(url, method, headers, body, null);
    }

    public ApiRequest(String url, HttpConnectionUtils.RequestMethod method, Map<String, String> headers, String body,
                      DataRegistry dataRegistry) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        // A non-null body makes send open the output stream and set the JSON UTF-8 Content-Type.
        this.body = body;
        this.dataRegistry = dataRegistry;
    }
}
