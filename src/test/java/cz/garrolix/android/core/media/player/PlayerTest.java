/*
 * Drives IjkPlayer and ProgressivePlayer over a shadowed MediaPlayer whose every source lasts 60
 * s, moving the paused main-looper clock by hand with run(). The shadow of each engine created is
 * kept in order, so engines.get(k) is the k-th MediaPlayer built, and the player's listeners
 * record into heard. ijkStates walks through prepare, play, pause, seek, completion and error. The
 * progressive test checks that a start offset already in the URL is not sought again and that a
 * seek loads a new URL.
 */
package cz.garrolix.android.core.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** IjkPlayer and ProgressivePlayer on Robolectric's ShadowMediaPlayer (60 s media, prepared at once). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the MediaPlayers made during a test, in creation order; in ijkStates the third
     * play's engine is index 2.
     */
    private final List<ShadowMediaPlayer> engines = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private IjkPlayer ijk;

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and a zero preparation delay, so preparing
        // finishes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> engines.add(shadow));
        ijk = new IjkPlayer(context, new FrameLayout(context));
        ijk.setOnPreparedListener(p -> heard.add("prepared"));
        ijk.setOnCompletionListener(p -> heard.add("completion"));
        ijk.setOnErrorListener((p, code) -> heard.add("error " + code));
    }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time; run(0) runs only what
     * is already due.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ijkStates() {
        ijk.play(Uri.parse("http://h/ct1.m3u8"), 20000, true);
        assertFalse(ijk.isPlaying());
        run(0);
        assertTrue(ijk.isPlaying());
        assertEquals(20000, ijk.getPosition()); // sought to startMs once prepared
        run(5000);
        ijk.pause();
        assertTrue(ijk.isPaused() && !ijk.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, engines.get(0).getState());
        // The 20000 ms start plus the 5000 ms run before pause gives 25000.
        assertEquals(25000, ijk.getPosition());
        ijk.seekTo(50000);
        run(0);
        assertEquals(50000, ijk.getPosition());

        ijk.play(Uri.parse("http://h/ct2.m3u8"), 0, false);
        // 60000 ms covers the whole 60 s source, so ct2 completes; ct1 never completed before ct2
        // replaced it, so heard holds two prepared entries and one completion.
        run(60000);
        assertEquals("[prepared, prepared, completion]", heard.toString());
        assertFalse(ijk.isPlaying());

        ijk.play(Uri.parse("http://h/ct3.m3u8"), 0, true);
        run(0);
        // Simulates an IO error on the third engine; heard[4] is its entry, after prepared,
        // prepared, completion and ct3's prepared.
        engines.get(2).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(ijk.isError());
        assertEquals("error " + MediaPlayer.MEDIA_ERROR_IO, heard.get(4));
    }

    @Test
    public void progressiveKeepsStartInUrlAndSeeksByUrl() {
        ProgressivePlayer progressive = new ProgressivePlayer(ijk);
        progressive.play(Uri.parse("http://h/ct1.ts?event=e1&position=120"), 120000, true);
        run(3000);
        // The engine ran 3000 ms from 0 because the 120 s offset is in the URL's position
        // parameter; getPosition adds the 120000 back, giving 123000.
        assertEquals(3000, engines.get(0).getCurrentPositionRaw()); // no second seek to startMs
        assertEquals(123000, progressive.getPosition());

        // 300500 ms becomes position=300 in a new URL loaded on a second engine, with the half
        // second dropped, so the position then reads 300000.
        progressive.seekTo(300500);
        run(0);
        assertEquals("http://h/ct1.ts?event=e1&position=300", engines.get(1).getSourceUri().toString());
        assertEquals(300000, progressive.getPosition());
    }
}
