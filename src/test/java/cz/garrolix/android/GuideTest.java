/*
 * Robolectric tests of the programme guide: the day guide in MainActivity's EpgFragment with day
 * paging and failed downloads, the programme dialog with recording, series rule and timeshift
 * play, the drawing of a single EPGItem cell, EPGActivity's grid, and the midnight alarm and
 * connectivity broadcasts. The static package-private helpers log in on wifi, open the guide, find
 * shown views by walking the view tree, and pick or tap guide cells by their Program. Tests wait
 * with StandIn.waitFor for data to load, then check the views or Data's state.
 */
package cz.garrolix.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.EpgParsedEvent;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.event.PlaylistParsedEvent;
import cz.garrolix.android.fragment.EpgFragment;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;
import cz.garrolix.android.ui.twodadapter.EPGItem;
import cz.garrolix.android.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day guide, the programme dialog, EPGActivity, midnight refresh, network change. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** Logs demo-user in through the form on wifi; waits for the day guide and the PVR. */
    static MainActivity login() {
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
        MainActivity main = StandIn.login("demo-user").get();
        // Both conditions are needed: the PVR has arrived and every channel has programmes for the
        // whole of the current day.
        StandIn.waitFor("day guide and pvr", () -> Data.getInstance().getPvr() != null
                && Data.getInstance().getProgramGuide().hasWholeDayProgramsForChannels(Data.getInstance().getNow()));
        return main;
    }

    static void idle() {
        // Runs the tasks queued on the main looper so that clicks and fragment changes take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shown views of a type under root. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with its whole subtree; matches come
        // depth first, each parent before its children.
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) found.add(type.cast(root));
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) root).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    static EpgFragment openGuide(MainActivity main) {
        // Triggers the guide's options item, then looks the fragment up by its "epg_fragment" tag.
        shadowOf(main).clickMenuItem(R.id.action_epg);
        idle();
        EpgFragment epg = (EpgFragment) main.getFragmentManager().findFragmentByTag("epg_fragment");
        assertTrue(epg.isVisible());
        return epg;
    }

    /** The first shown guide cell whose programme matches. */
    static EPGItem cell(EpgFragment epg, Predicate<Program> which) {
        // Only shown cells count; an AssertionError is thrown if none matches.
        return views(epg.getView(), EPGItem.class).stream().filter(c -> which.test(c.getProgram()))
                .findFirst().orElseThrow(() -> new AssertionError("no such cell"));
    }

    /** Taps the cell; returns the programme dialog it opens. */
    static DialogFragment tap(EPGItem cell) {
        cell.performClick();
        idle();
        // Looked up by the "program_dialog" tag in the cell's activity; null if the tap opened no
        // dialog.
        return (DialogFragment) ((Activity) cell.getContext()).getFragmentManager().findFragmentByTag("program_dialog");
    }

    static boolean isNow(Program p) {
        DateTime now = Data.getInstance().getNow();
        // Strictly inside: a programme starting or ending exactly now does not count as on air.
        return p.startTime.isBefore(now) && p.endTime.isAfter(now);
    }

    @Test
    public void guideShowsTodayPagesDaysAndCloses() {
        MainActivity main = login();
        EpgFragment epg = openGuide(main);
        View root = epg.getView();
        DateTime now = Data.getInstance().getNow();
        assertFalse("logos", views(root, ImageView.class).isEmpty());
        assertTrue("hour header", views(root, TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals(String.valueOf(now.getHourOfDay()))));
        assertTrue("now cell", views(root, EPGItem.class).stream().anyMatch(c -> isNow(c.getProgram())));
        int line = main.getResources().getDimensionPixelSize(R.dimen.epg_stroke_width);
        // The now line is taken to be a plain View, of exactly that class, whose width equals
        // epg_stroke_width.
        assertTrue("now line", views(root, View.class).stream()
                .anyMatch(v -> v.getClass() == View.class && v.getLayoutParams().width == line));

        TextView title = (TextView) root.findViewById(R.id.day_title);
        // Tomorrow is downloaded, today is cached, yesterday is downloaded.
        int[] buttons = {R.id.day_next, R.id.day_back, R.id.day_back};
        // i = 0, 1, 2 give day offsets 1, 0, -1 (tomorrow, today, yesterday), matching the next,
        // back, back presses.
        for (int i = 0; i < 3; i++) {
            DateTime day = now.plusDays(1 - i).withTimeAtStartOfDay();
            root.findViewById(buttons[i]).performClick();
            // day_next enabled again is taken as the day being loaded.
            StandIn.waitFor("day " + day, () -> root.findViewById(R.id.day_next).isEnabled());
            idle();
            assertEquals(Util.getDayTitle(main, day), title.getText().toString());
            List<EPGItem> cells = views(root, EPGItem.class);
            assertFalse(cells.isEmpty());
            // Every cell must overlap the shown day.
            assertTrue(cells.stream().allMatch(c -> c.getProgram().endTime.isAfter(day)
                    && c.getProgram().startTime.isBefore(day.plusDays(1))));
        }
        // With the server gone a failed download keeps the shown day and paging: back from
        // yesterday, then forward over cached today and tomorrow to the day after.
        standIn.server.stop(0);
        for (int button : new int[]{R.id.day_back, R.id.day_next, R.id.day_next, R.id.day_next}) {
            root.findViewById(button).performClick();
            // Paging must come back after each attempt, whether the day was cached or its download
            // failed.
            StandIn.waitFor("paging enabled", () -> root.findViewById(R.id.day_back).isEnabled());
        }
        // The last press, to the day after tomorrow, fails, so tomorrow stays shown.
        assertEquals(Util.getDayTitle(main, now.plusDays(1)), title.getText().toString());
        root.findViewById(R.id.epg_close).performClick();
        idle();
        assertTrue(epg.isHidden());
    }

    @Test
    public void programmeDialogRecordsSeriesAndPlaysTimeshift() {
        MainActivity main = login();
        EpgFragment epg = openGuide(main);
        // ct2's shows all belong to a series, so its running one has both boxes.
        EPGItem cell = cell(epg, p -> "ct2".equals(p.channelId) && isNow(p));
        Program p = cell.getProgram();
        DialogFragment dialog = tap(cell);
        View v = dialog.getView();
        assertEquals(p.title, ((Toolbar) v.findViewById(R.id.program_toolbar)).getTitle().toString());
        assertEquals(p.description, ((TextView) v.findViewById(R.id.program_description)).getText().toString());

        // Twice, so that both recording and deleting run whatever the time of day.
        CheckBox record = (CheckBox) v.findViewById(R.id.record);
        for (int i = 0; i < 2; i++) {
            // The state the box should reach: the opposite of what it shows now.
            boolean recorded = !record.isChecked();
            record.performClick();
            // The PVR data must agree before the box is checked.
            StandIn.waitFor("record " + recorded, () -> Data.getInstance().getPvr().isRecorded(p) == recorded);
            idle();
            assertEquals(recorded, record.isChecked());
        }
        CheckBox series = (CheckBox) v.findViewById(R.id.record_serial);
        // No series rule exists yet for this programme.
        assertFalse(series.isChecked());
        series.performClick();
        StandIn.waitFor("rule in pvr", () -> Data.getInstance().getPvr().isRuleEnabled(p));
        idle();
        assertTrue(series.isChecked());

        // Play starts a timeshift of this programme, hides the guide and removes the dialog.
        v.findViewById(R.id.button_play).performClick();
        ModernMediaController video = (ModernMediaController) main.findViewById(R.id.videoSurface);
        StandIn.waitFor("timeshift", () -> video.getCurrentPlayback() != null);
        assertEquals(MediaPlayback.Type.TS, video.getCurrentPlayback().getType());
        assertEquals(p, video.getCurrentPlayback().getProgram());
        assertTrue(epg.isHidden());
        assertFalse(dialog.isAdded());
        // the closed dialog's minute check of its play button has stopped
        View play = v.findViewById(R.id.button_play);
        // After 61 s of frames the button must still be invisible, which would not hold if the
        // check were still changing it.
        play.setVisibility(View.INVISIBLE);
        PlaybackTest.frame(61000);
        assertEquals(View.INVISIBLE, play.getVisibility());
    }

    /** A cell laid out away from its parent's origin draws both borders on its own canvas. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cellBordersAreDrawnInsideTheCell() {
        EPGItem cell = new EPGItem(RuntimeEnvironment.getApplication());
        int w = 200, h = 64, stroke = cell.getResources().getDimensionPixelSize(R.dimen.epg_stroke_width);
        // Placed at (300, 100) with size 200x64, but drawn into a bitmap of just that size, so
        // borders must appear at x = 0 and x = w - stroke in the cell's own coordinates.
        cell.layout(300, 100, 300 + w, 100 + h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        // A nonzero pixel means something was drawn there, since the new bitmap starts fully
        // transparent.
        assertTrue("left border", bitmap.getPixel(0, h / 2) != 0);
        assertTrue("right border", bitmap.getPixel(w - stroke, h / 2) != 0);
    }

    @Test
    public void epgActivityShowsAllTvChannels() {
        login();
        // Built after login, so the guide data it shows is already loaded.
        EPGActivity activity = Robolectric.buildActivity(EPGActivity.class).setup().get();
        idle();
        View content = activity.findViewById(R.id.twoDContent);
        // Today's guide, one row per TV channel.
        DateTime today = Data.getInstance().getNow().withTimeAtStartOfDay();
        List<EPGItem> cells = views(content, EPGItem.class);
        assertTrue(cells.stream().allMatch(c -> c.getProgram().endTime.isAfter(today)
                && c.getProgram().startTime.isBefore(today.plusDays(1))));
        // More than one distinct channel among the cells shows the grid is not limited to one row.
        assertTrue(cells.stream().map(c -> c.getProgram().channelId).distinct().count() > 1);
        assertFalse(views(content, ImageView.class).isEmpty());
    }

    @Test
    public void midnightBroadcastReloadsGuideAndNetworkChangeShowsError() {
        MainActivity main = login();
        openGuide(main);
        ViewGroup content = (ViewGroup) main.findViewById(R.id.epg_view_content);
        View before = content.getChildAt(0);
        // Time before the alarm; a guide event dated no earlier than this counts as the reload.
        DateTime sent = Data.getInstance().getNow();
        List<EpgParsedEvent> epgs = new ArrayList<>();
        List<PlaylistParsedEvent> playlists = new ArrayList<>();
        Object listener = new Object() {
            @Subscribe public void onEpg(EpgParsedEvent e) { epgs.add(e); }
            @Subscribe public void onPlaylist(PlaylistParsedEvent e) { playlists.add(e); }
        };
        BusProvider.getInstance().register(listener);
        // MainActivity's midnight alarm reaches VideoFragment's receiver.
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Picks the alarm whose saved intent action ends with ".UPDATE_EPG"; String.valueOf turns
        // a null action into "null", so the filter never throws.
        ShadowAlarmManager.ScheduledAlarm midnight = shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> String.valueOf(shadowOf(a.operation).getSavedIntent().getAction()).endsWith(".UPDATE_EPG"))
                .findFirst().orElseThrow(() -> new AssertionError("no midnight alarm"));
        // The alarm must be set within a minute of the system midnight.
        assertTrue(Math.abs(Data.getInstance().getSystemMidnight().getMillis() - midnight.triggerAtTime) < 60000);
        shadowOf(am).fireAlarm(midnight);
        StandIn.waitFor("day guide downloaded", () -> epgs.stream().anyMatch(e -> !e.date.isBefore(sent)));
        // A different first child means the guide view was rebuilt.
        assertTrue("guide reloaded", content.getChildAt(0) != before);

        TextView error = (TextView) main.findViewById(R.id.video_error_msg);
        StandIn.network(ConnectivityManager.TYPE_WIFI, false);
        // Losing connectivity shows the video error message.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        StandIn.waitFor("error shown", () -> error.getVisibility() == View.VISIBLE);
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
        // Cleared so that only a playlist parsed after reconnecting counts.
        playlists.clear();
        // Regaining connectivity reloads the playlist and hides the error again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        StandIn.waitFor("playlist reloaded", () -> !playlists.isEmpty());
        assertEquals(View.GONE, error.getVisibility());
        BusProvider.getInstance().unregister(listener);
    }
}
