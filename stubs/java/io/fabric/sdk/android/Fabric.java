package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crash-reporting SDK (Fabric), which is not served: with() only registers
 * the kits so that they can be looked up; nothing is sent anywhere.
 */
public class Fabric {

    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<>();

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            sKits.put(kit.getClass(), kit);
        }
        Log.i("Fabric", "stand-in initialized with " + kits.length + " kit(s)");
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        return (T) sKits.get(cls);
    }
}
