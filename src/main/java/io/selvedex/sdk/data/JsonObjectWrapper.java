package io.selvedex.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject parsed from stored JSON text.
 */
public class JsonObjectWrapper extends JSONObject {

    /**
     * Throws JSONException when the text is not a single JSON object.
     */
    public JsonObjectWrapper(String json) throws JSONException {
        super(json);
    }
}
