package cz.garrolix.android.core;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "cz.garrolix.android.core";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "armv7a";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
