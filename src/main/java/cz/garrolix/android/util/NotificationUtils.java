/*
 * Schedules and cancels wake-up alarms for programs and records the scheduled event ids as a
 * string set in default SharedPreferences, which isNotificationScheduled queries.
 * createScheduledNotification adds the id and sets an alarm, while cancelScheduledAlarm cancels
 * the alarm and removes the id. Both build the alarm's PendingIntent with preparePendingIntent.
 * Its request code and target must match between the two calls, or cancel will not find the alarm
 * set earlier.
 */
package cz.garrolix.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.garrolix.android.ScheduleWatchingReceiver;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Program;

import java.util.HashSet;
import java.util.Set;

public class NotificationUtils {

    private static final String SCHEDULED_NOTIFICATIONS = "SCHEDULED_NOTIFICATIONS";
    /**
     * Add program to array in shared preferences
     */
    public static void createScheduledNotification(Context context, Program program) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place. Adding an id that is already present leaves the set unchanged.
        Set<String> scheduledProgramIds = new HashSet<String>(prefs.getStringSet(SCHEDULED_NOTIFICATIONS, new HashSet<String>()));
        scheduledProgramIds.add(program.eventId);
        prefs.edit().putStringSet(SCHEDULED_NOTIFICATIONS, scheduledProgramIds).apply();

        //now let's put it into alarm manager
        AlarmManager am = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Converts the program start from the data clock into device wall-clock time. For example,
        // if Data.getNow is 10:00 and the program starts at 10:30, the alarm fires 30 minutes
        // after System.currentTimeMillis(), even if the device clock differs from the data clock.
        am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + (program.startTime.getMillis() - Data.getInstance().getNow().getMillis()),
                preparePendingIntent(context, program));
    }

    public static void cancelScheduledAlarm(Context context, Program program) {
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches alarms by an equivalent PendingIntent, so this rebuilds the same
        // one that was used when the alarm was set.
        am.cancel(preparePendingIntent(context, program));
        //remove it as well
        eraseScheduledNotification(context, program.eventId);
    }

    /**
     * Remove program from array in shared preferences
     */
    public static void eraseScheduledNotification(Context context, String eventId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Set<String> scheduledProgramIds = new HashSet<String>(prefs.getStringSet(SCHEDULED_NOTIFICATIONS, new HashSet<String>()));
        scheduledProgramIds.remove(eventId);
        prefs.edit().putStringSet(SCHEDULED_NOTIFICATIONS, scheduledProgramIds).apply();
    }

    public static boolean isNotificationScheduled(Context context, Program program) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Only read here, so no copy is needed; if the key is absent, the empty default makes the
        // result false.
        Set<String> scheduledProgramIds = prefs.getStringSet(SCHEDULED_NOTIFICATIONS, new HashSet<String>());
        return scheduledProgramIds.contains(program.eventId);
    }

    private static PendingIntent preparePendingIntent(Context context, Program program) {
        // Ties the PendingIntent identity to Program.hashCode, so the fields that method uses
        // decide which alarm a later cancel reaches.
        int pendingIntentCode = program.hashCode();
        Intent i = new Intent(context, ScheduleWatchingReceiver.class);
        i.putExtra(ScheduleWatchingReceiver.NOTIFICATION_TITLE, program.title);
        i.putExtra(ScheduleWatchingReceiver.NOTIFICATION_PROGRAM_ID, program.eventId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // rescheduled program carries its latest title.
        return PendingIntent.getBroadcast(context.getApplicationContext(),pendingIntentCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
