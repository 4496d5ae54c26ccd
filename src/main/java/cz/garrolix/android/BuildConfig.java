package cz.garrolix.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "in.sunnydigital";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sunnyDigitalPlain";
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "2.0.34";
    public static final String FLAVOR_base = "sunnyDigital";
    public static final String FLAVOR_extension = "plain";
}
