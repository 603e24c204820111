package io.selvedex.sdk.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The server URLs. AbxFacade.setServerMode sets them for the server mode and region in the
 * manifest; the initial values are those it gives for the live mode with no region. A "%s" is
 * filled in by the caller, with the app key first.
 */
public class ApiUrls {

    public static String eventBaseUrl = "https://ap2.event.events-platform.example";
    public static String inAppMessageUrl = "https://iam-api.gf.analytics-platform.example/api/v6/inappmessage/campaigns/get";
    public static String gdprBaseUrl = "https://gdpr.analytics-platform.example";
    public static String webApiBaseUrl = "https://web-api.ap2.gf.events-platform.example";
    /** The server config of an app key; requests to it get the short timeouts. */
    public static String configUrl = "https://static.analytics-platform.example/prod/sdk.config/%s/config.json";

    /**
     * These derived URLs are built once, from the initial base values, when the class loads.
     * Reassigning a base URL later changes none of them unless they are reassigned too.
     */
    public static String gdprRequestUrl = gdprBaseUrl + "/api/opengdpr_requests";
    public static String eventBulkUrl = eventBaseUrl + "/api/v6/event/bulk/%s";
    public static String deferredDeeplinkUrl = eventBaseUrl + "/api/v6/deferred-deeplink/%s";
    /** Where the DFN id of the device is requested. */
    public static String drworksUrl = eventBaseUrl + "/api/v6/drworks/%s";
    public static String actionHistoryListUrl = webApiBaseUrl + "/api/v6/ActionHistory/List";
    /**
     * Takes two values; the app key goes in the first.
     */
    public static String actionHistoryDeviceUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
    public static String actionHistoryUserUrl = webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";

    /**
     * The path of the initialize, restart and delete requests on the event server; the request
     * type goes in their body.
     */
    public static String initPath = "/api/v6/init/%s";
    /**
     * Built from eventBaseUrl at class load, so it also needs reassigning whenever eventBaseUrl
     * changes.
     */
    public static String initUrl = eventBaseUrl + initPath;

    /** Read by setServerMode but not used. */
    public static List<String> urlList = new ArrayList<>();
}
