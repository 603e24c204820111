package io.selvedex.sdk.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import io.selvedex.sdk.component.AbxLog;

public class CommonUtils {

    /** How parseValueWithDataType changes each value. */
    public enum FixType {
        /** Puts the value's type in front of it: "string:x", "long:1", "double:1.5", "boolean:true". */
        PREFIX
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Bundle value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns a copy of the object whose values carry their type prefix. Nested objects and the
     * elements of arrays are converted the same way; null values are kept as they are.
     */
    public static JSONObject parseValueWithDataType(JSONObject jsonObject, FixType fixType) {
        // Keys keep their names and only values change. Example: {"a":1,"b":{"c":true}} gives
        // {"a":"long:1","b":{"c":"boolean:true"}}.
        JSONObject result = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                result.put(key, withDataType(jsonObject.opt(key)));
            } catch (JSONException e) {
                // A key that fails to copy is logged and left out. The remaining keys are still
                // copied.
                AbxLog.e(e, true);
            }
        }
        return result;
    }

    /** The same as {@link #parseValueWithDataType(JSONObject, FixType)} for a map. */
    public static Map<String, Object> parseValueWithDataType(Map<?, ?> map, FixType fixType) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys become text with String.valueOf, so a null key becomes "null". Keys 1 and "1"
            // collide, and only one of their values remains.
            result.put(String.valueOf(entry.getKey()), withDataType(entry.getValue()));
        }
        return result;
    }

    private static Object withDataType(Object value) {
        // Java null and JSONObject.NULL both pass through unchanged, so a JSON null stays a null
        // rather than becoming "string:null".
        if (value == null || value == JSONObject.NULL) {
            return value;
        } else if (value instanceof JSONObject) {
            return parseValueWithDataType((JSONObject) value, FixType.PREFIX);
        } else if (value instanceof Map) {
            return parseValueWithDataType((Map<?, ?>) value, FixType.PREFIX);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray result = new JSONArray();
            // Array order is kept, and each element is converted on its own, nested ones included.
            for (int i = 0; i < array.length(); i++) {
                result.put(withDataType(array.opt(i)));
            }
            return result;
        } else if (value instanceof Boolean) {
            return "boolean:" + value;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            // All whole-number types share the "long:" prefix. Example: Integer 7 gives "long:7".
            return "long:" + value;
        } else if (value instanceof Number) {
            // Any other Number, such as Double 1.5 or a Float, gives "double:1.5". A BigInteger
            // also lands here.
            return "double:" + value;
        }
        // Everything else, strings included, uses its text form. Example: "x" gives "string:x".
        return "string:" + value;
    }

    /** Returns an object with at most the first maxSize keys of the given one. */
    public static JSONObject truncate(JSONObject jsonObject, int maxSize) {
        JSONObject result = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        // Stops once maxSize keys are kept, so a maxSize of 0 or less gives an empty object.
        // "First" follows the object's own key order.
        while (keys.hasNext() && result.length() < maxSize) {
            String key = keys.next();
            try {
                result.put(key, jsonObject.opt(key));
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        return result;
    }

    /** Copies the top-level keys and values into a map; null gives an empty map. */
    public static Map<String, Object> getMapFromJSONObject(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are copied as they are. Nested objects and arrays stay org.json types, and a
            // JSON null stays JSONObject.NULL.
            map.put(key, jsonObject.opt(key));
        }
        return map;
    }

    public static Bundle convertToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every value is stored as a string extra. A null value becomes a null entry under its
            // key.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /** Returns the language tag of the app's locale, such as "ko-KR", or "ko" without a country. */
    public static String getLanguage(Context context) {
        // Configuration.locale is the primary locale of the current configuration.
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return isNullOrEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /**
     * Returns a random UUID whose first 48 bits are the given time in milliseconds, so ids made
     * later sort after earlier ones (version 7 layout).
     */
    public static String randomUUIDWithCurrentTime(long currentTimeMillis) {
        UUID random = UUID.randomUUID();
        // Time fills the top 48 bits, 0x7000 sets the version nibble to 7 and the low 12 bits stay
        // random. Example: time 1 gives most significant bits 0x0000000000017rrr, where r is
        // random. The low half keeps the random UUID's variant bits.
        long mostSigBits = (currentTimeMillis << 16) | 0x7000L | (random.getMostSignificantBits() & 0x0FFFL);
        return new UUID(mostSigBits, random.getLeastSignificantBits()).toString();
    }

    /** Returns the time in UTC as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getCurrentUTCInDBFormat(long currentTimeMillis) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(currentTimeMillis);
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    /** Turns the text "null", as a database may return it, into null. */
    public static String convertNullStringToNull(String value) {
        // Only the exact lowercase text counts. "NULL" or " null" is returned unchanged, and null
        // stays null.
        return "null".equals(value) ? null : value;
    }

    /** Whether the class can be loaded, i.e. an optional library is in the app. */
    public static boolean hasClass(String className) {
        try {
            // Class.forName also runs the class's static initializer. Only ClassNotFoundException
            // gives false, so other load errors propagate.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void cancelCountDownTimer(CountDownTimer countDownTimer) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
