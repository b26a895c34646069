/*
 * Stand-in for the Crashlytics SDK (not served by any registry reached here): the log lines go to
 * the Android log and the keys are kept in memory; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new ConcurrentHashMap<>();

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        keys.put(key, String.valueOf(value));
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setUserIdentifier(String identifier) {
        setString("userIdentifier", identifier);
    }

    public static void setUserName(String name) {
        setString("userName", name);
    }
}
