/*
 * Checks the programme dialog's schedule button from alarm to notification link. GuideTest's
 * helpers log in and open the guide, the next day is selected, and the dialog of a programme that
 * starts later than Data's clock is opened. reminders filters the AlarmManager shadow down to
 * ScheduleWatchingReceiver alarms. One of them is fired, and the resulting notification's content
 * intent is replayed into a LoginActivity.
 */
package cz.garrolix.android;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.fragment.EpgFragment;
import cz.garrolix.android.ui.twodadapter.EPGItem;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The programme dialog's reminder: alarm, notification, its link, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private static List<ShadowAlarmManager.ScheduledAlarm> reminders(AlarmManager am) {
        // getScheduledAlarms returns a new list here, and removeIf edits only that list, not the
        // shadow's state.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Only alarms whose PendingIntent targets ScheduleWatchingReceiver remain. A null
        // component becomes "null" through String.valueOf, matches nothing and is dropped.
        alarms.removeIf(a -> !String.valueOf(shadowOf(a.operation).getSavedIntent().getComponent())
                .contains(ScheduleWatchingReceiver.class.getName()));
        return alarms;
    }

    @Test
    public void reminderSchedulesNotifiesOpensEventAndCancels() {
        MainActivity main = GuideTest.login();
        EpgFragment epg = GuideTest.openGuide(main);
        epg.getView().findViewById(R.id.day_next).performClick();
        StandIn.waitFor("tomorrow", () -> epg.getView().findViewById(R.id.day_next).isEnabled());
        GuideTest.idle();
        // The programme must start after Data's now, since the schedule button is asserted visible
        // right after.
        EPGItem cell = GuideTest.cell(epg, p -> p.startTime.isAfter(Data.getInstance().getNow()));
        Program program = cell.getProgram();
        DialogFragment dialog = GuideTest.tap(cell);
        View schedule = dialog.getView().findViewById(R.id.button_schedule);
        assertEquals(View.VISIBLE, schedule.getVisibility());
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);

        // On, off, on again.
        schedule.performClick();
        assertEquals(1, reminders(am).size());
        // The gap is measured on the app's clock and then added to the wall clock. A programme 2 h
        // ahead should trigger at about currentTimeMillis + 7,200,000, within one minute.
        long inAdvance = program.startTime.getMillis() - Data.getInstance().getNow().getMillis();
        assertTrue(Math.abs(System.currentTimeMillis() + inAdvance - reminders(am).get(0).triggerAtTime) < 60000);
        schedule.performClick();
        assertTrue(reminders(am).isEmpty());
        schedule.performClick();
        // The third click schedules the reminder again, and that alarm is the one fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = reminders(am).get(0);

        shadowOf(am).fireAlarm(alarm);
        GuideTest.idle();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder notification is expected under id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals(program.title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent link = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), link.getComponent().getClassName());

        // For the user who stays logged in, the link goes on to the main screen with the event.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        // SHARE_TYPE false marks an event link; ShareTest's channel link carries true. The default
        // of true makes the assert fail if the extra is missing.
        assertEquals(program.eventId, next.getStringExtra("SHARE_ID"));
        assertFalse(next.getBooleanExtra("SHARE_TYPE", true));
    }
}
