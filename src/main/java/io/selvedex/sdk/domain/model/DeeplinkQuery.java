package io.selvedex.sdk.domain.model;

/**
 * What the deferred deeplink request asks about: the OS ("and"), the device's ADID and the app
 * key.
 */
public class DeeplinkQuery {

    /**
     * All three are fixed at construction. Asking for another device or app key needs a new query.
     */
    public final String os;
    public final String adId;
    public final String appKey;

    public DeeplinkQuery(String os, String adId, String appKey) {
        this.os = os;
        this.adId = adId;
        this.appKey = appKey;
    }
}
