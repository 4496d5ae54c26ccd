/*
 * Sets up process-wide services when the application starts, in an order the later steps depend
 * on. Joda time data and Crashlytics are initialized first, then a Timber tree that forwards logs
 * to Crashlytics, then a crash handler wrapping whatever default handler existed at that point.
 * Preference defaults are applied before the show-locked-channels flag is read into Data.
 */
package cz.garrolix.android;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.fragment.SettingsFragment;
import cz.garrolix.android.util.Constants;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        // Crashlytics must be running before CrashlyticsTree or CrashHandler call it.
        Fabric.with(this, new Crashlytics());

        Timber.plant(new CrashlyticsTree());

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

        // With readAgain false, the XML defaults are written only if they have not been applied
        // before, so user choices survive.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);
        Data.getInstance().setShowLockedChannels(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(SettingsFragment.KEY_PREF_SHOW_DISABLED_CHANNELS, true));
    }

    private static class CrashlyticsTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only INFO and higher priorities reach the crash log; VERBOSE and DEBUG are dropped.
            if (priority != Log.VERBOSE && priority != Log.DEBUG) {
                Crashlytics.getInstance().core.log(priority, tag, message);

                if (t != null) {
                    Crashlytics.getInstance().core.logException(t);
                }
            }
        }
    }

    /**
     * Sends the stack trace of an uncaught exception to the server, then hands the exception to
     * the handler it replaced.
     */
    static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private Context mContext;
        private Thread.UncaughtExceptionHandler defaultUEH;

        private CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
            // The application context is kept so the handler does not hold an activity.
            mContext = context.getApplicationContext();
            defaultUEH = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("unhandled error", "exception", e);
            // The server can switch reporting off: a false answer stores CONTINUE_LOGGING as
            // false, and later crashes are then only passed on.
            boolean keepReporting = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(Constants.CONTINUE_LOGGING, true);
            if (keepReporting) {
                User user = Data.getInstance().getUser();
                // Without a user or device id, nothing is reported.
                if (user != null && user.deviceId != null) {
                    Api.getInstance(mContext).reportProblem(Log.getStackTraceString(e), user.deviceId)
                            .subscribeOn(Schedulers.newThread())
                            // Waits for the answer here: the previous handler below ends the process.
                            .toBlocking()
                            .subscribe(continueReporting -> {
                                        if (!continueReporting) {
                                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(Constants.CONTINUE_LOGGING, false).commit();
                                        }
                                    },
                                    throwable -> Timber.e(throwable, "cannot report problem"));
                }
            }
            // Runs after reporting succeeds, fails or is skipped, so the usual crash handling
            // still takes place.
            defaultUEH.uncaughtException(t, e);
        }
    }
}
