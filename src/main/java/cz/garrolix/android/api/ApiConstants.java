package cz.garrolix.android.api;

/**
 * This class contains basic API constants, including
 * the Base API URL
 */
public class ApiConstants {

    private static final String DEPLOY_URL = "http://203.0.113.10/api/";

    private static final String DEBUG_URL = "https://backup.example:444/api/";

    public static final String BASE_URL = DEPLOY_URL;

    public static final String UNIT = "default";

}
