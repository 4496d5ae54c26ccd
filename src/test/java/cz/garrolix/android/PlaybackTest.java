/*
 * Plays channels from the navigation drawer of MainActivity and checks what follows: the player's
 * playback type and channel, the action bar titles, the adapter's playing-row mark, the PIN
 * dialog, toasts for locked channels and the list/grid switch. Each test logs in through login(),
 * which waits until the TV list is filled and ct1 has a current programme, and then works through
 * small static helpers: tap and longPress find a row by channel id via position, waitPlaying waits
 * on the player, and dialog waits for a fragment by its tag. The field main holds the one
 * MainActivity controller of a test and tearDown destroys it, so every test assigns it. frame
 * moves the paused main-looper clock on and returns true so that it can sit inside waitFor
 * conditions.
 */
package cz.garrolix.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;

import cz.garrolix.android.adapter.ChannelAdapter;
import cz.garrolix.android.adapter.ChannelAdapterGrid;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.fragment.DemoDialogFragment;
import cz.garrolix.android.fragment.PinDialogFragment;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static cz.garrolix.android.media.MediaPlayback.Type.LIVE_RADIO;
import static cz.garrolix.android.media.MediaPlayback.Type.LIVE_VIDEO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Channels played from the drawer, locks, availability toasts, grid switch. The static
 * helpers serve ControlsTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * Assigned by each test from login(); read by tearDown.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Set before login, so the very first tap already finds wifi and playable media.
        playableOnWifi();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** On wifi; every stream URL plays as 10 minutes of media, prepared at once. */
    static void playableOnWifi() {
        // The duration is 600000 ms, that is 10 minutes; the preparation delay is 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
    }

    /** Logs in through the login form (demo button when account is null); waits for channels and guide. */
    static ActivityController<MainActivity> login(String account) {
        ActivityController<MainActivity> main = StandIn.login(account);
        // current("ct1") being non-null means the guide already knows ct1's running programme,
        // which the tests read for the action bar title.
        StandIn.waitFor("channels and guide", () -> list(main.get(), R.id.left_drawer_list_tv).getCount() > 0
                && current("ct1") != null);
        return main;
    }

    static Channel channel(String id) {
        // Looks the channel up by id in the Data singleton.
        return Data.getInstance().getChannelById(id);
    }

    static Program current(String id) {
        // The programme running now on that channel, taken from the program guide held by Data.
        return Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(channel(id));
    }

    static AbsListView list(Activity activity, int id) {
        return (AbsListView) activity.findViewById(id);
    }

    static int position(AbsListView list, String id) {
        // A linear scan by channel id over the adapter's items, so it works on whichever adapter
        // the list holds as long as its items are Channel objects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Channel) list.getAdapter().getItem(i)).id.equals(id)) {
                return i;
            }
        }
        // An unknown id fails the test here rather than tapping a wrong row.
        throw new AssertionError("no channel " + id);
    }

    /** The list's playing-channel mark. */
    static Integer marked(AbsListView list) {
        // Null when no row is marked, as checked for the TV list while radio plays.
        return ((ChannelAdapter) list.getAdapter()).getPlayingProgramPosition();
    }

    static void tap(AbsListView list, String id) {
        int i = position(list, id);
        // A fresh row view from the adapter is passed, with the position doubling as the row id,
        // so the item-click listener gets a real row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        StandIn.waitFor("tap handled", () -> true);
    }

    static ModernMediaController player(Activity activity) {
        return (ModernMediaController) activity.findViewById(R.id.videoSurface);
    }

    static MediaPlayback waitPlaying(Activity activity, MediaPlayback.Type type, String id) {
        ModernMediaController player = player(activity);
        // All three must hold: a player still playing an earlier channel or type does not satisfy
        // the wait.
        StandIn.waitFor(type + " of " + id, () -> player.isPlaying() && player.getCurrentPlayback().getType() == type
                && player.getCurrentPlayback().getChannel().id.equals(id));
        return player.getCurrentPlayback();
    }

    /** Lets the paused clock run on, so that delayed work and layout happen. */
    static boolean frame(long millis) {
        // idleFor moves the clock on by the given time and runs every main-looper task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Always true, so "frame(200) && ..." advances the clock on each check of a waitFor
        // condition.
        return true;
    }

    static DialogFragment dialog(Activity activity, String tag) {
        // The fragment may be added by a later transaction, so its tag is waited for first.
        StandIn.waitFor(tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void tvAndRadioChannelsPlayFromTheDrawer() {
        // No account: the demo button is pressed.
        main = login(null);
        MainActivity activity = main.get();
        AbsListView tv = list(activity, R.id.left_drawer_list_tv);
        tap(tv, "ct1");
        waitPlaying(activity, LIVE_VIDEO, "ct1");
        // The title is the running programme and the subtitle the channel's name.
        assertEquals(current("ct1").title, activity.getSupportActionBar().getTitle());
        assertEquals("Stand-in One", activity.getSupportActionBar().getSubtitle());
        // The mark holds the tapped row's position, boxed as Integer.
        assertEquals(Integer.valueOf(position(tv, "ct1")), marked(tv));
        ExpandableListAdapter day = ((ExpandableListView) activity.findViewById(R.id.right_drawer_list)).getExpandableListAdapter();
        // More than one group shows that the programme list for the playing channel is filled.
        StandIn.waitFor("programme drawer", () -> day.getGroupCount() > 1);
        // The first group belongs to ct1 and falls on the same date as its current programme.
        assertEquals("ct1", ((Program) day.getGroup(0)).channelId);
        assertEquals(current("ct1").startTime.toLocalDate(), ((Program) day.getGroup(0)).startTime.toLocalDate());

        ((ViewGroup) activity.findViewById(R.id.left_drawer_tabs)).getChildAt(1).performClick();
        AbsListView radio = list(activity, R.id.left_drawer_list_radio);
        assertEquals(View.VISIBLE, radio.getVisibility());
        tap(radio, "r1");
        waitPlaying(activity, LIVE_RADIO, "r1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radio_background).getVisibility());
        ImageView logo = (ImageView) activity.findViewById(R.id.video_overlay_radio_logo);
        // Picasso's dispatcher batches its answers after a delay on the paused clock
        StandIn.waitFor("radio logo", () -> frame(200) && logo.getDrawable() != null);
        // Now the radio list marks r1, and the TV list drops its mark.
        assertEquals(Integer.valueOf(position(radio, "r1")), marked(radio));
        assertNull(marked(tv));

        tap(tv, "ct5"); // not in the demo
        // Waits until the demo dialog is added; its presence is the check.
        dialog(activity, DemoDialogFragment.TAG);
    }

    @Test
    public void pinChannelPlaysOnlyWithTheRightPin() {
        main = login("demo-user");
        MainActivity activity = main.get();
        AbsListView radio = list(activity, R.id.left_drawer_list_radio);
        // r3 asks for a PIN before it plays.
        tap(radio, "r3");
        Dialog pinDialog = dialog(activity, PinDialogFragment.TAG).getDialog();
        EditText pin = (EditText) pinDialog.findViewById(R.id.pin);
        // A wrong PIN puts an error on the field, starts nothing and leaves the channel locked.
        pin.setText("9999");
        pinDialog.findViewById(R.id.positive).performClick();
        StandIn.waitFor("wrong PIN shown", () -> pin.getError() != null);
        assertFalse(player(activity).isPlaying());
        assertEquals(Channel.Locked.PIN, channel("r3").locked);

        // The right PIN unlocks the channel in Data for later taps, and it plays.
        pin.setText("1234");
        pinDialog.findViewById(R.id.positive).performClick();
        waitPlaying(activity, LIVE_RADIO, "r3");
        assertEquals(Channel.Locked.NONE, channel("r3").locked);
        assertEquals(Integer.valueOf(position(radio, "r3")), marked(radio));
    }

    @Test
    public void lockedChannelToastsAvailabilityAndGridSwitch() {
        main = login("demo-user");
        MainActivity activity = main.get();
        GridView tv = (GridView) list(activity, R.id.left_drawer_list_tv);
        // A tap on a channel outside the package shows only a toast.
        tap(tv, "ct5");
        assertEquals("Not in your package", ShadowToast.getTextOfLatestToast());
        assertFalse(player(activity).isPlaying());

        // Long presses show availability toasts: ct3 gets the voda text and ct5 the go text.
        longPress(tv, "ct3");
        assertEquals(activity.getString(R.string.channel_go_voda), ShadowToast.getTextOfLatestToast());
        longPress(tv, "ct5");
        assertEquals(activity.getString(R.string.channel_go_toast), ShadowToast.getTextOfLatestToast());
        // The toast count before the long press on ct1; it must not change.
        int toasts = ShadowToast.shownToastCount();
        assertFalse(longPress(tv, "ct1")); // cable: no toast
        assertEquals(toasts, ShadowToast.shownToastCount());

        tap(tv, "ct1");
        waitPlaying(activity, LIVE_VIDEO, "ct1");
        // The first click turns the grid on (4 columns, ChannelAdapterGrid, stored preference
        // true), the second turns it off (1 column, stored preference false); the playing mark
        // must survive each adapter swap.
        for (boolean grid : new boolean[] {true, false}) {
            activity.findViewById(R.id.grid_switch).performClick();
            // 100 ms of clock for the switch's delayed work and layout.
            frame(100);
            assertEquals(grid ? 4 : 1, tv.getNumColumns());
            assertEquals(grid, tv.getAdapter() instanceof ChannelAdapterGrid);
            assertEquals(Integer.valueOf(position(tv, "ct1")), marked(tv));
            // The default passed is the opposite of the expected value, so the check passes only
            // if the key is actually stored.
            assertEquals(grid, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("channels_preference", !grid));
        }
    }

    private static boolean longPress(AbsListView list, String id) {
        int i = position(list, id);
        // Calls the listener directly and returns its result, false meaning the press was not
        // consumed.
        return list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
    }
}
