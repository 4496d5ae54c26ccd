package cz.garrolix.android.api;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.garrolix.android.core.api.BaseApi;

/**
 * This class extends BaseApi and provides the API object
 */
public class Api extends BaseApi {

    private static Api instance;

    private Api(Context context, String baseUrl, String unit) {
        super(context, baseUrl, "androidportable", unit, "m3u8", "m3u8", "vlc");
    }

    public static Api getInstance(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            String customUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("API_URL", ApiConstants.BASE_URL);
            if (customUrl.equals(ApiConstants.BASE_URL))
                customUrl = ApiConstants.BASE_URL;
            instance = new Api(context, customUrl, ApiConstants.UNIT);
        }
        return instance;
    }
}
