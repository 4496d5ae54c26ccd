/*
 * Static helpers shared across screens. They restore a saved user or demo user from default
 * SharedPreferences into the Data singleton, check connectivity, format durations and day labels,
 * and decide whether HLS playback of a program applies. The login checks are not pure queries:
 * whenever they return true, they also install a User in Data.
 */
package cz.garrolix.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import cz.garrolix.android.R;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Drm;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.User;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import timber.log.Timber;

public class Util {

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isUserLoggedIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        User user = new User();
        user.userName = preferences.getString(Constants.USER_NAME, null);
        user.password = preferences.getString(Constants.USER_GENERATED_PASSWORD,null);
        user.deviceId = preferences.getString(Constants.USER_DEVICE_ID,null);
        user.isDemo = preferences.getBoolean(Constants.DEMO_USER_LOGGED,false);
        // Logs only whether each value is present, never the values themselves.
        Timber.d("deviceId: " + (user.deviceId != null) + " pass: " + (user.password != null));
        // Only a stored password and device id decide the result; userName and isDemo are copied
        // but may be null or false.
        if (user.password == null || user.deviceId == null)
            return false;
        else {
            Data.getInstance().setUser(user);
            return true;
        }
    }

    public static boolean isDemoUserLoggedIn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        User user = new User();
        // Demo credentials live under separate keys, and isDemo is forced to true only when both
        // are present.
        user.password = preferences.getString(Constants.DEMO_USER_GENERATED_PASSWORD,null);
        user.deviceId = preferences.getString(Constants.DEMO_USER_DEVICE_ID,null);
        if (user.password == null || user.deviceId == null)
            return false;
        else {
            user.isDemo = true;
            Data.getInstance().setUser(user);
            return true;
        }
    }

    public static boolean isOnMobileData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getActiveNetworkInfo();
        // A mobile network that is still CONNECTING counts as well; with no active network the
        // result is false.
        return mobileInfo != null && mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE && (mobileInfo.getState() == NetworkInfo.State.CONNECTED || mobileInfo.getState() == NetworkInfo.State.CONNECTING);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static String getProductName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer == null) {
            manufacturer = "unknown";
        }
        if (model == null) {
            model = "unknown";
        }

        // Yields "manufacturer:model", with "unknown" substituted for either null part.
        return manufacturer + ":" + model;
    }

    public static String getHumanReadableDuration(int duration) {
        // Example: 5430 seconds gives hours 1 and minutes 90 - 60 = 30, so "01:30". Leftover
        // seconds are dropped, and %02d is only a minimum width, so 360000 seconds gives "100:00".
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes = TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
        return String.format("%02d", hours) + ":" +
                String.format("%02d", minutes);

    }

    public static int getDpPixelSize(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 is 5.0, so 5.
        return (int)((dp * metrics.density) + 0.5);
    }

    public static String getDayTitle(Context context, DateTime day) {
        // Without a context no string resources can be read, so the plain date format is returned.
        if (context == null) {
            return day.toString("dd. MM.");
        }

        Integer dayTitleId = null;
        DateTime now = Data.getInstance().getNow();
        // Compares start-of-day values, so the time of day is ignored, and "today" follows
        // Data.getNow rather than the device clock.
        DateTime dayDate = day.withTimeAtStartOfDay();
        if (dayDate.isEqual(now.withTimeAtStartOfDay())) {
            dayTitleId = R.string.today;
        } else if (dayDate.isEqual(now.minusDays(1).withTimeAtStartOfDay())) {
            dayTitleId = R.string.yesterday;
        } else if (dayDate.isEqual(now.plusDays(1).withTimeAtStartOfDay())) {
            dayTitleId = R.string.tomorrow;
        } else {
            dayTitleId = null;
        }

        // Days other than yesterday, today and tomorrow fall back to a date such as "05. 03.".
        return dayTitleId == null ? day.toString("dd. MM.") : context.getResources().getString(dayTitleId);
    }

    public static String getStreamFormat(Context context) {
        // Always returns m3u8, so the format test in isHlsNowPlaying always passes; context is not
        // used.
        return "m3u8";
    }

    public static boolean isHlsNowPlaying(Context context, Channel channel, Program program) {
        DateTime now = Data.getInstance().getNow();
        // True strictly after the start and until the end plus timeshiftAfterEvent plus 30
        // seconds. For example, a program ending 20:00 with timeshiftAfterEvent 60 stays true
        // until 20:01:30. channel is only dereferenced once program is non-null and has started.
        return getStreamFormat(context).equals("m3u8") && program != null && program.startTime.isBefore(now) && program.endTime.plusSeconds(channel.timeshiftAfterEvent + 30).isAfter(now);
    }

    public static boolean isDrmRegistered() {
        Drm drm = Data.getInstance().getDrm();
        // Registration needs a client key, not merely a Drm object.
        return drm != null && drm.clientKey != null;
    }

    public static String getSystemLanguageISO639() {
        Locale locale = Locale.getDefault();
        // Returns only the language part of the default locale, for example "en" for en_US.
        return locale.getLanguage();
    }
}
