// Stands in for com.crashlytics.android.Crashlytics, the old crash reporter. Nothing is sent
// anywhere: log() only writes the line to the Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, String.valueOf(tag), String.valueOf(message));
    }
}
