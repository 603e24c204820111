package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceEntry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store of the fetched in-app messages. It saves the campaigns response into
 * {@link InAppMessageDatabase}, picks the message to show for an event or a campaign id, and
 * downloads the images, cached as PNG files in the app's cache folder.
 */
public class InAppImageLoader {

    public Context context;
    public InAppMessageDatabase database;
    /** Runs the presenters' image downloads. */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public DataRegistry prefStore;

    public InAppImageLoader(Context context, DataRegistry prefStore) {
        this.context = context;
        this.prefStore = prefStore;
        this.database = new InAppMessageDatabase(context);
    }

    /**
     * Replaces the stored campaigns with those of the response and stores its checksum and minutes
     * to expiry. A response without "campaigns" keeps the stored ones (they have not changed since
     * the checksum that was sent). Show counts are kept for the campaigns that remain.
     */
    public void insertApiResponseToTable(String response) throws JSONException {
        // A malformed response throws before anything is deleted or stored.
        JSONObject json = new JSONObject(response);
        JSONArray campaigns = json.optJSONArray("campaigns");
        if (campaigns != null) {
            // All deletes and inserts share one transaction, so a failure on any campaign leaves
            // the old campaigns in place.
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                deleteAllInAppMessageTable();
                db.delete("Image", null, null);
                deleteAllTriggerTable();
                deleteAllFrequencyCapTable();
                deleteAllScheduleTable();
                for (int i = 0; i < campaigns.length(); i++) {
                    insertCampaign(db, campaigns.getJSONObject(i));
                }
                // Runs after every insert, so a returning campaign keeps its row and only
                // campaigns gone from the response lose theirs.
                db.execSQL("DELETE FROM CurrentFrequency WHERE CampaignId NOT IN (SELECT CampaignId FROM InAppMessage)");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // The checksum and expiry are stored even when "campaigns" is absent, and only after a
        // commit. A missing checksum stores null and a missing expiry stores 0.
        prefStore.put(new PreferenceEntry(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, optText(json, "checksum")
                , 5
                , InAppImageLoader.class.getName()
                , true));
        prefStore.put(new PreferenceEntry(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, json.optInt("minutes_to_expiry")
                , 5
                , InAppImageLoader.class.getName()
                , true));
    }

    private void insertCampaign(SQLiteDatabase db, JSONObject campaign) throws JSONException {
        // getString throws when campaign_id is missing, which aborts the whole transaction.
        String campaignId = campaign.getString("campaign_id");
        ContentValues message = new ContentValues();
        message.put("CampaignId", campaignId);
        // Flags are stored as 1 or 0 and the queries compare with 1, so a missing flag means not
        // available.
        message.put("PortraitAvailable", campaign.optBoolean("portrait_available") ? 1 : 0);
        message.put("LandscapeAvailable", campaign.optBoolean("landscape_available") ? 1 : 0);
        message.put("TimezoneOffset", campaign.optInt("timezone_offset"));
        message.put("TimezoneType", optText(campaign, "timezone_type"));
        message.put("Type", optText(campaign, "type"));
        message.put("Layout", optText(campaign, "layout"));
        message.put("html", optText(campaign, "html"));
        message.put("BgStyleBgColor", optText(campaign, "bg_color"));
        message.put("BgStyleOverlayColor", optText(campaign, "overlay_color"));
        message.put("ContentsText", optText(campaign, "contents_text"));
        message.put("ContentsButtons", optText(campaign, "contents_buttons"));
        message.put("DefaultCloseButtonColor", optText(campaign, "default_close_button_color"));
        message.put("DefaultCloseButtonBgColor", optText(campaign, "default_close_button_bg_color"));
        message.put("StickyBannerOption", optText(campaign, "sticky_banner_option"));
        message.put("ScrollableImageOption", optText(campaign, "scrollable_image_option"));
        // Without an end the campaign never ends.
        message.put("StartDateTime", campaign.optLong("start_datetime"));
        // Times are epoch milliseconds, compared with System.currentTimeMillis(). A missing start
        // reads as 0, so the campaign has already started.
        message.put("EndDateTime", campaign.optLong("end_datetime", Long.MAX_VALUE));
        message.put("ExternalAttr", optText(campaign, "external_attr"));
        message.put("ExtConfig", optText(campaign, "ext_config"));
        db.insert("InAppMessage", null, message);

        JSONArray images = campaign.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            ContentValues row = new ContentValues();
            row.put("CampaignId", campaignId);
            // getImageInfo finds a row only by "portrait" or "landscape". A missing orientation or
            // url throws.
            row.put("Orientation", image.getString("orientation"));
            row.put("ImageUrl", image.getString("url"));
            row.put("ClickAction", optText(image, "click_action"));
            db.insert("Image", null, row);
        }

        JSONArray triggers = campaign.optJSONArray("triggers");
        for (int i = 0; triggers != null && i < triggers.length(); i++) {
            ContentValues row = new ContentValues();
            row.put("CampaignId", campaignId);
            // Trigger rows go in response order, which getTriggeredMessage picks by.
            row.put("TriggerAction", triggers.getString(i));
            db.insert("InAppTrigger", null, row);
        }

        JSONObject frequencyCap = campaign.optJSONObject("frequency_cap");
        if (frequencyCap != null) {
            ContentValues row = new ContentValues();
            row.put("CampaignId", campaignId);
            // A missing cap reads as 0, which the queries treat as no cap.
            row.put("FrequencyCapPerSession", frequencyCap.optInt("per_session"));
            row.put("FrequencyCapPerDay", frequencyCap.optInt("per_day"));
            row.put("FrequencyCapTotal", frequencyCap.optInt("total"));
            db.insert("FrequencyCap", null, row);
        }

        JSONArray schedules = campaign.optJSONArray("schedules");
        for (int i = 0; schedules != null && i < schedules.length(); i++) {
            JSONObject schedule = schedules.getJSONObject(i);
            ContentValues row = new ContentValues();
            row.put("CampaignId", campaignId);
            // Times are compared as text with "HH:mm", so they must be zero-padded 24-hour times
            // such as "09:00" to "18:30". A window like "22:00" to "02:00" never matches.
            row.put("StartTime", schedule.getString("start"));
            row.put("EndTime", schedule.getString("end"));
            db.insert("Schedule", null, row);
        }

        // A campaign already shown keeps its counts.
        ContentValues frequency = new ContentValues();
        frequency.put("CampaignId", campaignId);
        // An existing row is left untouched on conflict; only a new campaign gets a fresh row.
        db.insertWithOnConflict("CurrentFrequency", null, frequency, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The first campaign, in response order, that the event triggers and that may show now: it is
     * available in this orientation, between its start and end, inside one of its schedule windows
     * when it has any (in the device's time zone when TimezoneType is "device", else at UTC plus
     * TimezoneOffset minutes), not hidden for today and under its frequency caps. Picking it
     * counts as showing it once.
     *
     * @param triggerAction the event's "group:name"
     * @return null when no campaign may show
     */
    public DfnInAppMessage getTriggeredMessage(String triggerAction, boolean isPortrait) {
        // The same now is used for the date range and for the schedule time.
        long now = System.currentTimeMillis();
        // Computed once, so the query and the count update agree on the day.
        String today = today();
        // Writable because the picked campaign's counts are updated below.
        SQLiteDatabase db = database.getWritableDatabase();
        // Parameters bind in order: trigger, now, today for the hidden date, today for the last
        // shown date, now, device offset in minutes. A per-day count blocks only when
        // LastShownDate is today. For example, now 03:00 UTC with offset 540 gives "12:00" to
        // check against each window.
        Cursor cursor = db.rawQuery("SELECT m.CampaignId FROM InAppMessage m"
                        + " JOIN InAppTrigger t ON t.CampaignId = m.CampaignId"
                        + " LEFT JOIN FrequencyCap f ON f.CampaignId = m.CampaignId"
                        + " LEFT JOIN CurrentFrequency c ON c.CampaignId = m.CampaignId"
                        + " WHERE t.TriggerAction = ? AND m." + availableColumn(isPortrait) + " = 1"
                        + " AND ? BETWEEN m.StartDateTime AND m.EndDateTime"
                        + " AND IFNULL(c.HiddenDate, '') <> ?"
                        + " AND (IFNULL(f.FrequencyCapPerSession, 0) = 0"
                        + " OR IFNULL(c.CurrentFrequencyCapPerSession, 0) < f.FrequencyCapPerSession)"
                        + " AND (IFNULL(f.FrequencyCapPerDay, 0) = 0 OR IFNULL(c.LastShownDate, '') <> ?"
                        + " OR IFNULL(c.CurrentFrequencyCapPerDay, 0) < f.FrequencyCapPerDay)"
                        + " AND (IFNULL(f.FrequencyCapTotal, 0) = 0"
                        + " OR IFNULL(c.CurrentFrequencyCapTotal, 0) < f.FrequencyCapTotal)"
                        + " AND (NOT EXISTS (SELECT 1 FROM Schedule s WHERE s.CampaignId = m.CampaignId)"
                        + " OR EXISTS (SELECT 1 FROM Schedule s WHERE s.CampaignId = m.CampaignId"
                        + " AND strftime('%H:%M', ? / 1000 + 60 * (CASE m.TimezoneType WHEN 'device' THEN ?"
                        + " ELSE m.TimezoneOffset END), 'unixepoch') BETWEEN s.StartTime AND s.EndTime))"
                        + " ORDER BY t.rowid LIMIT 1",
                new String[]{triggerAction, String.valueOf(now), today, today, String.valueOf(now),
                        String.valueOf(TimeZone.getDefault().getOffset(now) / 60000)});
        String campaignId = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (campaignId == null) {
            return null;
        }

        // The show is counted before the message is read back, so it counts even if that read
        // returns null. The per-day count restarts at 1 on a new day, so 3 yesterday becomes 1
        // today.
        db.execSQL("UPDATE CurrentFrequency SET CurrentFrequencyCapPerSession = CurrentFrequencyCapPerSession + 1,"
                        + " CurrentFrequencyCapPerDay = CASE WHEN LastShownDate = ? THEN CurrentFrequencyCapPerDay + 1 ELSE 1 END,"
                        + " CurrentFrequencyCapTotal = CurrentFrequencyCapTotal + 1, LastShownDate = ? WHERE CampaignId = ?",
                new Object[]{today, today, campaignId});
        return getMessageByCampaignId(campaignId, isPortrait);
    }

    /**
     * The campaign with that id when it is available in this orientation and between its start and
     * end. Frequency caps, schedules and "don't show me today" do not apply to a direct open. Only
     * the image of the current orientation is read, from the cache; the presenters download it
     * when it is missing.
     *
     * @return null when there is no such campaign to show
     */
    public DfnInAppMessage getMessageByCampaignId(String campaignId, boolean isPortrait) {
        // Read-only: opening a campaign by id changes no counts.
        Cursor cursor = database.getReadableDatabase().query("InAppMessage", null,
                "CampaignId = ? AND " + availableColumn(isPortrait) + " = 1 AND ? BETWEEN StartDateTime AND EndDateTime",
                new String[]{campaignId, String.valueOf(System.currentTimeMillis())}, null, null, null);
        DfnInAppMessage message = null;
        if (cursor.moveToFirst()) {
            // download is false, so this never touches the network, and the bitmap stays null
            // until cached.
            HashMap<String, Object> image = getImageInfo(campaignId, isPortrait ? "portrait" : "landscape", false);
            Bitmap bitmap = image == null ? null : (Bitmap) image.get("imageBitmap");
            String imageUrl = image == null ? null : (String) image.get("imageURL");
            Boolean isDownloaded = image == null ? null : (Boolean) image.get("isDownLoaded");
            // Only the slots of the current orientation are filled; the other orientation's three
            // stay null.
            message = new DfnInAppMessage(campaignId, text(cursor, "Type"), text(cursor, "Layout"),
                    isPortrait ? bitmap : null, isPortrait ? imageUrl : null, isPortrait ? isDownloaded : null,
                    isPortrait ? null : bitmap, isPortrait ? null : imageUrl, isPortrait ? null : isDownloaded,
                    image == null ? null : (String) image.get("clickAction"),
                    text(cursor, "BgStyleBgColor"), text(cursor, "BgStyleOverlayColor"),
                    text(cursor, "ContentsText"), text(cursor, "ContentsButtons"),
                    text(cursor, "DefaultCloseButtonColor"), text(cursor, "DefaultCloseButtonBgColor"),
                    text(cursor, "StickyBannerOption"), text(cursor, "ScrollableImageOption"),
                    cursor.getLong(cursor.getColumnIndexOrThrow("StartDateTime")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("EndDateTime")),
                    text(cursor, "ExternalAttr"), text(cursor, "ExtConfig"), getFrequencyCap(campaignId));
        }
        cursor.close();
        return message;
    }

    /**
     * The image of a campaign for one orientation: "imageBitmap" (null when it is not cached),
     * "imageURL", "isDownLoaded" (whether the bitmap is cached) and "clickAction" (JSON text, may
     * be null).
     *
     * @param orientation "portrait" or "landscape"
     * @param download    true to download and cache a bitmap that is not cached yet; null is then
     *                    returned when the download fails
     * @return null when the campaign has no image for that orientation
     */
    public HashMap<String, Object> getImageInfo(String campaignId, String orientation, boolean download) {
        Cursor cursor = database.getReadableDatabase().query("Image", new String[]{"ImageUrl", "ClickAction"},
                "CampaignId = ? AND Orientation = ?", new String[]{campaignId, orientation}, null, null, null);
        // No image row for the orientation gives null, even when download is true.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        String imageUrl = cursor.getString(0);
        String clickAction = cursor.getString(1);
        cursor.close();

        // The name comes from a name-based UUID of the URL, so one URL always maps to one file and
        // a changed URL to a new file.
        File file = new File(context.getCacheDir(),
                "inappmessage_" + UUID.nameUUIDFromBytes(imageUrl.getBytes()) + ".png");
        // A file that exists but does not decode is treated as not cached.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null && download) {
            // The download blocks the calling thread.
            bitmap = HttpConnectionUtils.getBitmapFromURL(imageUrl, 0);
            if (bitmap == null) {
                return null;
            }
            // The downloaded bitmap is returned even if caching it fails.
            saveImage(bitmap, file);
        }

        HashMap<String, Object> imageInfo = new HashMap<>();
        imageInfo.put("imageBitmap", bitmap);
        imageInfo.put("imageURL", imageUrl);
        imageInfo.put("isDownLoaded", bitmap != null);
        imageInfo.put("clickAction", clickAction);
        return imageInfo;
    }

    /** Writes a temporary file first, so no reader decodes a half-written image. */
    private void saveImage(Bitmap bitmap, File file) {
        File tempFile = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AbxLog.e(e, true);
            return;
        }
        // If the rename fails, the temporary file stays and the next call downloads again.
        if (!tempFile.renameTo(file)) {
            AbxLog.d("InAppMessage image is not cached: " + file.getName(), true);
        }
    }

    /**
     * @return {"per_session", "per_day", "total"} (0 = no cap), or null when the campaign has no caps
     */
    public JSONObject getFrequencyCap(String campaignId) {
        Cursor cursor = database.getReadableDatabase().query("FrequencyCap", null, "CampaignId = ?",
                new String[]{campaignId}, null, null, null);
        JSONObject frequencyCap = null;
        // Only the first row is read; insertApiResponseToTable writes at most one per campaign.
        if (cursor.moveToFirst()) {
            HashMap<String, Object> caps = new HashMap<>();
            caps.put("per_session", cursor.getInt(cursor.getColumnIndexOrThrow("FrequencyCapPerSession")));
            caps.put("per_day", cursor.getInt(cursor.getColumnIndexOrThrow("FrequencyCapPerDay")));
            caps.put("total", cursor.getInt(cursor.getColumnIndexOrThrow("FrequencyCapTotal")));
            frequencyCap = new JSONObject(caps);
        }
        cursor.close();
        return frequencyCap;
    }

    /** "Don't show me today": no event triggers the campaign again before the next local day. */
    public void hideForToday(String campaignId) {
        ContentValues values = new ContentValues();
        // Stored as today's local date and compared with today by the trigger query, so the hide
        // ends at local midnight. A campaign without a CurrentFrequency row is not changed.
        values.put("HiddenDate", today());
        database.getWritableDatabase().update("CurrentFrequency", values, "CampaignId = ?", new String[]{campaignId});
    }

    /**
     * Called from insertApiResponseToTable, these deletes run inside its transaction, since the
     * helper returns the same database.
     */
    public void deleteAllInAppMessageTable() {
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + database.getWritableDatabase()
                .delete("InAppMessage", null, null), true);
    }

    public void deleteAllTriggerTable() {
        AbxLog.d("deleteAllTriggerTable: Deleted row count = " + database.getWritableDatabase()
                .delete("InAppTrigger", null, null), true);
    }

    public void deleteAllFrequencyCapTable() {
        AbxLog.d("deleteAllFrequencyCapTable: Deleted row count = " + database.getWritableDatabase()
                .delete("FrequencyCap", null, null), true);
    }

    public void deleteAllScheduleTable() {
        AbxLog.d("deleteAllScheduleTable: Deleted row count = " + database.getWritableDatabase()
                .delete("Schedule", null, null), true);
    }

    /**
     * The column name comes from two fixed strings, never from input, before it goes into SQL.
     */
    private static String availableColumn(boolean isPortrait) {
        return isPortrait ? "PortraitAvailable" : "LandscapeAvailable";
    }

    /** The local date, "yyyy-MM-dd", that the per-day caps and "don't show me today" count by. */
    private static String today() {
        // Locale.US keeps the digits ASCII whatever the device language, so stored and current
        // dates compare equal.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The value as text (a nested object or array as its JSON), or null when missing or null. */
    private static String optText(JSONObject json, String key) {
        // Checked first because optString turns a JSON null into the text "null" and a missing key
        // into "".
        return json.isNull(key) ? null : json.optString(key);
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
