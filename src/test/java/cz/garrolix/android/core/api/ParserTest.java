/*
 * Calls Parser, ResponseHandler and Callback directly on JSON strings, with no server involved,
 * and checks what they return and what they leave in Data. playlistAndEpg resets Data, parses a
 * three-channel playlist and a two-channel guide, then clears Data and puts back only the TV list.
 * errorBodies registers on the bus and feeds error bodies through ResponseHandler and through a
 * Callback given a hand-built 200 response. It counts the events each body posts.
 */
package cz.garrolix.android.core.api;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.squareup.otto.Subscribe;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.NotAllowedEvent;
import cz.garrolix.android.core.bus.event.NotLoggedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Parser, ResponseHandler and Callback on bodies shaped like the stand-in server's answers. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private final List<Object> events = new ArrayList<>();

    @Subscribe public void on(NotLoggedEvent e) { events.add(e); }

    @Subscribe public void on(NotAllowedEvent e) { events.add(e); }

    @Test
    public void playlistAndEpg() {
        Data data = Data.getInstance();
        // Data is process-wide, so the test starts from a re-initialised instance.
        data.init();
        // ct1 and ct4 are TV and r1 is radio. ct4 has no url and is PIN-locked.
        Map<String, Channel> map = Parser.parsePlaylist("{\"status\":1,\"channels\":["
                + "{\"id\":\"ct1\",\"type\":\"tv\",\"url\":\"u1\",\"streamType\":\"hls\",\"locked\":\"none\"},"
                + "{\"id\":\"r1\",\"type\":\"radio\",\"url\":\"u2\",\"streamType\":\"progressive\",\"locked\":\"none\"},"
                + "{\"id\":\"ct4\",\"type\":\"tv\",\"streamType\":\"hls\",\"locked\":\"pin\"}]}");
        assertEquals("u1", map.get("ct1").stream);
        // The TV list keeps the playlist's order and leaves out the radio channel.
        assertEquals(Arrays.asList(map.get("ct1"), map.get("ct4")), data.getTvChannels());
        assertEquals(Arrays.asList(map.get("r1")), data.getRadioChannels());
        // ct4 is second in the TV list, so its number is 1.
        assertEquals(1, data.getChannelNumberById("ct4"));
        assertTrue(data.getPinLockedChannels().contains(map.get("ct4")));

        Map<Channel, List<Program>> epg = Parser.parseEpg("{\"status\":1,\"channels\":{\"ct1\":["
                + prog("e1", 0, 6) + "," + prog("e2", 6, 9) + "],\"ct2\":[" + prog("e3", 5, 7) + "]}}");
        List<Program> ct1 = epg.get(new Channel("ct1"));
        assertEquals(2, ct1.size());
        Program e2 = ct1.get(1);
        // For e2, the duration is (9 - 6) * 60 = 180, the end hour is 9, and the "timeshift"
        // availability is parsed as TS.
        assertEquals("e2 ct1 180 9 TS", e2.eventId + " " + e2.channelId + " " + e2.duration + " "
                + e2.endTime.getHourOfDay() + " " + e2.availability);
        assertEquals("e3", epg.get(new Channel("ct2")).get(0).eventId);
        // Parsing also stores ct1's two programmes in Data's programme guide.
        assertEquals(2, data.getProgramGuide().mChannelToPrograms.get(new Channel("ct1")).size());

        // After clearData the TV list may come back before the PIN-locked set and the numbers.
        List<Channel> tv = data.getTvChannels();
        data.clearData();
        // After clearData the channel numbers are gone, so ct4 gives -1.
        assertEquals(-1, data.getChannelNumberById("ct4"));
        data.setTvChannels(tv);
        // With only the TV list back, the first unlocked TV channel is ct1, the first in the list.
        assertSame(map.get("ct1"), data.getFirstUnlockedTVChannel());
    }

    private static String prog(String id, int from, int to) {
        // Times are zero-padded hours on one fixed day. The duration is in minutes, for example
        // from 6 to 9 gives 180.
        return String.format("{\"eventId\":\"%s\",\"startTime\":\"2024-05-06 %02d:00\",\"endTime\":\"2024-05-06 %02d:00\","
                + "\"duration\":%d,\"availability\":\"timeshift\"}", id, from, to, (to - from) * 60);
    }

    @Test
    public void errorBodies() throws Exception {
        // The finally block unregisters even when an assertion fails, so the bus keeps no handler
        // from this test.
        BusProvider.getInstance().register(this);
        try {
            // For "not logged", handleGetPvr returns null and posts a single NotLoggedEvent.
            assertNull(ResponseHandler.handleGetPvr("{\"status\":0,\"error\":\"not logged\"}"));
            assertEquals(1, events.size());
            assertNull(answer("{\"status\":0,\"error\":\"not logged\"}"));
            // "not logged" and "not allowed" reach neither success nor failure; each posts its own
            // bus event instead.
            assertNull(answer("{\"status\":0,\"error\":\"not allowed\"}"));
            assertTrue(events.get(1) instanceof NotLoggedEvent && events.get(2) instanceof NotAllowedEvent);
            Object inactive = answer("{\"status\":0,\"error\":\"inactive\"}");
            // Any other error text reaches failure as an ErrorResponseException carrying that
            // text.
            assertTrue(inactive instanceof ErrorResponseException);
            assertEquals("inactive", ((Throwable) inactive).getMessage());
            assertEquals("{\"status\":1}", answer("{\"status\":1}"));
            // A body with status 1 is passed whole to success and posts no event, so the count
            // stays at 3.
            assertEquals(3, events.size());
        } finally {
            BusProvider.getInstance().unregister(this);
        }
    }

    /** What a Callback receives for a 200 answer: the body on success, the error on failure, null if neither. */
    private static Object answer(String body) throws Exception {
        // A one-element array lets the anonymous Callback store its result for the enclosing
        // method.
        final Object[] got = new Object[1];
        // onResponse is called directly, as OkHttp would call it for a 200 reply.
        new Callback() {
            @Override public void success(String b) { got[0] = b; }
            @Override public void failure(Throwable error) { got[0] = error; }
        }.onResponse(new com.squareup.okhttp.Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/api/").build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), body)).build());
        return got[0];
    }
}
