/*
 * Keeps one in-app message campaign, parsing its JSON text columns once in the constructor into
 * objects and arrays. The getters then read single keys out of those parsed values through the
 * text, action and button helpers, each giving null when any level is missing, so a caller never
 * handles a JSONException. The image bitmaps, their URLs, their download flags and the image click
 * action can change after construction through setters. The constructor also derives
 * growthEventParam from externalAttr.
 */
package io.selvedex.sdk.domain.model;

import android.graphics.Bitmap;

import io.selvedex.sdk.data.JsonObjectWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app message campaign as stored from the campaigns response. The JSON columns are parsed
 * here: contents text {"title", "title_color", "body", "body_color", "align"}, contents buttons
 * [{"text", "text_color", "border_color", "bg_color", "action"}], sticky banner option
 * {"align", "action"}, scrollable image option {"align"}; every action, like the image click
 * action, is {"id", "type", "arg"}.
 */
public class DfnInAppMessage {

    private final String campaignId;
    private final String type;
    private final String layout;
    /**
     * The portrait bitmap, its URL and its download flag are the only fields besides their
     * landscape counterparts and the click action that setters can change after construction. The
     * flag is a Boolean, so it may be null as well as true or false.
     */
    private Bitmap portraitImage;
    private String portraitImageURL;
    private Boolean isPortraitImageDownloaded;
    private Bitmap landscapeImage;
    private String landscapeImageURL;
    private Boolean isLandscapeImageDownloaded;
    /**
     * Not final: setImageClickAction replaces it by parsing a new string.
     */
    private JSONObject imageClickAction;
    private final String bgColor;
    private final String overlayColor;
    /**
     * Parsed once from the constructor's string; null when that string was null or not a valid
     * JSON object.
     */
    private final JSONObject contentsText;
    /**
     * Null when the buttons string was null or not a valid JSON array; getNumberOfButtons then
     * reports 0.
     */
    private final JSONArray contentsButtons;
    private final String defaultCloseButtonColor;
    private final String defaultCloseButtonBgColor;
    private final JSONObject stickyBannerOption;
    private final JSONObject scrollableImageOption;

    public final long startDateTime;
    public final long endDateTime;
    public final String externalAttr;
    public final String extConfig;
    /** {"per_session", "per_day", "total"}, 0 meaning no cap; null when the campaign has none. */
    public final JSONObject frequencyCap;

    /** Parsed from externalAttr, the campaign's "abx:gf:*" event parameters; null without them. */
    public DfnGrowthEventParam growthEventParam;

    public DfnInAppMessage(String campaignId, String type, String layout,
                           Bitmap portraitImage, String portraitImageURL, Boolean isPortraitImageDownloaded,
                           Bitmap landscapeImage, String landscapeImageURL, Boolean isLandscapeImageDownloaded,
                           String imageClickAction, String bgColor, String overlayColor,
                           String contentsText, String contentsButtons,
                           String defaultCloseButtonColor, String defaultCloseButtonBgColor,
                           String stickyBannerOption, String scrollableImageOption,
                           long startDateTime, long endDateTime, String externalAttr, String extConfig,
                           JSONObject frequencyCap) {
        this.campaignId = campaignId;
        this.type = type;
        this.layout = layout;
        this.portraitImage = portraitImage;
        this.portraitImageURL = portraitImageURL;
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
        this.landscapeImage = landscapeImage;
        this.landscapeImageURL = landscapeImageURL;
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;
        // A malformed JSON string leaves the field null instead of failing the construction of the
        // whole message.
        this.imageClickAction = parseObject(imageClickAction);
        this.bgColor = bgColor;
        this.overlayColor = overlayColor;
        this.contentsText = parseObject(contentsText);
        this.contentsButtons = parseArray(contentsButtons);
        this.defaultCloseButtonColor = defaultCloseButtonColor;
        this.defaultCloseButtonBgColor = defaultCloseButtonBgColor;
        this.stickyBannerOption = parseObject(stickyBannerOption);
        this.scrollableImageOption = parseObject(scrollableImageOption);
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.externalAttr = externalAttr;
        this.extConfig = extConfig;
        this.frequencyCap = frequencyCap;
        // A null externalAttr gives no parameters, and a JSONException while wrapping it is caught
        // and also gives null.
        try {
            this.growthEventParam = externalAttr == null ? null
                    : new DfnGrowthEventParam(new JsonObjectWrapper(externalAttr));
        } catch (JSONException e) {
            this.growthEventParam = null;
        }
    }

    /**
     * Turns a column into an object. A null string gives null, and so does text that is not an
     * object: "[1]" makes the JSONObject constructor throw, which is caught here.
     */
    private static JSONObject parseObject(String json) {
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The array counterpart of parseObject: null in gives null, and text that is not a JSON array
     * gives null.
     */
    private static JSONArray parseArray(String json) {
        try {
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The text under key, or null when the object or the key is missing. */
    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so both give null.
        // Any other value comes back as its text, so a number 5 under the key is returned as "5".
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    private static JSONObject action(JSONObject json) {
        // Returns the nested "action" object, or null when the outer object is null or its
        // "action" value is missing or not an object.
        return json == null ? null : json.optJSONObject("action");
    }

    private JSONObject button(int i) {
        // optJSONObject returns null for an index out of range or an entry that is not an object,
        // so asking for button 3 of a two-button message gives null rather than throwing.
        return contentsButtons == null ? null : contentsButtons.optJSONObject(i);
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public Bitmap getPortraitImage() {
        return portraitImage;
    }

    public void setPortraitImage(Bitmap portraitImage) {
        this.portraitImage = portraitImage;
    }

    public String getPortraitImageURL() {
        return portraitImageURL;
    }

    public void setPortraitImageURL(String portraitImageURL) {
        this.portraitImageURL = portraitImageURL;
    }

    public Boolean getIsPortraitImageDownloaded() {
        return isPortraitImageDownloaded;
    }

    public void setIsPortraitImageDownloaded(Boolean isPortraitImageDownloaded) {
        this.isPortraitImageDownloaded = isPortraitImageDownloaded;
    }

    public Bitmap getLandscapeImage() {
        return landscapeImage;
    }

    public void setLandscapeImage(Bitmap landscapeImage) {
        this.landscapeImage = landscapeImage;
    }

    public String getLandscapeImageURL() {
        return landscapeImageURL;
    }

    public void setLandscapeImageURL(String landscapeImageURL) {
        this.landscapeImageURL = landscapeImageURL;
    }

    public Boolean getIsLandscapeImageDownloaded() {
        return isLandscapeImageDownloaded;
    }

    public void setIsLandscapeImageDownloaded(Boolean isLandscapeImageDownloaded) {
        this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;
    }

    public void setImageClickAction(String imageClickAction) {
        // A null or malformed string clears the action, after which every image click getter
        // returns null.
        this.imageClickAction = parseObject(imageClickAction);
    }

    /** @return null when the image has no click action */
    public String getImageClickActionId() {
        // Reads the "id" key of the image click action; with {"id": "b1"} it returns "b1".
        return text(imageClickAction, "id");
    }

    public String getImageClickActionType() {
        return text(imageClickAction, "type");
    }

    public String getImageClickActionArg() {
        return text(imageClickAction, "arg");
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getOverlayColor() {
        return overlayColor;
    }

    public String getTitleText() {
        return text(contentsText, "title");
    }

    public String getTitleTextColor() {
        return text(contentsText, "title_color");
    }

    public String getBodyText() {
        return text(contentsText, "body");
    }

    public String getBodyTextColor() {
        return text(contentsText, "body_color");
    }

    /** @return "center", "right" or "left" */
    public String getTextAlign() {
        return text(contentsText, "align");
    }

    public int getNumberOfButtons() {
        // Zero when the buttons column was null or unparsable, so a loop from 0 to this count
        // never reaches button with a missing array.
        return contentsButtons == null ? 0 : contentsButtons.length();
    }

    public String getButtonText(int i) {
        return text(button(i), "text");
    }

    public String getButtonTextColor(int i) {
        return text(button(i), "text_color");
    }

    public String getButtonBorderColor(int i) {
        return text(button(i), "border_color");
    }

    public String getButtonBackgroundColor(int i) {
        return text(button(i), "bg_color");
    }

    public String getButtonActionID(int i) {
        // Chains three lookups: the button at i, its "action" object, then "id". A missing button,
        // a button without an action or an action without an id all end in null.
        return text(action(button(i)), "id");
    }

    public String getButtonActionType(int i) {
        return text(action(button(i)), "type");
    }

    public String getButtonActionArgument(int i) {
        return text(action(button(i)), "arg");
    }

    public String getDefaultCloseButtonColor() {
        return defaultCloseButtonColor;
    }

    public String getDefaultCloseButtonBgColor() {
        return defaultCloseButtonBgColor;
    }

    /** @return "top", or anything else for the bottom */
    public String getStickyBannerAlign() {
        return text(stickyBannerOption, "align");
    }

    public String getStickyBannerClickActionType() {
        // The banner's click action sits under "action" inside the sticky banner option, read the
        // same way as a button's action.
        return text(action(stickyBannerOption), "type");
    }

    public String getStickyBannerClickActionId() {
        return text(action(stickyBannerOption), "id");
    }

    public String getStickyBannerClickActionArg() {
        return text(action(stickyBannerOption), "arg");
    }

    /** @return "center", or anything else for the top */
    public String getScrollableImageOptionAlign() {
        return text(scrollableImageOption, "align");
    }
}
