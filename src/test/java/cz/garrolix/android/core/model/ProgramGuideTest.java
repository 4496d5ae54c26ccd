/*
 * Tests ProgramGuide's per-channel, per-day lookups and its cache of downloaded days, building
 * programmes directly with add(). The first test covers which programmes belong to a day, when a
 * day counts as whole, when a first programme is reported, next and previous neighbours, and the
 * grace period for the current programme. The second fills six days and checks which days and
 * programmes survive when more days are marked downloaded than are kept, and when old data is
 * deleted.
 */
package cz.garrolix.android.core.model;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProgramGuideTest {

    private final Channel ch = new Channel("ct1");
    private final DateTime today = DateTime.now().withTimeAtStartOfDay();
    private final ProgramGuide guide = new ProgramGuide();

    /**
     * Builds a PVR programme with the given id and times on the channel and adds it to the guide
     * on its own.
     */
    private Program add(Channel channel, String id, DateTime start, DateTime end) {
        Program p = new Program(id, channel.id, id, start, end, 0, Program.Availability.PVR, "", null);
        guide.addPrograms(channel, Arrays.asList(p));
        return p;
    }

    @Test
    public void dayNextPreviousAndCurrentRules() {
        DateTime d1 = today.plusDays(1), d2 = today.plusDays(2);
        Program a = add(ch, "a", d1.minusMinutes(30), d1.plusMinutes(30));
        Program b = add(ch, "b", d1.plusMinutes(30), d1.plusHours(12));
        Program c = add(ch, "c", d1.plusHours(12), d2.plusMinutes(15));
        // a, b and c each overlap day d1 (a starts 30 minutes before it and c ends the next day),
        // so all three are its programmes; any time within the day selects it, here 08:00.
        assertEquals(Arrays.asList(a, b, c), guide.getDayProgramsOnChannel(ch, d1.plusHours(8)));
        assertFalse(guide.hasWholeDayProgramsOnChannel(ch, d1)); // first one starts at 00:30
        add(ch, "d", d2, d2.plusHours(25));
        // d starts exactly at d2's midnight and runs past its end, so d2 counts as whole.
        assertTrue(guide.hasWholeDayProgramsOnChannel(ch, d2));
        // No first programme is reported until the day is marked downloaded; after that it is a,
        // the earliest programme overlapping d1.
        assertNull(guide.getFirstDayProgram(ch, d1));
        guide.setDateDownloaded(d1);
        assertSame(a, guide.getFirstDayProgram(ch, d1));

        assertSame(c, guide.getNextProgram(ch, b));
        assertSame(a, guide.getPreviousProgram(ch, b));

        // a programme that ended up to 10 minutes ago is still current
        DateTime now = DateTime.now();
        Program justEnded = add(new Channel("ct2"), "j", now.minusHours(1), now.minusMinutes(5));
        // A fresh Channel("ct2") object finds the programme, so the lookup does not need the same
        // Channel instance that was used to add it.
        assertSame(justEnded, guide.getCurrentProgramOnChannel(new Channel("ct2")));
        add(new Channel("ct3"), "o", now.minusHours(1), now.minusMinutes(15));
        assertNull(guide.getCurrentProgramOnChannel(new Channel("ct3")));
    }

    @Test
    public void evictionKeepsFourDaysTodayAndCrossingProgrammes() {
        // day k: m (00:30-23:30) and n (23:30 to 00:30 of the next day)
        Program[] m = new Program[6], n = new Program[6];
        // Six days, yesterday to today+4, go in at index k+1; yesterday to day 3 are each marked
        // downloaded right after their programmes are added, and day 4 is not.
        for (int k = -1; k <= 4; k++) {
            DateTime day = today.plusDays(k);
            m[k + 1] = add(ch, "m" + k, day.plusMinutes(30), day.plusMinutes(1410));
            n[k + 1] = add(ch, "n" + k, day.plusMinutes(1410), day.plusMinutes(1470));
            if (k < 4) {
                guide.setDateDownloaded(day);
            }
        }
        // yesterday..day 2 held: adding day 3 drops the earliest, yesterday
        assertFalse(guide.hasWholeDayProgramsForChannels(today.minusDays(1)));
        // Yesterday's m lay wholly inside the dropped day and is gone, while n[0], which runs into
        // today, stays.
        assertFalse(guide.mChannelToPrograms.get(ch).contains(m[0]));
        assertTrue(guide.mChannelToPrograms.get(ch).contains(n[0]));
        guide.setDateDownloaded(today.plusDays(4)); // the earliest is today: drops the latest, day 3
        assertEquals(Arrays.asList(today, today.plusDays(1), today.plusDays(2), today.plusDays(4)),
                Arrays.asList(guide.mDatesDownloaded.toArray()));
        // Dropping day 3 removes m[4], which lies wholly inside it; n[3] and n[4], which cross
        // into the kept days 2 and 4, remain.
        assertEquals(Arrays.asList(n[3], n[4], m[5], n[5]), Arrays.asList(guide.mChannelToPrograms.get(ch)
                .tailSet(n[3]).toArray()));

        // deleteOldData(today) keeps only what touches today or later: n[0] crossing in from
        // yesterday, m[1], and n[1] crossing into tomorrow. The downloaded dates shrink to today
        // alone.
        guide.deleteOldData(today);
        assertEquals(Arrays.asList(n[0], m[1], n[1]), Arrays.asList(guide.mChannelToPrograms.get(ch).toArray()));
        assertEquals(Arrays.asList(today), Arrays.asList(guide.mDatesDownloaded.toArray()));
    }
}
