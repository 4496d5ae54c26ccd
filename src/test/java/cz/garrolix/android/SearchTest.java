/*
 * Searches the guide from the channel drawer's SearchView and checks the results list, reusing
 * PvrTest's login, row, expand and playback helpers. search submits the query, drains the main
 * looper and rebinds the results field. title goes through flat positions because expanded groups
 * shift the rows below them. The first test covers showing, closing, recording and playing
 * results; the second logs in with a null user and expects the server's refusals as toasts.
 */
package cz.garrolix.android;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import cz.garrolix.android.media.MediaPlayback;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Guide search in the channel drawer against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ActivityController<MainActivity> main;
    private ExpandableListView results;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private SearchView search(String query) {
        SearchView view = (SearchView) main.get().findViewById(R.id.left_drawer_search);
        results = (ExpandableListView) main.get().findViewById(R.id.left_drawer_list_search);
        // Passing true submits the query, so the submit listener runs, not just the text change.
        view.setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private String title(int group) {
        // The group index is turned into a flat position first, because any expanded group above
        // it adds child rows.
        View row = PvrTest.row(results, results.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
        return ((TextView) row.findViewById(R.id.pvr_group_title)).getText().toString();
    }

    @Test
    public void searchShowsMatchesClosesRecordsAndPlays() {
        main = PvrTest.login("demo-user");
        ((LinearLayout) main.get().findViewById(R.id.left_drawer_tabs)).getChildAt(1).performClick();
        search("N");
        // A one-letter query leaves the results list hidden.
        assertEquals(View.GONE, results.getVisibility());

        SearchView view = search("news");
        StandIn.waitFor("results", () -> results.getVisibility() == View.VISIBLE && results.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(View.GONE, main.get().findViewById(R.id.left_drawer_list_radio).getVisibility());
        int count = results.getExpandableListAdapter().getGroupCount();
        // Both the first and the last title must contain the query, compared without regard to
        // case.
        assertTrue(title(0).toLowerCase().contains("news") && title(count - 1).toLowerCase().contains("news"));

        // Closing the search (clear the text, then close) shows the selected tab again.
        View close = view.findViewById(view.getResources().getIdentifier("search_close_btn", "id", "android"));
        close.performClick();
        close.performClick();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.left_drawer_list_radio).getVisibility());

        // The last one (days ahead) is recorded: it joins the PVR list.
        search("news");
        StandIn.waitFor("results again", () -> results.getVisibility() == View.VISIBLE);
        ExpandableListView pvr = (ExpandableListView) main.get().findViewById(R.id.left_drawer_list_pvr);
        // The PVR group count is taken first, so the wait can require exactly one new group.
        int records = pvr.getExpandableListAdapter().getGroupCount();
        CheckBox record = (CheckBox) PvrTest.expand(results, count - 1).findViewById(R.id.program_record);
        assertFalse(record.isChecked());
        record.performClick();
        StandIn.waitFor("record in pvr", () -> pvr.getExpandableListAdapter().getGroupCount() == records + 1);

        // The first result (yesterday's) plays as timeshift.
        search("news");
        StandIn.waitFor("results again", () -> results.getVisibility() == View.VISIBLE);
        // Result 0 is expected to be a past programme, so its play button must start a TS
        // playback.
        PvrTest.expand(results, 0).findViewById(R.id.program_play).performClick();
        StandIn.waitFor("timeshift", () -> PvrTest.playback(main.get()) != null
                && PvrTest.playback(main.get()).getType() == MediaPlayback.Type.TS);
    }

    /** The demo account may not record a channel outside the demo: the server's refusals are toasts. */
    @Test
    public void recordAndSeriesRefusalsAreToasted() {
        main = PvrTest.login(null);
        search("crime");
        StandIn.waitFor("results", () -> results.getExpandableListAdapter().getGroupCount() > 0);
        // The child row of the last result holds both the record and the series checkboxes used
        // below.
        View row = PvrTest.expand(results, results.getExpandableListAdapter().getGroupCount() - 1);
        CheckBox record = (CheckBox) row.findViewById(R.id.program_record);
        record.performClick();
        // shownToastCount counts every toast in the test, so waiting for 1 and then 2 checks that
        // each click shows exactly one toast.
        StandIn.waitFor("record toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("no access", ShadowToast.getTextOfLatestToast());
        // After the refusal the checkbox is back to unchecked.
        assertFalse(record.isChecked());

        CheckBox series = (CheckBox) row.findViewById(R.id.program_record_serial);
        assertEquals(View.VISIBLE, series.getVisibility());
        series.performClick();
        StandIn.waitFor("series toast", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("no access", ShadowToast.getTextOfLatestToast());
        assertFalse(series.isChecked());
    }
}
