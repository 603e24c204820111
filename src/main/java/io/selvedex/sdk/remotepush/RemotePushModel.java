/*
 * Holds the display texts, options and tracking parameters of a remote push, parsed from the JSON
 * stored under "abx:gf:fcm". The Bundle and RemoteMessage constructors read that key as a JSON
 * string and wrap it as {"abx:gf:fcm": {...}}. They then hand it to initWithJsonObject, the same
 * shape the JSONObject constructor expects. Parsing requires the four tracking parameters first,
 * then reads options and alert texts. isOpenPushEventParamAvailable and toOpenPushEventParamJson
 * use those tracking parameters to report an opened push.
 */
package io.selvedex.sdk.remotepush;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.AndroidHelper;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RemotePushModel
{

	/**
	 * Every field starts non-null with an empty, false or 0 value, so a payload that fails partway
	 * still leaves usable values.
	 */
	public String title                = "";
	public String body                 = "";
	public String bigTextTitle         = "";
	public String bigTextBody          = "";
	public String summaryText          = "";
	public String imageUrl             = "";
	public String largeIconUrl         = "";
	public boolean genWhileRun         = false;
	public boolean genVibe             = false;
	public boolean genSound            = false;
	public String deeplinkUrl          = "";
	public JSONObject deeplinkJson     = new JSONObject();
	public String campaignId           = "";
	public int campaignRevisionNo  	= 0;
	public String stepId               = "";
	public String cycleTime            = "";
	/**
	 * The notification builder uses this as its PendingIntent request code; it stays 0 when
	 * absent.
	 */
	public int notificationId           = 0;

	public RemotePushModel() {}

	/**
	 * Copies display texts from an alert object. Only keys accepted by
	 * AndroidHelper.hasNonEmptyValue overwrite a field, so a second call layers its values over
	 * the first.
	 */
	private void initPushData(JSONObject pushData)
	{
		if (pushData.length() == 0)
		{
			AbxLog.d("JSONObject is empty", true);
			return;
		}

		// A failure on one key stops the remaining keys but keeps those already read.
		try {
			if(AndroidHelper.hasNonEmptyValue(pushData, "title"))
				title = pushData.getString("title");

			if(AndroidHelper.hasNonEmptyValue(pushData, "body"))
				body = pushData.getString("body");

			if(AndroidHelper.hasNonEmptyValue(pushData, "big_text_title"))
				bigTextTitle = pushData.getString("big_text_title");

			if(AndroidHelper.hasNonEmptyValue(pushData, "big_text_body"))
				bigTextBody = pushData.getString("big_text_body");

			if(AndroidHelper.hasNonEmptyValue(pushData, "img"))
				imageUrl = pushData.getString("img");

			if(AndroidHelper.hasNonEmptyValue(pushData, "summary_text"))
				summaryText = pushData.getString("summary_text");

			if(AndroidHelper.hasNonEmptyValue(pushData, "large_icon"))
				largeIconUrl = pushData.getString("large_icon");

		} catch (Exception e) {
			AbxLog.e(e, true);
		}
	}

	/**
	 * Expects the whole payload with the push data under "abx:gf:fcm", and returns without
	 * touching any field when that object is absent.
	 */
	private void initWithJsonObject(Context context, JSONObject remotePushPayload)
	{
		JSONObject fcmPushData = new JSONObject();

		try {
			fcmPushData = remotePushPayload.getJSONObject("abx:gf:fcm");
		} catch (JSONException e) {
			AbxLog.e("Selvedex push data don't exist!", e, true);
			return;
		}

		// All four tracking parameters are mandatory. If any is missing the method returns here,
		// so options, texts and the app-name title fallback are skipped and title stays "".
		try {
			campaignId = fcmPushData.getString("abx:gf:campaign_id");
			campaignRevisionNo = fcmPushData.getInt("abx:gf:campaign_revision_no");
			stepId = fcmPushData.getString("abx:gf:step_id");
			cycleTime = fcmPushData.getString("abx:gf:cycle_time");
		} catch (JSONException e) {
			AbxLog.e("Selvedex push tracking parameters don't exist!", e, true);
			return;
		}

		try {
			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "deep_link_url"))
				this.deeplinkUrl = fcmPushData.getString("deep_link_url");

			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "deep_link_json")) {
				try {
					this.deeplinkJson = fcmPushData.getJSONObject("deep_link_json");
				} catch (JSONException e) {
					AbxLog.w("deepLinkJson parsing error", false);
				}
			}

			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "notification_id"))
				this.notificationId = fcmPushData.getInt("notification_id");

			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "gen_while_run"))
				this.genWhileRun = fcmPushData.getBoolean("gen_while_run");

			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "gen_vibe"))
				this.genVibe = fcmPushData.getBoolean("gen_vibe");

			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "gen_sound"))
				this.genSound = fcmPushData.getBoolean("gen_sound");

			// The plain alert is read first, then custom_alert for the device language; both go
			// through initPushData, so language texts overwrite plain ones key by key. E.g. alert
			// title "Hi" with a localized title "Hallo" ends as "Hallo", while a body present only
			// in alert is kept.
			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "alert"))
				this.initPushData((JSONObject)fcmPushData.get("alert"));


			if(AndroidHelper.hasNonEmptyValue(fcmPushData, "custom_alert")) {
				JSONObject customAlert = (JSONObject)fcmPushData.get("custom_alert");

				String currentLanguage = CommonUtils.getLanguage(context);

				AbxLog.d("Notification setting default language : " + currentLanguage, false);

				// AndroidHelper.findJsonObject chooses the object to read from customAlert, given
				// the current language and the whole push data.
				this.initPushData(AndroidHelper.findJsonObject(currentLanguage, customAlert, fcmPushData));
			}


			// The app name is the title fallback when neither alert supplied one.
			if(CommonUtils.isNullOrEmpty(this.title)) {
				this.title = AndroidHelper.getAppName(context);
			}

		} catch (JSONException e) {
			AbxLog.e("Selvedex push data parsing error", e, true);
			return;
		}
	}

	/**
	 * A null message or a missing "abx:gf:fcm" string leaves every field at its default.
	 */
	public RemotePushModel(Context context, RemoteMessage remoteMessage)
	{
		if (remoteMessage == null)
		{
			AbxLog.e("remoteMessage is null", true);
			return;
		}

		// Turning the data map into a Bundle lets the payload be read the same way as in the
		// Bundle constructor.
		Bundle extras = CommonUtils.convertToBundle(remoteMessage.getData());
		String pushDataStr = extras.getString("abx:gf:fcm");
    	if(CommonUtils.isNullOrEmpty(pushDataStr))
		{
			AbxLog.e("ERROR :: notification properties is empty",false);
			return;
		}

		// Parsing before wrapping makes a malformed payload return with defaults instead of
		// reaching initWithJsonObject.
		JSONObject pushDataObj = new JSONObject();
		try {
			pushDataObj = new JSONObject(pushDataStr);
		} catch (JSONException e) {
			AbxLog.e("Selvedex push data don't exist!", e, true);
			return;
		}

		JSONObject remotePushPayload = new JSONObject();
		try {
			remotePushPayload.put("abx:gf:fcm", pushDataObj);
			AbxLog.i("remotePushPayload: " + remotePushPayload.toString(), true);
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		this.initWithJsonObject(context, remotePushPayload);
	}

	/**
	 * This is the path the notification builder uses, passing the received intent's extras.
	 */
	public RemotePushModel(Context context, Bundle extras)
	{
		if(CommonUtils.isNullOrEmpty(extras))
		{
			AbxLog.e("bundle is empty",false);
			return;
		}
		
		String pushDataStr = extras.getString("abx:gf:fcm");
		
		if(CommonUtils.isNullOrEmpty(pushDataStr))
		{
			AbxLog.e("ERROR :: notification properties is empty",false);
			return;
		}

		JSONObject remotePushPayload = new JSONObject();
		try {
			// If the string is not valid JSON, the put fails and the payload stays empty;
			// initWithJsonObject then logs the missing key and returns.
			remotePushPayload.put("abx:gf:fcm", new JSONObject(pushDataStr));
			AbxLog.i("remotePushPayload: " + remotePushPayload.toString(), true);
		} catch (JSONException e) {
			AbxLog.e(e.toString(), true);
		}

		this.initWithJsonObject(context, remotePushPayload);
	}

	/**
	 * params must already have the wrapped shape, with "abx:gf:fcm" at its top level.
	 */
	public RemotePushModel(Context context, JSONObject params)
	{
		this.initWithJsonObject(context, params);
	}

	/**
	 * Carries only tracking parameters, for building open-event parameters without a payload.
	 */
	public RemotePushModel(String campaignId, int campaignRevisionNo,
						   String stepId, String cycleTime)
	{
		this.campaignId = campaignId;
		this.campaignRevisionNo = campaignRevisionNo;
		this.stepId = stepId;
		this.cycleTime = cycleTime;
	}

	/**
	 * Answers exactly as isOpenPushEventParamAvailable.
	 */
	public boolean isAvailable() {
		if(!this.isOpenPushEventParamAvailable())
			return false;

		return true;
	}

	/**
	 * Campaign id, step id and cycle time must all be non-empty; the revision number is not
	 * checked, so 0 passes.
	 */
	public boolean isOpenPushEventParamAvailable()
	{
		if(CommonUtils.isNullOrEmpty(campaignId))
			return false;

		if(CommonUtils.isNullOrEmpty(stepId))
			return false;

		if(CommonUtils.isNullOrEmpty(cycleTime))
			return false;

		return true;
	}

	/**
	 * Writes the tracking parameters under the same keys initWithJsonObject reads them from.
	 */
	public JSONObject toOpenPushEventParamJson()
	{
		JSONObject params = new JSONObject();

		try {
			params.put("abx:gf:campaign_id", this.campaignId)
					.put("abx:gf:step_id", this.stepId)
					.put("abx:gf:campaign_revision_no", this.campaignRevisionNo)
					.put("abx:gf:cycle_time", this.cycleTime);
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		return params;
	}

	@Override
	public String toString() {
		return "AbxRemotePushModel{\n" +
				" title='" + title + '\'' +
				",\n body='" + body + '\'' +
				",\n bigTextTitle='" + bigTextTitle + '\'' +
				",\n bigTextBody='" + bigTextBody + '\'' +
				",\n summaryText='" + summaryText + '\'' +
				",\n imageUrl='" + imageUrl + '\'' +
				",\n largeIconUrl='" + largeIconUrl + '\'' +
				",\n genWhileRun=" + genWhileRun +
				",\n genVibe=" + genVibe +
				",\n genSound=" + genSound +
				",\n deeplinkUrl='" + deeplinkUrl + '\'' +
				",\n deeplinkJson=" + deeplinkJson +
				",\n campaignId='" + campaignId + '\'' +
				",\n campaignRevisionNo=" + campaignRevisionNo +
				",\n stepId='" + stepId + '\'' +
				",\n cycleTime='" + cycleTime + '\'' +
				",\n notificationId=" + notificationId +
				"\n}";
	}
}
