package cz.garrolix.android;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.ProgramGuide;
import cz.garrolix.android.ui.SlidingTabStrip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after login: channel lists, PVR tab, partner logo, the day's guide. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** Texts of the TextViews in a row view, depth first. */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The first text of each row the list's adapter makes. */
    private static List<String> rowTitles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(texts(adapter.getView(i, null, list), new ArrayList<>()).get(0));
        }
        return titles;
    }

    @Test
    public void afterLoginShowsChannelsRecordsPartnerLogoAndDayGuide() {
        ActivityController<MainActivity> controller = StandIn.login("demo-user");
        MainActivity main = controller.get();

        AbsListView tv = (AbsListView) main.findViewById(R.id.left_drawer_list_tv);
        AbsListView radio = (AbsListView) main.findViewById(R.id.left_drawer_list_radio);
        StandIn.waitFor("channels", () -> tv.getCount() > 0 && radio.getCount() > 0);
        assertEquals(Arrays.asList("Stand-in One", "Stand-in News", "Stand-in Sport", "Late Night", "Premium Movies"),
                rowTitles(tv));
        assertEquals(Arrays.asList("Radio One", "Jazz Radio", "Night Radio"), rowTitles(radio));
        assertEquals(View.VISIBLE, tv.getVisibility());

        // The PVR tab shows the records (and the series header) instead of the channels.
        ExpandableListView pvr = (ExpandableListView) main.findViewById(R.id.left_drawer_list_pvr);
        StandIn.waitFor("records", () -> pvr.getExpandableListAdapter().getGroupCount() > 0);
        ((SlidingTabStrip) main.findViewById(R.id.left_drawer_tabs)).getChildAt(2).performClick();
        assertEquals(View.VISIBLE, pvr.getVisibility());
        assertEquals(View.GONE, tv.getVisibility());
        ExpandableListAdapter records = pvr.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < records.getGroupCount(); i++) {
            texts(records.getGroupView(i, false, null, pvr), shown);
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Evening Serial", "Morning Briefing", "Quiz Time")));

        // The partner logo from the user info is loaded by Picasso, not the fallback logo; Picasso
        // batches its results for 200 ms of the (here paused) clock.
        ImageView logo = (ImageView) main.findViewById(R.id.partner_logo);
        StandIn.waitFor("partner logo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return logo.getDrawable() != null;
        });
        assertEquals("PicassoDrawable", logo.getDrawable().getClass().getSimpleName());

        // The whole day's guide is in, e.g. the 12 shows of the first channel.
        ProgramGuide guide = Data.getInstance().getProgramGuide();
        DateTime today = Data.getInstance().getNow().withTimeAtStartOfDay();
        StandIn.waitFor("day guide", () -> guide.hasWholeDayProgramsForChannels(today));
        assertEquals(12, guide.getDayProgramsOnChannel(Data.getInstance().getChannelById("ct1"), today).size());
        controller.pause().stop().destroy();
    }
}
