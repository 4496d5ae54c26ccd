/*
 * Drives the PVR tab of the main screen's left drawer through Robolectric. login waits until the
 * PVR ExpandableListView has groups, and openPvrTab then switches to the third drawer tab and
 * keeps the list and its header in fields. Records are found by title through the adapter by
 * records, not by fixed index. row and expand turn group indexes into visible child views, and
 * SearchTest calls them too, along with login and playback, so their position arithmetic serves
 * both classes. tearDown shuts the activity down only when a test got as far as logging in.
 */
package cz.garrolix.android;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.Rule;
import cz.garrolix.android.fragment.PinDialogFragment;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;
import cz.garrolix.android.util.Constants;

import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PVR tab of the channel drawer against the API stand-in, logged in as demo-user. */
@RunWith(RobolectricTestRunner.class)
public class PvrTest {

    @org.junit.Rule
    public final StandIn standIn = new StandIn();
    /**
     * Assigned by openPvrTab, so it stays null when a test fails before logging in.
     */
    private ActivityController<MainActivity> main;
    private ExpandableListView list;
    /**
     * Child 1 of this group is the text that must be GONE while records exist and VISIBLE once the
     * last one is deleted.
     */
    private ViewGroup header;

    @After
    public void tearDown() {
        // Without this check, a test that failed before login would also throw from tearDown.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Logs in through the login form on wifi and waits until the PVR list is filled. */
    static ActivityController<MainActivity> login(String user) {
        // The network is set to wifi before StandIn.login, so the activity sees wifi from its
        // first start.
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
        ActivityController<MainActivity> main = StandIn.login(user);
        ExpandableListView pvr = (ExpandableListView) main.get().findViewById(R.id.left_drawer_list_pvr);
        // The helper returns only once the PVR adapter reports at least one group, so callers can
        // index into it at once.
        StandIn.waitFor("pvr list", () -> pvr.getExpandableListAdapter().getGroupCount() > 0);
        return main;
    }

    /** The row at a flat list position, scrolled into view (a frame passes for the layout). */
    static View row(ExpandableListView list, int flat) {
        // setSelection scrolls the flat position into the visible window, because the list only
        // has child views for visible rows.
        list.setSelection(flat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Child indexes count from the first visible row; with flat 7 and first visible 5, the row
        // is child 2.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** Clicks the group's row and returns the row below it (its child when it has one). */
    static View expand(ExpandableListView list, int group) {
        // A flat position also counts the child rows of expanded groups above it; if group 0 is
        // expanded with one child, group 1 sits at flat 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // performItemClick on a group row toggles its expansion as a tap would, so calling expand
        // on a group that is already open would collapse it and fail the assert.
        list.performItemClick(row(list, flat), flat, list.getExpandableListAdapter().getGroupId(group));
        assertTrue(list.isGroupExpanded(group));
        // A second layout pass is needed so the row at flat + 1 exists. When the group has no
        // children, as the series header, that row is the next group's row.
        row(list, flat);
        return list.getChildAt(flat + 1 - list.getFirstVisiblePosition());
    }

    static MediaPlayback playback(MainActivity activity) {
        // Returns the controller's current playback, which the tests treat as null until something
        // starts playing.
        return ((ModernMediaController) activity.findViewById(R.id.videoSurface)).getCurrentPlayback();
    }

    private void openPvrTab() {
        main = login("demo-user");
        ((LinearLayout) main.get().findViewById(R.id.left_drawer_tabs)).getChildAt(2).performClick();
        list = (ExpandableListView) main.get().findViewById(R.id.left_drawer_list_pvr);
        // Lets the tab switch take effect before the visibility asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The list header: the capacity view, then the "no records" text.
        header = (ViewGroup) main.get().findViewById(R.id.pvr_progress).getParent().getParent();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.left_drawer_list_tv).getVisibility());
    }

    /** Groups of the records with this title; only the started ones when started is set. */
    private List<Integer> records(String title, boolean started) {
        // Indexes come back in adapter order, so get(0) is the topmost match.
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            Object g = list.getExpandableListAdapter().getGroup(i);
            // Non-Record groups, such as the Rule header at group 0, are skipped. "Started"
            // compares against Data's clock, not the system clock, so a record starting exactly
            // now counts as not started.
            if (g instanceof Record && ((Record) g).title.equals(title)
                    && (!started || ((Record) g).startTime.isBefore(Data.getInstance().getNow()))) {
                groups.add(i);
            }
        }
        return groups;
    }

    @Test
    public void pvrTabShowsRecordsUnderSeriesHeaderWithCapacity() {
        openPvrTab();
        Pvr pvr = Data.getInstance().getPvr();
        // 40:00 of available capacity matches the 144000 seconds used for the progress bar below
        // (144000 / 3600 = 40 hours).
        assertEquals("40:00", ((TextView) main.get().findViewById(R.id.pvr_capacity_available)).getText().toString());
        // recordedDuration is in seconds, shown as hours:minutes; 7380 s gives "02:03".
        assertEquals(String.format("%02d:%02d", pvr.recordedDuration / 3600, pvr.recordedDuration / 60 % 60),
                ((TextView) main.get().findViewById(R.id.pvr_capacity_stored)).getText().toString());
        int progress = ((ProgressBar) main.get().findViewById(R.id.pvr_progress)).getProgress();
        // Progress is the percentage of 144000 s, using integer division: 7380 * 100 / 144000 = 5.
        // The > 0 check needs at least 1440 s recorded.
        assertTrue(progress > 0 && progress == pvr.recordedDuration * 100 / 144000);
        assertEquals(View.GONE, header.getChildAt(1).getVisibility());

        // The series rule heads its recordings; its box shows the rule is on.
        assertEquals("Crime Story", ((Rule) list.getExpandableListAdapter().getGroup(0)).name);
        // Flat row 1 is the first record below the collapsed header; the series name and its
        // checkbox are shown on that record's row.
        assertEquals("Crime Story", ((TextView) row(list, 1).findViewById(R.id.pvr_section)).getText().toString());
        assertTrue(seriesBox().isChecked());
        assertTrue(list.getExpandableListAdapter().getGroup(1) instanceof Record);
        // Expanding the header must not crash; it has no child row.
        expand(list, 0);
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

        // A started Evening Serial record shows both play and delete in its child row.
        View child = expand(list, records("Evening Serial", true).get(0));
        assertEquals(View.VISIBLE, child.findViewById(R.id.pvr_play).getVisibility());
        assertEquals(View.VISIBLE, child.findViewById(R.id.pvr_delete).getVisibility());
    }

    @Test
    public void playRecordAndPinRecordThroughPinDialog() {
        openPvrTab();
        // This record plays without a PIN, and the wait also requires a time shift on the PVR
        // playback.
        expand(list, records("Evening Serial", true).get(0)).findViewById(R.id.pvr_play).performClick();
        StandIn.waitFor("record playback", () -> playback(main.get()) != null
                && playback(main.get()).getType() == MediaPlayback.Type.PVR && playback(main.get()).getTimeShift() != null);
        assertEquals("ct1", playback(main.get()).getChannel().id);

        // The Crime Story record asks for a PIN first, so playback stays on ct1 while the dialog
        // is open.
        expand(list, records("Crime Story", true).get(0)).findViewById(R.id.pvr_play).performClick();
        StandIn.waitFor("pin dialog", () -> main.get().getFragmentManager().findFragmentByTag(PinDialogFragment.TAG) != null);
        assertEquals("ct1", playback(main.get()).getChannel().id);
        DialogFragment pin = (DialogFragment) main.get().getFragmentManager().findFragmentByTag(PinDialogFragment.TAG);
        ((EditText) pin.getDialog().findViewById(R.id.pin)).setText("1234");
        // Confirming the dialog with this PIN replaces the ct1 playback with the record on ct4.
        pin.getDialog().findViewById(R.id.positive).performClick();
        StandIn.waitFor("pin record playback", () -> "ct4".equals(playback(main.get()).getChannel().id));
        assertEquals(MediaPlayback.Type.PVR, playback(main.get()).getType());
    }

    @Test
    public void deleteRecordsUntilNoneLeft() {
        openPvrTab();
        // Each deleted record leaves the list (the last one takes the series header with it).
        while (list.getExpandableListAdapter().getGroupCount() > 0) {
            // The last group is deleted each time, so the indexes of the groups above it stay put;
            // left is a local so the lambda can capture it.
            int left = list.getExpandableListAdapter().getGroupCount();
            expand(list, left - 1).findViewById(R.id.pvr_delete).performClick();
            // Zero is accepted too, because deleting the last record also removes the series
            // header, so the count drops by two.
            StandIn.waitFor("record deleted", () -> list.getExpandableListAdapter().getGroupCount() == left - 1
                    || list.getExpandableListAdapter().getGroupCount() == 0);
        }
        assertEquals(View.VISIBLE, header.getChildAt(1).getVisibility());
        assertEquals(main.get().getString(R.string.pvr_no_records), ((TextView) header.getChildAt(1)).getText().toString());
    }

    @Test
    public void seriesBoxOffAndOnFollowsRule() {
        openPvrTab();
        // Both counts are taken before the rule is switched off, so they can be compared after
        // each toggle.
        int all = records("Crime Story", false).size();
        int started = records("Crime Story", true).size();
        seriesBox().performClick();
        StandIn.waitFor("rule off", () -> ((Rule) list.getExpandableListAdapter().getGroup(0)).disabled);
        // The episodes not yet started go; the ones recorded stay under the header.
        assertTrue(started < all);
        assertEquals(started, records("Crime Story", false).size());
        assertFalse(seriesBox().isChecked());

        // Switching the rule back on brings the unstarted episodes back, restoring the original
        // count.
        seriesBox().performClick();
        StandIn.waitFor("rule on", () -> !((Rule) list.getExpandableListAdapter().getGroup(0)).disabled);
        assertEquals(all, records("Crime Story", false).size());
        assertTrue(seriesBox().isChecked());
    }

    private CheckBox seriesBox() {
        // The row is fetched again on each call, because the view at flat 1 can be rebound after
        // the list changes.
        return (CheckBox) row(list, 1).findViewById(R.id.pvr_record_serial);
    }

    /** A record deleted elsewhere (another session) and then played from the list: the refusal is a toast. */
    @Test
    public void timeshiftRefusalIsToasted() throws Exception {
        openPvrTab();
        Record record = (Record) list.getExpandableListAdapter().getGroup(records("Evening Serial", true).get(0));
        // The device id and generated password that login stored are used to open a separate
        // server session.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
        String cookie = new URL(standIn.url + "device-login?deviceId=" + prefs.getString(Constants.USER_DEVICE_ID, "")
                + "&password=" + prefs.getString(Constants.USER_GENERATED_PASSWORD, "")).openConnection().getHeaderField("Set-Cookie");
        URLConnection delete = new URL(standIn.url + "delete-record?recordId=" + record.recordId).openConnection();
        // Only the name=value part before the first ';' is sent back; cookie attributes such as
        // Path are dropped.
        delete.setRequestProperty("Cookie", cookie.split(";")[0]);
        // A response body starting with {"status":1 is taken as the delete having succeeded.
        assertTrue(new Scanner(delete.getInputStream()).nextLine().startsWith("{\"status\":1"));

        // The app was not told about the delete, so the row is still listed; playing it gets the
        // server's refusal.
        expand(list, records("Evening Serial", true).get(0)).findViewById(R.id.pvr_play).performClick();
        StandIn.waitFor("toast", () -> "record not found".equals(ShadowToast.getTextOfLatestToast()));
    }
}
