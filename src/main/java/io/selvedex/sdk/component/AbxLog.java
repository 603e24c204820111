package io.selvedex.sdk.component;

import android.util.Log;

/**
 * SDK logging on top of {@link Log}, under one tag. The boolean of every call says whether the
 * name of the calling thread is put in front of the message.
 */
public final class AbxLog {

    /**
     * A single tag, so all SDK output can be filtered in logcat with one filter.
     */
    private static final String TAG = "SelvedexSDK";

    private AbxLog() {
    }

    public static void d(String message, boolean withThreadName) {
        Log.d(TAG, format(message, withThreadName));
    }

    public static void i(String message, boolean withThreadName) {
        Log.i(TAG, format(message, withThreadName));
    }

    public static void v(String message, boolean withThreadName) {
        Log.v(TAG, format(message, withThreadName));
    }

    public static void w(String message, boolean withThreadName) {
        Log.w(TAG, format(message, withThreadName));
    }

    public static void w(Throwable throwable, boolean withThreadName) {
        // The throwable's toString is the message, and the throwable itself is passed so its stack
        // trace is logged too.
        Log.w(TAG, format(String.valueOf(throwable), withThreadName), throwable);
    }

    public static void e(String message, boolean withThreadName) {
        Log.e(TAG, format(message, withThreadName));
    }

    public static void e(Throwable throwable, boolean withThreadName) {
        Log.e(TAG, format(String.valueOf(throwable), withThreadName), throwable);
    }

    public static void e(String message, Throwable throwable, boolean withThreadName) {
        Log.e(TAG, format(message, withThreadName), throwable);
    }

    // Log rejects a null message, so null is written as the text "null".
    private static String format(String message, boolean withThreadName) {
        if (withThreadName) {
            // For thread "main" and message "x" this gives "[main] x". A null message still comes
            // out as "null" here.
            return "[" + Thread.currentThread().getName() + "] " + message;
        }
        return String.valueOf(message);
    }
}
