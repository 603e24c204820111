/*
 * An immutable record of one push notification's display text, images, deeplink and buttons. Every
 * field is set once by the constructor. getJson turns them into the JSON object stored for the
 * action history, under snake_case keys.
 */
package io.selvedex.sdk.domain.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a push kept in an action history's Contents column. The keys follow the push
 * payload's own names.
 */
public class ActionContent {

    private final long notificationId;
    private final String title;
    private final String subtitle;
    private final String body;
    private final String bigTextTitle;
    private final String bigTextBody;
    private final String summaryText;
    private final String largeIcon;
    private final String imageUrl;
    private final JSONObject deepLinkJson;
    private final String deepLinkUrl;
    private final boolean isSilent;
    private final String category;
    /**
     * The list is kept as given, so changes the caller makes to it before getJson show up in the
     * JSON.
     */
    private final List<JSONObject> buttons;

    public ActionContent(long notificationId, String title, String subtitle, String body, String bigTextTitle,
                         String bigTextBody, String summaryText, String largeIcon, String imageUrl,
                         JSONObject deepLinkJson, String deepLinkUrl, boolean isSilent, String category,
                         List<JSONObject> buttons) {
        this.notificationId = notificationId;
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.bigTextTitle = bigTextTitle;
        this.bigTextBody = bigTextBody;
        this.summaryText = summaryText;
        this.largeIcon = largeIcon;
        this.imageUrl = imageUrl;
        this.deepLinkJson = deepLinkJson;
        this.deepLinkUrl = deepLinkUrl;
        this.isSilent = isSilent;
        this.category = category;
        this.buttons = buttons;
    }

    /** A null value leaves its key out. */
    public JSONObject getJson() throws JSONException {
        // Each call builds a new object, so the JSON can be edited without touching this record.
        JSONObject json = new JSONObject();
        // notification_id and is_silent are primitives, so these keys are always present.
        json.put("notification_id", notificationId);
        json.put("title", title);
        json.put("subtitle", subtitle);
        json.put("body", body);
        json.put("big_text_title", bigTextTitle);
        json.put("big_text_body", bigTextBody);
        json.put("summary_text", summaryText);
        json.put("large_icon", largeIcon);
        json.put("img", imageUrl);
        // Nested as a JSON object, not as text; the URL form is kept beside it under its own key.
        json.put("deep_link_json", deepLinkJson);
        json.put("deep_link_url", deepLinkUrl);
        json.put("is_silent", isSilent);
        json.put("category", category);
        // Unlike the other keys, "buttons" is written even when the list is empty, as [].
        json.put("buttons", new JSONArray(buttons));
        return json;
    }
}
