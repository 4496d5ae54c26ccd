package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK (Crashlytics core), which is not served: log lines and
 * non-fatal exceptions go to the Android log instead of a crash report.
 */
public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag != null ? tag : TAG, String.valueOf(msg));
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "non-fatal exception", throwable);
    }
}
