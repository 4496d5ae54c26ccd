/*
 * String keys shared across the app; Util reads the user and demo-user entries from the default
 * SharedPreferences under these names. The string value is the stored key, so changing a value
 * loses whatever was saved under the old one.
 */
package cz.garrolix.android.util;

public class Constants {

    public static final String FIRST_START = "FIRST_START";

    /**
     * These two keys have short mixed-case values, unlike the rest, which repeat their constant
     * name.
     */
    public static final String USER_LOGIN = "Login";

    public static final String USER_PASSWORD = "Password";

    public static final String USER_AUTOLOGIN = "USER_AUTOLOGIN";

    public static final String USER_GENERATED_PASSWORD = "USER_GENERATED_PASSWORD";

    public static final String USER_DEVICE_ID = "USER_DEVICE_ID";

    public static final String USER_NAME = "USER_NAME";

    /**
     * DEMO_USER_LOGGED is read as a boolean by Util.isUserLoggedIn, while the two demo credential
     * keys are checked by Util.isDemoUserLoggedIn.
     */
    public static final String DEMO_USER_LOGGED = "DEMO_USER_LOGGED";

    public static final String DEMO_USER_GENERATED_PASSWORD = "DEMO_USER_GENERATED_PASSWORD";

    public static final String DEMO_USER_DEVICE_ID = "DEMO_USER_DEVICE_ID";

    public static final String CONTINUE_LOGGING = "CONTINUE_LOGGING";

    public static final String AUTO_LOGIN = "AUTO_LOGIN";

    public static final String SHARE_ID = "SHARE_ID";
    public static final String SHARE_TYPE = "SHARE_TYPE";
    public static final String SHARE_DIALOG_CHANNEL = "SHARE_DIALOG_CHANNEL";
    public static final String SHARE_DIALOG_TS = "SHARE_DIALOG_TS";

    public static final String SHUTDOWN_CHANNEL_ID = "SHUTDOWN_CHANNEL_ID";
    public static final String SHUTDOWN_CHANNEL_TYPE = "SHUTDOWN_CHANNEL_TYPE";
    /**
     * The video and radio values differ from their constant names, so compare against the values,
     * not the names.
     */
    public static final String SHUTDOWN_CHANNEL_TYPE_VIDEO = "TYPE_VIDEO";
    public static final String SHUTDOWN_CHANNEL_TYPE_RADIO = "TYPE_RADIO";

}
