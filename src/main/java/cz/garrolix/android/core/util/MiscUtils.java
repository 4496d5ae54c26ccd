/*
 * Offers two static device-info helpers: the default locale's language code, and a
 * "manufacturer:model" string in which a null part becomes "unknown".
 */
package cz.garrolix.android.core.util;

import android.os.Build;

import java.util.Locale;

/**
 * Miscellaneous helpers.
 */
public final class MiscUtils {

    private MiscUtils() {}

    public static String getSystemLanguageISO639() {
        return Locale.getDefault().getLanguage();
    }

    public static String getProductName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return new StringBuilder()
                .append(manufacturer != null ? manufacturer : "unknown")
                .append(":")
                .append(model != null ? model : "unknown")
                .toString();
    }
}
