/*
 * Wraps Android calls whose behaviour depends on the device API level or the app's target SDK:
 * HTML-to-Spanned conversion, PendingIntent flags, alarm scheduling and the app label. It also has
 * lookups in push JSON payloads. getTargetSdkVersion feeds both getPendingIntentFlags and
 * scheduleAlarm. It returns 0 when the package lookup fails, which sends both down their
 * older-target branches. Failures are logged through AbxLog and turned into default values instead
 * of being thrown.
 */
package io.selvedex.sdk.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidHelper {
    /**
     * convert string to spanned
     * it include html
     *
     * @param source  the info to be spannified
     * @return  spanned string
     */
    public static Spanned toSpanned(String source)
    {
        // FROM_HTML_MODE_LEGACY on API 24+ matches the one-argument fromHtml used on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            return Html.fromHtml(source);
        }
    }

    public static int getPendingIntentFlags(Context context) {
        // FLAG_IMMUTABLE exists from API 23, and apps targeting API 31 (S) or later must declare
        // mutability. Otherwise only FLAG_UPDATE_CURRENT is used, for example when the target
        // lookup returned 0.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getTargetSdkVersion(context) >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        ApplicationInfo appInfo;
        try {
            // Flags 0 request no extra package data; only targetSdkVersion is read.
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                targetSdkVersion = appInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
        }

        return targetSdkVersion;
    }

    /**
     * Returns false when the key is missing, maps to JSONObject.NULL, or holds an empty string.
     * Numbers, booleans, arrays and nested objects count as non-empty.
     */
    public static boolean hasNonEmptyValue(JSONObject pushData, String key) {
        if (!pushData.has(key)) {
            return false;
        }
        try {
            if ((pushData.get(key) instanceof JSONObject) == false) {
                if (JSONObject.NULL == pushData.get(key)) {
                    return false;
                }
            }
            if (pushData.get(key) == null) {
                return false;
            }
            if (pushData.get(key) instanceof String) {
                if (CommonUtils.isNullOrEmpty(pushData.getString(key))) {
                    return false;
                }
            }
        } catch (JSONException e) {
            // A JSONException is treated as no value.
            AbxLog.e(e, true);
            return false;
        }
        return true;
    }

    public static void scheduleAlarm(Context context, int type, long triggerAt, PendingIntent operation) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // setAndAllowWhileIdle (API 23) can fire during Doze. From KitKat, set() is inexact, so
        // setExact is used there.
        if (getTargetSdkVersion(context) >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(type, triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(type, triggerAt, operation);
        } else {
            // Before KitKat, set() is already exact.
            am.set(type, triggerAt, operation);
        }
    }

    /**
     * Picks the localized payload in order: the exact languageCode key, then its first two
     * characters (e.g. "pt-BR" falls back to "pt"), then pushData's "alert" if that is a
     * JSONObject. If none match, an empty JSONObject is returned. languageCode needs at least two
     * characters whenever the exact key is absent.
     */
    public static JSONObject findJsonObject(String languageCode, JSONObject locPayload, JSONObject pushData) {

        JSONObject jsonResponse = new JSONObject();

        try {
            if (locPayload.has(languageCode)) {
                jsonResponse = locPayload.getJSONObject(languageCode);
            } else if (locPayload.has(languageCode.substring(0, 2))) {
                jsonResponse = locPayload.getJSONObject(languageCode.substring(0, 2));
            } else if (pushData.has("alert")) {
                Object payload = pushData.get("alert");
                if (payload != null && payload instanceof JSONObject) {
                    jsonResponse = (JSONObject) payload;
                }
            }
        } catch (JSONException e) {
            // A matched key whose value is not a JSONObject makes getJSONObject throw, and the
            // empty object created above is returned.
            AbxLog.e("ERROR::Can't create JSON Object from received data", false);
        }
        return jsonResponse;
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // A lookup failure returns an empty string, while a null result falls back to the
            // package name.
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, false);
            return "";
        }

        if (applicationInfo == null) {
            AbxLog.e("applicationInfo is null", false);
            return context.getPackageName();
        } else {
            return (String) packageManager.getApplicationLabel(applicationInfo);
        }
    }
}
