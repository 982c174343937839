/*
 * Stand-in for the Crashlytics crash-reporting kit, which is not served by any registry: what it
 * is given goes to Android's log instead of a crash-reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user: " + identifier);
    }

    public static void log(String message) {
        // Also goes to logcat here; Crashlytics's own log(String) only records the line for crash
        // reports.
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }
}
