/*
 * Checks sharing both ways. A channel or event link opened as ACTION_VIEW on LoginActivity leads
 * to MainActivity with a share dialog, whose positive button starts playback; the link in the
 * share action's intent is then read back. setUp configures ShadowMediaPlayer and wifi before any
 * activity starts. The helpers find the dialog by its tag, and sharedText reads the support
 * library's ActivityChooserModel through reflection.
 */
package cz.garrolix.android;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.ShareActionProvider;
import android.widget.TextView;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.fragment.ShareDialogFragment;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The share action's link, and opening a shared channel or event link. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Each media source reports a 600000 ms (ten-minute) duration and zero preparation delay,
        // so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Robolectric's default network is mobile data, which asks before playing.
        StandIn.network(ConnectivityManager.TYPE_WIFI, true);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** Opens the link in LoginActivity, logging in through the form unless a stored user goes on at once. */
    private MainActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        main = StandIn.login(Robolectric.buildActivity(LoginActivity.class, view).setup().get(), "demo-user");
        return main.get();
    }

    private static DialogFragment shareDialog(MainActivity activity) {
        StandIn.waitFor("share dialog", () -> activity.getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG) != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(ShareDialogFragment.TAG);
    }

    private static String message(MainActivity activity) {
        return ((TextView) shareDialog(activity).getDialog().findViewById(R.id.message)).getText().toString();
    }

    /** Taps Play in the share dialog and waits for the playback. */
    private static void play(MainActivity activity, MediaPlayback.Type type) {
        shareDialog(activity).getDialog().findViewById(R.id.positive).performClick();
        ModernMediaController player = (ModernMediaController) activity.findViewById(R.id.videoSurface);
        // Both isPlaying and the type are required, since a playback object can exist before it
        // plays.
        StandIn.waitFor("playing " + type, () -> player.isPlaying() && player.getCurrentPlayback().getType() == type);
    }

    /** The text of the share action's intent (ShareActionProvider keeps it in its history model). */
    private static String sharedText(Context context) throws Exception {
        // ActivityChooserModel is not public, so it is loaded by name, and its static get is
        // invoked with a null receiver.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class), intent = model.getMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        // The default history file name selects the same model the ShareActionProvider uses.
        Object history = get.invoke(null, context, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        return ((Intent) intent.invoke(history)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void channelLinkPlaysAfterConfirmationAndIsShared() throws Exception {
        MainActivity activity = open("http://tv.garrolix.cz/share/channel/ct1");
        assertEquals("ct1", activity.getIntent().getStringExtra("SHARE_ID"));
        // A channel link sets SHARE_ID to the channel id and SHARE_TYPE to true.
        assertTrue(activity.getIntent().getBooleanExtra("SHARE_TYPE", false));
        assertEquals("Stand-in One", message(activity));
        play(activity, MediaPlayback.Type.LIVE_VIDEO);
        // The shared channel link uses the sharing_prefix string as its host, not the host of the
        // opened link.
        assertEquals("http://" + activity.getString(R.string.sharing_prefix) + "/share/channel/ct1", sharedText(activity));
    }

    @Test
    public void eventLinkPlaysTimeshiftAndUnknownEventCannotPlay() throws Exception {
        MainActivity first = open("http://tv.garrolix.cz/share/event/nope");
        // An unknown event id gives the cannot-play message in the share dialog.
        assertEquals(first.getString(R.string.err_cannot_play), message(first));
        // The guide must be loaded before a current ct1 programme can supply a real event id.
        StandIn.waitFor("guide", () -> Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(
                Data.getInstance().getChannelById("ct1")) != null);
        Program now = Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(Data.getInstance().getChannelById("ct1"));
        // The first activity is destroyed before the second link is opened, so tearDown handles
        // only the second one.
        main.pause().stop().destroy();

        // The stored user goes straight on with the link.
        MainActivity activity = open("http://tv.garrolix.cz/share/event/" + now.eventId);
        assertEquals(now.title, message(activity));
        play(activity, MediaPlayback.Type.TS);
        assertEquals("http://tv.garrolix.cz/share/event/" + now.eventId, sharedText(activity));
    }
}
