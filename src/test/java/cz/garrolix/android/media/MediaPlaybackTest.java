package cz.garrolix.android.media;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.StreamType;
import cz.garrolix.android.core.model.TimeShift;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {

    private final DateTime now = DateTime.now();
    private final Channel channel = new Channel("ct1");

    private MediaPlayback.Builder playback(MediaPlayback.Type type, String id, DateTime start, int minutes) {
        return new MediaPlayback.Builder().type(type).channel(channel).startPosition(120).program(new Program(id,
                "ct1", id, start, start.plusMinutes(minutes), minutes, Program.Availability.TS, "", null));
    }

    private MediaPlayback timeshift(StreamType type, DateTime start) {
        TimeShift ts = new TimeShift();
        ts.url = "http://h/ct1.ts?event=e1";
        ts.streamType = type;
        ts.startTime = start;
        ts.endTime = start.plusHours(1);
        ts.duration = 3600;
        return playback(MediaPlayback.Type.TS, "e1", start, 60).timeShift(ts).build();
    }

    private static void near(int expected, int actual) {
        assertTrue(actual + " is not " + expected, actual >= expected && actual < expected + 5000);
    }

    @Test
    public void urlDurationAndPositionRules() {
        Data.getInstance().init();
        channel.stream = "http://h/ct1.m3u8";
        MediaPlayback live = playback(MediaPlayback.Type.LIVE_VIDEO, "e0", now.minusMinutes(30), 90).build();
        assertEquals(channel.stream, live.getPlaybackUrl());
        assertEquals(90 * 60000, live.getDuration());
        near(30 * 60000, live.getCurrentPosition(5));

        MediaPlayback progressive = timeshift(StreamType.PROGRESSIVE, now.minusMinutes(10));
        assertEquals("http://h/ct1.ts?event=e1&position=120", progressive.getPlaybackUrl());
        assertEquals(3600000, progressive.getDuration());
        assertEquals(5, progressive.getCurrentPosition(5));
        near(600000, progressive.getSecondaryPosition());
        MediaPlayback hls = timeshift(StreamType.HLS, now.minusHours(3));
        assertEquals("http://h/ct1.ts?event=e1&position=0", hls.getPlaybackUrl());
        assertEquals(3600000, hls.getSecondaryPosition());

        // a live programme that has ended gives way to the guide's current one
        Program current = playback(MediaPlayback.Type.LIVE_RADIO, "e2", now.minusMinutes(5), 30).build().getProgram();
        Data.getInstance().getProgramGuide().addPrograms(channel, Arrays.asList(current));
        MediaPlayback stale = playback(MediaPlayback.Type.LIVE_RADIO, "e1", now.minusMinutes(65), 60).build();
        assertEquals(30 * 60000, stale.getDuration());
        assertSame(current, stale.getProgram());
    }
}
