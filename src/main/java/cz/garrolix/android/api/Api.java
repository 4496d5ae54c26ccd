/*
 * Provides one shared API client. It is created on the first getInstance call, using a base URL
 * read from default shared preferences under the ApiUrlActivity key, or the built-in base URL when
 * none is stored.
 */
package cz.garrolix.android.api;

import android.content.Context;
import android.preference.PreferenceManager;

import cz.garrolix.android.ApiUrlActivity;
import cz.garrolix.android.core.api.BaseApi;

/**
 * This class extends BaseApi and provides the API object
 */
public class Api extends BaseApi {

    private static Api instance;

    private Api(Context context, String baseUrl, String unit) {
        super(context, baseUrl, PLATFORM_MOBILE, unit, FORMAT_HLS, FORMAT_HLS, FORMAT_PROGRESSIVE);
    }

    public static Api getInstance(Context context) {
        if (instance == null) {
            // The application context is what gets stored, so the shared client never keeps a
            // passed-in activity alive.
            context = context.getApplicationContext();
            String customUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(ApiUrlActivity.API_URL, ApiConstants.BASE_URL);
            if (customUrl.equals(ApiConstants.BASE_URL))
                customUrl = ApiConstants.BASE_URL;
            instance = new Api(context, customUrl, ApiConstants.UNIT);
        }
        return instance;
    }
}
