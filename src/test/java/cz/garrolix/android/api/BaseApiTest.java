package cz.garrolix.android.api;

import com.squareup.otto.Subscribe;

import cz.garrolix.android.StandIn;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.EpgParsedEvent;
import cz.garrolix.android.core.bus.event.NotLoggedEvent;
import cz.garrolix.android.core.bus.event.PinLockEvent;
import cz.garrolix.android.core.bus.event.PvrParsedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Drm;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.ProgramGuide;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.Rule;
import cz.garrolix.android.core.model.StreamType;
import cz.garrolix.android.core.model.TimeShift;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.core.model.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Every BaseApi call, made through Api.getInstance against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseApiTest {

    /**
     * A channel known only by its id. The guide and map lookups below rely on it matching the
     * parsed channel with that id.
     */
    private static final Channel CT1 = new Channel("ct1");

    @org.junit.Rule
    public final StandIn standIn = new StandIn();
    private Api api;
    private Data data;
    /**
     * Bus events in the order they arrived. event() removes them one at a time.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The StandIn rule runs before this and clears Api's instance, so this builds one pointed
        // at this test's server.
        api = Api.getInstance(RuntimeEnvironment.getApplication());
        data = Data.getInstance();
        // Without registering, none of the @Subscribe handlers below receives events.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe public void on(NotLoggedEvent e) { events.add(e); }
    @Subscribe public void on(PinLockEvent e) { events.add(e); }
    @Subscribe public void on(EpgParsedEvent e) { events.add(e); }
    @Subscribe public void on(PvrParsedEvent e) { events.add(e); }

    @Test
    public void timePairingLoginAndLogout() {
        DateTime time = api.getTime().toBlocking().single();
        // Server time may differ from the local clock by up to about a minute.
        assertTrue(Math.abs(time.getMillis() - System.currentTimeMillis()) < 61000);
        // Data.getNow must track the server time within a second once getTime has answered.
        assertTrue(Math.abs(data.getNow().getMillis() - time.getMillis()) < 1000);

        // The failure carries the server's error text, and a failed pairing leaves Data with no
        // user.
        assertEquals("wrong username or password", error(api.createPairing("demo-user", "wrong")).getMessage());
        assertNull(data.getUser());

        // Without a session the server answers "not logged"; the call never ends, the bus hears it.
        api.getPvr().subscribe();
        event(NotLoggedEvent.class);

        // From here on there is a session, so calls answer normally.
        User user = login();
        assertSame(user, data.getUser());
        assertEquals("demo-user", user.userName);
        assertTrue(api.keepAlive().toBlocking().single());
        assertTrue(api.reportProblem("java.lang.RuntimeException: test", user.deviceId).toBlocking().single());

        // Once the pairing is deleted its credentials stop working. Deleting a null pairing
        // answers false rather than an error.
        assertTrue(api.deletePairing(user).toBlocking().single());
        assertEquals("wrong device or password", error(api.deviceLogin(user.deviceId, user.password)).getMessage());
        assertFalse(api.deletePairing(null).toBlocking().single());

        // A demo pairing has no user name, yet it still becomes Data's current user.
        User demo = api.createDemoPairing().toBlocking().single();
        assertNull(demo.userName);
        assertSame(demo, data.getUser());
        api.deviceLogin(demo.deviceId, demo.password).toBlocking().single();
        Map<String, Channel> playlist = api.getPlaylist().toBlocking().single();
        assertEquals(Channel.Locked.NONE, playlist.get("ct1").locked);
        // Access depends on the account: for the demo user ct3 is locked as no-access, while ct1
        // is open.
        assertEquals(Channel.Locked.NO_ACCESS, playlist.get("ct3").locked);
    }

    @Test
    public void playlistUserInfoDrmAndPin() {
        login();
        Map<String, Channel> playlist = api.getPlaylist().toBlocking().single();
        // Eight channels: five TV channels and three radio channels.
        assertEquals(8, playlist.size());
        assertEquals(Arrays.asList("ct1", "ct2", "ct3", "ct4", "ct5"), ids(data.getTvChannels()));
        assertEquals(Arrays.asList("r1", "r2", "r3"), ids(data.getRadioChannels()));
        // The PIN-locked channels do not come as a List, so ids() sorts them: ct4 and r3.
        assertEquals(Arrays.asList("ct4", "r3"), ids(data.getPinLockedChannels()));
        // ct4 is fourth in the TV list, so its number is 3, a zero-based position. ParserTest sees
        // ct4 second and gets 1.
        assertEquals(Integer.valueOf(3), data.channelIdToNumber.get("ct4"));
        assertEquals(Channel.Locked.NO_ACCESS, playlist.get("ct5").locked);
        Channel ct1 = playlist.get("ct1");
        assertEquals(StreamType.HLS, ct1.streamType);
        assertEquals(600, ct1.timeshiftAfterEvent);
        // Language codes from the playlist arrive as Locale objects in playlist order.
        assertEquals(Arrays.asList(new Locale("cs"), new Locale("eng")), ct1.languages);
        assertNotNull(ct1.stream);

        // Locked channels hidden: noAccess ones leave the lists, PIN ones stay.
        data.setShowLockedChannels(false);
        // The setting takes effect on the next playlist parse, which is why the playlist is
        // fetched again.
        api.getPlaylist().toBlocking().single();
        // ct5, the no-access channel, drops out. ct4 keeps its place although it is PIN-locked.
        assertEquals(Arrays.asList("ct1", "ct2", "ct3", "ct4"), ids(data.getTvChannels()));
        assertEquals(Arrays.asList("r1", "r2", "r3"), ids(data.getRadioChannels()));

        UserInfo info = api.getUserInfo().toBlocking().single();
        assertEquals("demo-user@example.com", info.email);
        // After getUserInfo, Data's user name becomes the account's email address.
        assertEquals(info.email, data.getUser().userName);
        // Data's partner must be the same object that came in the user info.
        assertSame(info.partner, data.getPartner());
        assertTrue(info.partner.logoUrl.endsWith(".png"));

        Drm drm = api.registerForDrm().toBlocking().single();
        assertFalse(drm.clientKey.isEmpty());
        assertFalse(drm.registerUrl.isEmpty());

        // A wrong PIN fails with the server's message and changes no lock.
        assertEquals("wrong pin", error(api.pinUnlock("0000")).getMessage());
        Map<String, Channel> unlocked = api.pinUnlock("1234").toBlocking().single();
        assertEquals(Channel.Locked.NONE, unlocked.get("ct4").locked);
        // Unlocking empties Data's PIN-locked set and posts a PinLockEvent that reports unlocked.
        assertTrue(data.getPinLockedChannels().isEmpty());
        assertFalse(event(PinLockEvent.class).isLocked());
        Map<String, Channel> locked = api.pinLock().toBlocking().single();
        assertEquals(Channel.Locked.PIN, locked.get("ct4").locked);
        // Locking again restores the same two channels and posts a locked event.
        assertEquals(Arrays.asList("ct4", "r3"), ids(data.getPinLockedChannels()));
        assertTrue(event(PinLockEvent.class).isLocked());
    }

    @Test
    public void guideSearchEventAndProgrammeTimeShift() {
        login();
        api.getPlaylist().toBlocking().single();
        ProgramGuide guide = data.getProgramGuide();
        DateTime now = data.getNow();
        // Eight entries, the same count as the playlist's channels.
        assertEquals(8, api.getCurrentWindowEpg(now).toBlocking().single().size());
        Program current = guide.getCurrentProgramOnChannel(CT1);
        // The current programme covers now: it starts at or before now and ends after it.
        assertTrue(!current.startTime.isAfter(now) && current.endTime.isAfter(now));

        DateTime today = now.withTimeAtStartOfDay();
        Map<Channel, List<Program>> day = api.getDayEpg(today).toBlocking().single();
        assertEquals(12, day.get(CT1).size());
        // The parsed event carries the very DateTime object that was passed in, not an equal copy.
        assertSame(today, event(EpgParsedEvent.class).date);
        assertTrue(guide.hasWholeDayProgramsForChannels(today));
        assertTrue(guide.hasWholeDayProgramsOnChannel(CT1, today));

        DateTime yesterday = today.minusDays(1);
        // A per-channel request answers a map holding only that channel, and it also fills the
        // guide for yesterday.
        Map<Channel, List<Program>> ct1Day = api.getChannelDayEpg(CT1, yesterday).toBlocking().single();
        assertEquals(Collections.singleton(CT1), ct1Day.keySet());
        assertTrue(guide.hasWholeDayProgramsOnChannel(CT1, yesterday));

        List<Program> found = api.searchEpg("ne").toBlocking().single();
        assertFalse(found.isEmpty());
        for (Program p : found) {
            // Every result's lower-cased title contains the query, so the search matches a
            // substring.
            assertTrue(p.title, p.title.toLowerCase().contains("ne"));
        }
        // A short query answers an empty list at once: a request would answer later, on another thread.
        List<List<Program>> answers = new ArrayList<>();
        api.searchEpg("n").subscribe(answers::add);
        // Exactly one answer, an empty list, is already there when subscribe returns.
        assertEquals(Collections.singletonList(Collections.emptyList()), answers);

        Program event = api.getEpgEvent(current.eventId).toBlocking().single();
        assertEquals(current.title, event.title);
        // The single-event lookup agrees with the guide on title and start time.
        assertTrue(current.startTime.isEqual(event.startTime));

        // Ended (plus the channel's 600 s) gives the non-linear HLS stream, otherwise start-over.
        Program ended = ct1Day.get(CT1).get(0);
        TimeShift archive = api.getTimeShift(ended).toBlocking().single();
        assertEquals(StreamType.HLS, archive.streamType);
        assertTrue(archive.url.contains(".m3u8?"));
        // The archive stream starts 300 seconds before the programme itself.
        assertTrue(ended.startTime.minusSeconds(300).isEqual(archive.startTime));
        // Data keeps the answer, looked up by programme.
        assertSame(archive, data.getTimeShift(ended));
        TimeShift startOver = api.getTimeShift(current).toBlocking().single();
        assertEquals(StreamType.PROGRESSIVE, startOver.streamType);
        assertTrue(startOver.url.contains(".ts?"));
        // With the end 5 minutes ago, end plus 600 s is 5 minutes ahead of now, so the programme
        // is still in start-over.
        ended.endTime = data.getNow().minusMinutes(5);
        assertEquals(StreamType.PROGRESSIVE, api.getTimeShift(ended).toBlocking().single().streamType);
    }

    @Test
    public void pvrRecordsAndRules() {
        login();
        api.getPlaylist().toBlocking().single();
        // The PVR answer becomes Data's PVR and is also announced on the bus.
        Pvr pvr = api.getPvr().toBlocking().single();
        assertSame(pvr, data.getPvr());
        event(PvrParsedEvent.class);
        // 40 hours of recording time in seconds, which is 144000.
        assertEquals(40 * 3600, pvr.availableDuration);
        assertEquals(1, pvr.rules.size());
        Rule crime = pvr.rules.get(0);
        assertEquals("Crime Story", crime.name);
        int episodes = recordsOf(pvr, crime.id);
        assertTrue(episodes >= 5);
        // Three single recordings plus the Crime Story rule's episodes.
        assertEquals(3 + episodes, pvr.records.size());

        Record past = pvr.records.get(0);
        // The first record has already ended, so it gets the archive stream below.
        assertTrue(past.endTime.isBefore(data.getNow()));
        TimeShift ts = api.getTimeShift(past).toBlocking().single();
        assertEquals(StreamType.HLS, ts.streamType);
        assertSame(ts, data.getTimeShift(past));
        // Pushing the end half an hour ahead makes the same record a live, progressive stream.
        past.endTime = data.getNow().plusMinutes(30);
        assertEquals(StreamType.PROGRESSIVE, api.getTimeShift(past).toBlocking().single().streamType);

        DateTime tomorrow = data.getNow().withTimeAtStartOfDay().plusDays(1);
        List<Program> programs = api.getChannelDayEpg(CT1, tomorrow).toBlocking().single().get(CT1);
        Program film = titled(programs, "Feature Film"), serial = titled(programs, "Evening Serial");

        Record record = api.recordEvent(film.eventId).toBlocking().single();
        assertNotNull("the new record is in the PVR that record-event answers", record);
        assertEquals("Feature Film", record.title);
        // Recording updates Data's PVR, so the programme counts as recorded.
        assertTrue(data.getPvr().isRecorded(film));
        assertTrue(api.prolongRecord(record).toBlocking().single());
        Record prolonged = data.getPvr().getRecordById(record.recordId);
        assertFalse(prolonged.canProlong);
        // Prolonging moves the expiry 30 days later and allows it only once.
        assertTrue(record.expires.plusDays(30).isEqual(prolonged.expires));
        assertTrue(api.deleteRecord(record.recordId).toBlocking().single());
        // Deleting the record makes the programme count as not recorded.
        assertFalse(data.getPvr().isRecorded(film));

        Rule rule = api.createRule(serial.eventId).toBlocking().single();
        assertNotNull("the new rule is in the PVR that create-rule answers", rule);
        assertEquals("Evening Serial", rule.name);
        assertTrue(data.getPvr().isRuleEnabled(serial));
        assertTrue(api.deleteRule(rule.id).toBlocking().single());
        assertNull(data.getPvr().getRuleById(rule.id));
        // Deleting a rule with no past recordings removes it together with the recordings it
        // planned.
        assertFalse(data.getPvr().isRecorded(serial));

        // A rule that has recorded stays, switched off, without its coming episodes; activating brings them back.
        assertTrue(api.deleteRule(crime.id).toBlocking().single());
        assertTrue(data.getPvr().getRuleById(crime.id).disabled);
        assertTrue(recordsOf(data.getPvr(), crime.id) < episodes);
        assertFalse(api.activateRule(crime).toBlocking().single().disabled);
        assertFalse(data.getPvr().getRuleById(crime.id).disabled);
        // Activation restores the same number of episodes as before deletion.
        assertEquals(episodes, recordsOf(data.getPvr(), crime.id));
    }

    /**
     * Pairs the demo account and logs that device in, which sets up the server session, and
     * returns the pairing.
     */
    private User login() {
        User user = api.createPairing("demo-user", "demo-pass").toBlocking().single();
        api.deviceLogin(user.deviceId, user.password).toBlocking().single();
        return user;
    }

    private static Throwable error(Observable<?> call) {
        // materialize turns onError into a final notification. getThrowable is null if the call
        // completed instead.
        return call.materialize().toBlocking().last().getThrowable();
    }

    /** Waits for a bus event of the type and takes it off the list. */
    private <E> E event(Class<E> type) {
        // Idles the main looper so bus events posted there get delivered.
        StandIn.waitFor(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
        Object found = events.stream().filter(type::isInstance).findFirst().get();
        // Removing it lets a second wait for the same type see only a newer event.
        events.remove(found);
        return type.cast(found);
    }

    private static List<String> ids(Collection<Channel> channels) {
        List<String> ids = new ArrayList<>();
        for (Channel c : channels) {
            ids.add(c.id);
        }
        // Lists keep their order. Any other collection is sorted by id so the check does not
        // depend on set order, for example {r3, ct4} gives [ct4, r3].
        return channels instanceof List ? ids : new ArrayList<>(new TreeSet<>(ids));
    }

    private static Program titled(List<Program> programs, String title) {
        // Takes the first programme with that exact title. get() throws if none matches, which
        // fails the test.
        return programs.stream().filter(p -> title.equals(p.title)).findFirst().get();
    }

    private static int recordsOf(Pvr pvr, String ruleId) {
        // Counts the records whose ruleId equals the rule's id.
        return (int) pvr.records.stream().filter(r -> ruleId.equals(r.ruleId)).count();
    }
}
