/*
 * Opens the right-hand programme drawer for the playing channel and walks through its day pages:
 * the marked current programme, paging back and forward, recording from a row, playing the running
 * programme as timeshift, overlapping day requests and the switch to a recording's playback.
 * Login, idling and view search come from GuideTest's static helpers; row() expands a group and
 * returns its child row as currently laid out. The steps build on one another's state: the day
 * shown in the drawer, the playback running and the PVR records in Data.
 */
package cz.garrolix.android;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cz.garrolix.android.adapter.ProgramAdapter;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.ProgramGuide;
import cz.garrolix.android.event.ChannelChangedEvent;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;
import cz.garrolix.android.util.Util;

import java.time.Duration;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The programme drawer of the playing channel. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsDrawerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** The shown row of a group, expanded. */
    private static View row(ExpandableListView list, int group) {
        // The group is expanded and then selected so that the list scrolls it into view;
        // getChildAt reaches laid-out rows only, so an off-screen row would come back null.
        list.expandGroup(group);
        list.setSelectedGroup(group);
        GuideTest.idle();
        // The flat position counts group and child rows from the top; for example, with groups 0
        // to 2 collapsed, child 0 of group 3 is flat position 4, and with the first visible
        // position at 2 it is getChildAt(2).
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    @Test
    public void drawerShowsChannelDayPagesAndPlaysAndRecordsFromRow() throws InterruptedException {
        MainActivity main = GuideTest.login();
        AbsListView tv = (AbsListView) main.findViewById(R.id.left_drawer_list_tv);
        int ct2 = 0;
        while (!"ct2".equals(((Channel) tv.getAdapter().getItem(ct2)).id)) ct2++;
        tv.performItemClick(null, ct2, 0);
        ModernMediaController video = (ModernMediaController) main.findViewById(R.id.videoSurface);
        // Any playback at all is enough here; its programme is read below.
        StandIn.waitFor("live ct2", () -> video.getCurrentPlayback() != null);

        shadowOf(main).clickMenuItem(R.id.action_programs);
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // At most 50 steps of 20 ms, one second of clock in all, until the end drawer is open.
        for (int i = 0; i < 50 && !layout.isDrawerOpen(Gravity.END); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout.computeScroll(); // the drawer slides from draw(), which nothing runs here
        }
        assertTrue(layout.isDrawerOpen(Gravity.END));
        View drawer = main.findViewById(R.id.right_drawer);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.right_drawer_list);
        TextView title = (TextView) drawer.findViewById(R.id.day_title);
        DateTime today = Data.getInstance().getNow().withTimeAtStartOfDay();
        // The drawer opens on today's page.
        assertEquals(Util.getDayTitle(main, today), title.getText().toString());
        Program current = video.getCurrentPlayback().getProgram();
        List<View> marked = GuideTest.views(list, View.class);
        // Only the row of the running programme carries the left_line mark, and its title must
        // match the programme being played.
        marked.removeIf(v -> v.getId() != R.id.left_line);
        assertEquals(1, marked.size());
        assertEquals(current.title, ((TextView) ((View) marked.get(0).getParent())
                .findViewById(R.id.program_group_title)).getText().toString());

        // Yesterday is downloaded, today is cached, tomorrow is downloaded.
        int[] buttons = {R.id.day_back, R.id.day_next, R.id.day_next};
        for (int i = 0; i < 3; i++) {
            DateTime day = today.plusDays(i - 1);
            drawer.findViewById(buttons[i]).performClick();
            StandIn.waitFor("day " + day, () -> list.getExpandableListAdapter().getGroupCount() > 0);
            assertEquals(Util.getDayTitle(main, day), title.getText().toString());
            for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
                Program p = (Program) list.getExpandableListAdapter().getGroup(g);
                // Each row overlaps the day: it ends after midnight at the start and starts before
                // the next midnight, so programmes crossing midnight belong to both days.
                assertTrue(p.endTime.isAfter(day) && p.startTime.isBefore(day.plusDays(1)));
            }
        }

        // Record tomorrow's first programme from its row.
        Program first = (Program) list.getExpandableListAdapter().getGroup(0);
        CheckBox record = (CheckBox) row(list, 0).findViewById(R.id.program_record);
        record.performClick();
        // The record request completes asynchronously; the PVR in Data is the source the checkbox
        // follows.
        StandIn.waitFor("recorded", () -> Data.getInstance().getPvr().isRecorded(first));
        GuideTest.idle();
        // After idling, the row's checkbox shows the recorded state.
        assertTrue(record.isChecked());

        // Back to today: play the running programme from its row as timeshift.
        drawer.findViewById(R.id.day_back).performClick();
        GuideTest.idle();
        // The adapter's current-programme group on today's page.
        int group = ((ProgramAdapter) list.getExpandableListAdapter()).getCurrentProgramPosition();
        row(list, group).findViewById(R.id.program_play).performClick();
        // Playing from the row switches the playback type to timeshift.
        StandIn.waitFor("timeshift", () -> video.getCurrentPlayback().getType() == MediaPlayback.Type.TS);
        // The same programme that was live before now plays as timeshift.
        assertEquals(current, video.getCurrentPlayback().getProgram());

        // Quick taps leave two downloads of the day before yesterday pending; its rows show once.
        ProgramGuide guide = Data.getInstance().getProgramGuide();
        Channel channel = video.getCurrentPlayback().getChannel();
        DateTime dayBefore = today.minusDays(2);
        // From today: back to -1, back to -2, forward to -1, back to -2, so the day before
        // yesterday is requested twice.
        for (int button : new int[]{R.id.day_back, R.id.day_back, R.id.day_next, R.id.day_back}) {
            drawer.findViewById(button).performClick();
        }
        // Waits for the guide to hold the whole day and for the drawer to show it.
        StandIn.waitFor("day before yesterday", () -> guide.hasWholeDayProgramsOnChannel(channel, dayBefore)
                && list.getExpandableListAdapter().getGroupCount() > 0);
        Thread.sleep(500); // the other reply
        GuideTest.idle();
        // The row count equals the guide's count for that day, so the second reply does not add
        // rows a second time.
        assertEquals(guide.getDayProgramsOnChannel(channel, dayBefore).size(), list.getExpandableListAdapter().getGroupCount());

        // A recording's playback shows today in place of those rows.
        BusProvider.getInstance().post(new ChannelChangedEvent(new MediaPlayback.Builder()
                .type(MediaPlayback.Type.PVR).channel(channel).build()));
        // A PVR playback event for the same channel makes the drawer switch back to today's page.
        GuideTest.idle();
        assertEquals(guide.getDayProgramsOnChannel(channel, today).size(), list.getExpandableListAdapter().getGroupCount());
    }
}
