/*
 * Stand-in for the Answers analytics kit of Crashlytics, which is not served by any registry:
 * custom events go to Android's log instead of an analytics service.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }
}
