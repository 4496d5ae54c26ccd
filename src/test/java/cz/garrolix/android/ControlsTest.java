/*
 * Robolectric tests for the video player controls in MainActivity: pausing and seeking live TV,
 * programme completion, error retries, audio track, aspect ratio, screen lock, the noisy-audio
 * broadcast and the mobile-data guard. setUp uses helpers statically imported from PlaybackTest to
 * prepare a playable wifi network, log in and find the player. It also records every
 * ShadowMediaPlayer Robolectric creates, so the newest entry is the current engine and the count
 * shows how often playback was started. Tests act through clicks, seek-bar listener calls, bus
 * events and broadcasts, then wait with StandIn.waitFor until the player reaches the expected
 * MediaPlayback; tearDown destroys the activity.
 */
package cz.garrolix.android;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.event.LockScreenEvent;
import cz.garrolix.android.event.PlayTimeShiftEvent;
import cz.garrolix.android.fragment.MobileDataDialogFragment;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.media.ModernMediaController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import rx.schedulers.Schedulers;

import static cz.garrolix.android.PlaybackTest.*;
import static cz.garrolix.android.media.MediaPlayback.Type.LIVE_VIDEO;
import static cz.garrolix.android.media.MediaPlayback.Type.TS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player controls (VideoControllerView on ModernMediaController), the mobile-data guard.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Rule
    public final StandIn standIn = new StandIn();
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private ModernMediaController player;
    /**
     * One entry per MediaPlayer created during the test; a new entry means playback was started
     * again.
     */
    private final List<ShadowMediaPlayer> engines = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        playableOnWifi();
        // Registered before login so that the very first engine is recorded too.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> engines.add(shadow));
        main = login(null);
        activity = main.get();
        player = player(activity);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    private MediaPlayback playLive() {
        // Taps channel ct1 in the TV drawer list and waits until live video of ct1 plays.
        tap(list(activity, R.id.left_drawer_list_tv), "ct1");
        return waitPlaying(activity, LIVE_VIDEO, "ct1");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        StandIn.waitFor("click handled", () -> true);
    }

    private ShadowMediaPlayer engine() {
        // The most recently created engine is the one in use.
        return engines.get(engines.size() - 1);
    }

    /** Drags the seek bar to progress (of 1000). */
    private void seek(int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.video_controller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking wrap setProgress as a real drag would, so the controller acts on
        // the release with the new progress.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void pauseLiveTurnsIntoTimeshiftAndPlayResumesIt() throws Exception {
        playLive();
        // The programme on air on ct1 when live playback started.
        Program program = current("ct1");
        click(R.id.video_controller_pause);
        MediaPlayback paused = player.getCurrentPlayback();
        assertEquals(TS, paused.getType());
        assertEquals(program, paused.getProgram());
        assertNull(paused.getTimeShift());
        // Pausing live turns into a timeshift of the same programme starting at the seconds
        // already aired plus 300; for example, a programme that began 20 minutes ago gives 1200 +
        // 300 = 1500 s, with 2 s of tolerance.
        long watched = (Data.getInstance().getNow().getMillis() - program.startTime.getMillis()) / 1000;
        assertEquals(watched + 300, paused.getStartPosition(), 2);
        assertTrue(player.isPaused());
        // Reflection reads the private runnable and handler so the test can check that no
        // mobile-data check is queued while paused, neither on the controller's handler nor on the
        // view's own.
        Field check = ModernMediaController.class.getDeclaredField("mMobileDataRunnable");
        Field handler = ModernMediaController.class.getDeclaredField("mHandler");
        check.setAccessible(true);
        handler.setAccessible(true);
        Runnable r = (Runnable) check.get(player);
        assertFalse("mobile-data check left pending while paused",
                ((Handler) handler.get(player)).hasCallbacks(r) || player.getHandler().hasCallbacks(r));

        // The second press resumes: the new timeshift has a time-shift object and a URL naming the
        // programme's event id.
        click(R.id.video_controller_pause);
        MediaPlayback resumed = waitPlaying(activity, TS, "ct1");
        assertNotNull(resumed.getTimeShift());
        assertTrue(resumed.getPlaybackUrl(), resumed.getPlaybackUrl().contains("event=" + program.eventId));
        // The player's position in milliseconds must match the paused start position in seconds,
        // within one second.
        assertEquals(paused.getStartPosition() * 1000, player.getCurrentPosition(), 1000);

        // Seeking to 0 while already in timeshift moves within the same stream back to its start.
        seek(0);
        StandIn.waitFor("seek in timeshift", () -> player.getCurrentPosition() < 1000);
    }

    @Test
    public void seekInLiveStartsTimeshiftAtThatPoint() {
        MediaPlayback live = playLive();
        // Secondary progress marks how far live has got, so half of it lands midway into the part
        // already aired.
        int progress = ((SeekBar) activity.findViewById(R.id.video_controller_progress)).getSecondaryProgress() / 2;
        seek(progress);
        MediaPlayback ts = waitPlaying(activity, TS, "ct1");
        assertEquals(live.getProgram(), ts.getProgram());
        // the timeshift stream starts timeshiftBeforeEvent (300 s) before the programme
        assertEquals((int) ((long) live.getDuration() * progress / 1000) / 1000 + 300, ts.getStartPosition());
    }

    @Test
    public void completedTimeshiftGoesToNextProgrammeOrLive() {
        // Yesterday's guide is loaded and waited for, so the programme before the current one is
        // known even when today's first programme is on air.
        Api.getInstance(activity).getDayEpg(Data.getInstance().getNow().minusDays(1))
                .subscribeOn(Schedulers.io()).toBlocking().first();
        Program now = current("ct1");
        Program before = Data.getInstance().getProgramGuide().getPreviousProgram(channel("ct1"), now);
        // Posting PlayTimeShiftEvent on the bus plays that earlier programme as timeshift.
        BusProvider.getInstance().post(new PlayTimeShiftEvent(before));
        assertEquals(before, waitPlaying(activity, TS, "ct1").getProgram());

        // Completion of that timeshift moves on to the next programme, here the one on air, still
        // as timeshift.
        engine().invokeCompletionListener();
        StandIn.waitFor("next programme", () -> now.equals(player.getCurrentPlayback().getProgram()) && player.isPlaying());
        assertEquals(TS, player.getCurrentPlayback().getType());
        // The next programme must start at exactly 300 + 600 s, a fixed value independent of the
        // time of day.
        assertEquals(300 + 600, player.getCurrentPlayback().getStartPosition());

        // with no next programme in the guide, live follows
        Data.getInstance().getProgramGuide().mChannelToPrograms.get(channel("ct1")).tailSet(now, false).clear();
        engine().invokeCompletionListener();
        waitPlaying(activity, LIVE_VIDEO, "ct1");
    }

    @Test
    public void playerErrorIsRetriedUnlessConnectionRefused() {
        playLive();
        // Engine count before the error; each retry adds exactly one.
        int count = engines.size();
        // An IO error puts the player in error, and after frame(1000) one retry has created one
        // new engine and live plays again.
        engine().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(player.isError());
        frame(1000);
        waitPlaying(activity, LIVE_VIDEO, "ct1");
        assertEquals(count + 1, engines.size());
        // paused after an error (headphones out): no retry starts it again
        engine().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The noisy broadcast pauses the player, so the error's retry must not create an engine in
        // the next 2 s.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        frame(2000);
        assertEquals(count + 1, engines.size());

        // Error extra -10000 is the case the test name calls connection refused: the error overlay
        // shows and no retry creates an engine.
        engine().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -10000);
        frame(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_overlay_error).getVisibility());
        assertEquals(count + 1, engines.size());
    }

    @Test
    public void audioTrackRatioLockAndNoisy() {
        playLive();
        int count = engines.size();
        assertTrue(activity.findViewById(R.id.video_controller_audio).isEnabled());
        click(R.id.video_controller_audio);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Two audio tracks are offered; picking the second restarts live with one new engine and
        // selects track 1.
        assertEquals(2, popup.getMenu().size());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        StandIn.waitFor("live restarted", () -> engines.size() == count + 1 && player.isPlaying());
        assertEquals(1, player.getSelectedAudioTrack());

        click(R.id.video_controller_ratio);
        // Two ratio clicks reach a 16:9 size; the check allows up to 16 of rounding between
        // width*9 and height*16, e.g. 1920x1080 gives 17280 on both sides.
        click(R.id.video_controller_ratio);
        ViewGroup.LayoutParams lp = player.getChildAt(0).getLayoutParams();
        assertTrue(lp.width > 0 && Math.abs(lp.width * 9 - lp.height * 16) <= 16);

        // An array lets the anonymous subscriber store the event's value; null means no event
        // arrived.
        Boolean[] locked = {null};
        Object listener = new Object() {
            @Subscribe
            public void onLock(LockScreenEvent event) {
                locked[0] = event.doLock;
            }
        };
        // Registered only around the click so the subscriber does not outlive this test on the
        // shared bus.
        BusProvider.getInstance().register(listener);
        click(R.id.video_controller_lock);
        BusProvider.getInstance().unregister(listener);
        assertTrue(locked[0]);
        // While locked, the pause control is hidden, the lock button stays visible and the action
        // bar is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_controller_pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_controller_lock).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast pauses playback here as well.
        StandIn.waitFor("paused", () -> player.isPaused() && !player.isPlaying());
    }

    @Test
    public void mobileDataNeedsConsentAndWifiOnlyRefusesIt() {
        // On mobile data with wifi-only on, tapping a channel shows the err_no_wifi toast and
        // neither asks for consent nor plays.
        StandIn.network(ConnectivityManager.TYPE_MOBILE, true);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifi_only_preference", true).commit();
        tap(list(activity, R.id.left_drawer_list_tv), "ct1");
        assertEquals(activity.getString(R.string.err_no_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag(MobileDataDialogFragment.TAG));
        assertFalse(player.isPlaying());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifi_only_preference", false).commit();
        tap(list(activity, R.id.left_drawer_list_tv), "ct1");
        // With wifi-only off, mobile data needs consent from MobileDataDialogFragment, and its
        // positive button starts live.
        dialog(activity, MobileDataDialogFragment.TAG).getDialog().findViewById(R.id.positive).performClick();
        waitPlaying(activity, LIVE_VIDEO, "ct1");
    }
}
