package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash-reporting SDK (Crashlytics), which is not served: the kit registered
 * with Fabric.with(); its core writes to the Android log.
 */
public class Crashlytics extends Kit {

    public final CrashlyticsCore core;

    public Crashlytics() {
        core = new CrashlyticsCore();
    }

    /**
     * The instance registered with Fabric.with(), or null before that.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }
}
