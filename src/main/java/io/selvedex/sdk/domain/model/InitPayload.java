/*
 * Holds the device ids and push settings that initialize, restart and delete requests send as
 * their payload. Its fields are public and mutable, and getJson reads them only when it is called,
 * writing each under a fixed snake_case key.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ids and push settings of the device that initialize, restart and delete requests carry.
 */
public class InitPayload {

    public String adid;
    public String gaid;
    public String uuid;
    public String idfa;
    public String idfv;
    public String igawId;
    public String dfnId;
    /**
     * Sent as ad_id_opt_out, which is a primitive and so is always present in the JSON, unlike the
     * string ids.
     */
    public boolean adIdOptOut;
    public String deviceId;
    public String registrationId;
    public boolean isPushEnable;
    /** Every caller passes false. */
    public boolean isTestDevice;

    public InitPayload(String adid, String gaid, String uuid, String idfa, String idfv, String igawId, String dfnId,
                       boolean adIdOptOut, String deviceId, String registrationId, boolean isPushEnable,
                       boolean isTestDevice) {
        this.adid = adid;
        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.dfnId = dfnId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.isPushEnable = isPushEnable;
        this.isTestDevice = isTestDevice;
    }

    /**
     * The string ids are written with put, which drops the key for a null value. With a null
     * registrationId the payload has no registration_id key at all, while ad_id_opt_out,
     * push_enable and is_test_device are always written.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("adid", adid);
        json.put("gaid", gaid);
        json.put("uuid", uuid);
        json.put("idfa", idfa);
        json.put("idfv", idfv);
        // The Java name igawId maps to the key igaw_id, and dfnId below to dfn_id.
        json.put("igaw_id", igawId);
        json.put("dfn_id", dfnId);
        json.put("ad_id_opt_out", adIdOptOut);
        json.put("device_id", deviceId);
        json.put("registration_id", registrationId);
        json.put("push_enable", isPushEnable);
        json.put("is_test_device", isTestDevice);
        return json;
    }
}
