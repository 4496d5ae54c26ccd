package cz.garrolix.android.core.model;

import cz.garrolix.android.core.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Model obsahující údaje o stanovitelné EPG.
 */
public class ProgramGuide {

    // <editor-fold defaultstate="collapsed" desc="Member Attributes">
    public Map<Channel, TreeSet<Program>> mChannelToPrograms = new HashMap<>();
    /**
     * Days marked as fully downloaded. contains() matches only values stored at start of day, and
     * setDateDownloaded stores its argument as given.
     */
    public SortedSet<DateTime> mDatesDownloaded = new TreeSet<>();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Functions">
    public ProgramGuide() {
    }

    /**
     * Získá EPG program vysílaný daný kanál v daný čas.
     * @param channel Kanál, na kterém vysílá hledaný EPG program.
     * @return  EPG program vysílaný zadaný kanál v daný čas nebo null, pokud žádný takový program není.
     */
    public Program getCurrentProgramOnChannel (Channel channel) {
        Timber.d("getCurrentProgramOnChannel");
        Program resultProgram = null;
        TreeSet<Program> programOnChannelTreeSet = mChannelToPrograms.get(channel);
        if (programOnChannelTreeSet != null) {
            Timber.d("getCurrentProgramOnChannel - searching");
            Program fictiveProgram = new Program();
            DateTime now = Data.getInstance().getNow();
            fictiveProgram.startTime = now;
            // floor returns the latest program starting at or before now. The search key needs
            // only startTime because ordering reads nothing else.
            Program foundProgram = programOnChannelTreeSet.floor(fictiveProgram);
            if (foundProgram != null) {
                Timber.d("getCurrentProgramOnChannel - succ");
                resultProgram = foundProgram;
                // A program that ended more than 10 minutes ago is not current. Example: at 20:00,
                // one that ended at 19:45 gives null and one that ended at 19:55 is returned.
                if (resultProgram.endTime.isBefore(now.minusMinutes(10))) {
                    resultProgram = null;
                }
                return resultProgram;
            }
        }
        if (resultProgram == null) {
            Timber.d("getCurrentProgramOnChannel - fail");
        }
        return resultProgram;
    }

    /**
     * Získá EPG program, který na daném kanálu následuje před zadaným již existujícím.
     * Fakt, že zadaný program musí již existovat, zaručuje, že medoda vrací program stejného kanálu.
     * @param channel  Kanál, na kterém vysílá hledaný EPG program.
     * @param otherProgram Program, po kterém hledaný přímo následuje.
     * @return  Jediný procházející EPG program následující po zadaném nebo null, pokud žádný takový neexistuje.
     */
    public Program getNextProgram(Channel channel, Program otherProgram) {
        Program foundProgram = null;
        TreeSet<Program> programOnChannelTreeSet = mChannelToPrograms.get(channel);
        if (programOnChannelTreeSet != null && otherProgram != null) {
            // higher compares start times only, so otherProgram need not be in the set, but it
            // must have startTime set.
            foundProgram = programOnChannelTreeSet.higher(otherProgram);
        }
        return foundProgram;
    }

    /**
     * Získá EPG program, který na daném kanálu předchazí zadanému již existujícíma.
     * Fakt, že zadaný program musí již existovat, zaručuje, že medoda vrací program stejného kanálu.
     * @param channel  Kanál, na kterém vysílá hledaný EPG program.
     * @param otherProgram Program, kterému hledaný přímo předchází.
     * @return  Jediný procházející EPG program předcházející zadanému nebo null, pokud žádný takový neexistuje.
     */
    public Program getPreviousProgram(Channel channel, Program otherProgram) {
        Program foundProgram = null;
        TreeSet<Program> programOnChannelTreeSet = mChannelToPrograms.get(channel);
        if (programOnChannelTreeSet != null && otherProgram != null) {
            // lower compares start times only, so otherProgram need not be in the set, but it must
            // have startTime set.
            foundProgram = programOnChannelTreeSet.lower(otherProgram);
        }
        return foundProgram;
    }

    public boolean hasWholeDayProgramsForChannels(DateTime date) {
        DateTime day = date.withTimeAtStartOfDay();
        return mDatesDownloaded.contains(day);
    }

    /**
     * Určí, zda se pro daný den určí všechny programy vysílané na daném kanálu.
     * @param channel  Kanál, na kterém vysílá hledaný EPG program.
     * @param date Den, pro který se mají určit všechny programy.
     * @return Pokud jsou programy pro daný kanál a den známy, (pravda), jinak (nepravda).
     */
    public boolean hasWholeDayProgramsOnChannel(Channel channel, DateTime date) {
        boolean result = false;
        TreeSet<Program> programTreeSet = mChannelToPrograms.get(channel);
        if (programTreeSet != null) {
            Program fictiveFirstProgram = new Program();
            DateTime thisDayStart = date.withTimeAtStartOfDay();
            DateTime nextDayStart = date.plusDays(1).withTimeAtStartOfDay();
            fictiveFirstProgram.startTime = thisDayStart;
            Program fictiveLastProgram = new Program();
            fictiveLastProgram.startTime = nextDayStart;
            // Covers programs starting in [this midnight, next midnight).
            SortedSet<Program> programSet = programTreeSet.subSet(fictiveFirstProgram, fictiveLastProgram);
            if (!programSet.isEmpty()){
                result = true;
                Program firstProgram  = programSet.first();
                Program lastProgram = programSet.last();
                // A whole day means the first program starts exactly at midnight and the last ends
                // at or after the next midnight. Example: a first program at 00:00 with a last one
                // at 23:30–00:30 gives true; a first program at 00:15 gives false.
                if (!(firstProgram.startTime.isBefore(thisDayStart) || firstProgram.startTime.isEqual(thisDayStart))
                || !(lastProgram.endTime.isAfter(nextDayStart) || lastProgram.endTime.isEqual(nextDayStart))) {
                    result = false;
                }
            }
        }
        return result;

    }

    public List<Program> getDayProgramsOnChannel(Channel channel, DateTime date) {
        // Null when the channel has no set. Otherwise a new list, possibly empty, that is detached
        // from the stored set.
        ArrayList<Program> result = null;
        TreeSet<Program> programTreeSet = mChannelToPrograms.get(channel);
        if (programTreeSet != null) {
            Program fictiveFirstProgram = new Program();
            fictiveFirstProgram.startTime = date.withTimeAtStartOfDay();
            Program fictiveLastProgram = new Program();
            fictiveLastProgram.startTime = date.plusDays(1).withTimeAtStartOfDay();
            SortedSet<Program> programSet = programTreeSet.subSet(fictiveFirstProgram, fictiveLastProgram);
            result = new ArrayList<>(programSet);
            if (!programSet.isEmpty()) {
                Program firstProgram  = programSet.first();
                // Prepends the program begun the day before that still runs past midnight. For
                // example, 23:30–00:30 becomes the first entry in the next day's list.
                Program lastProgram = getPreviousProgram(channel, firstProgram);
                if (lastProgram != null && lastProgram.endTime.isAfter(fictiveFirstProgram.startTime)) {
                    result.add(0, lastProgram);
                }
            }
        }
        return result;
    }

    /**
     * Vrátí první program, který začíná v daný den.
     * @param channel Kanál, pro který se všechny programy zjišťují.
     * @param day Den, pro který se zjišťují všechny programy.
     * @return První program dne nebo null, pokud nejsou programy pro daný den známy nebo den nemá program.
     */
    public Program getFirstDayProgram(Channel channel, DateTime day) {
        Program firstDayProgram = null;
        // The day must be marked downloaded. The returned program may have started on the previous
        // day.
        if (hasWholeDayProgramsForChannels(day)) {
            List<Program> programList = getDayProgramsOnChannel(channel, day);
            if (programList != null && !programList.isEmpty()) {
                firstDayProgram = programList.get(0);
            }
        }
        return firstDayProgram;
    }

    public void addDayPrograms(Map<Channel, List<Program>> channelToProgramsDay) {
        Set<Map.Entry<Channel, List<Program>>> mapEntrySet = channelToProgramsDay.entrySet();
        for (Map.Entry<Channel, List<Program>> mapEntry:mapEntrySet){
            Channel channel = mapEntry.getKey();
            List<Program> programList = mapEntry.getValue();
            addPrograms(channel, programList);
        }
    }

    public void addPrograms(Channel channel, List<Program> programsList) {
        // addAll keeps the already stored program whenever a new one has the same start time.
        TreeSet<Program> savedProgramsTreeSet = mChannelToPrograms.get(channel);
        if (savedProgramsTreeSet == null){
            TreeSet<Program> programsTreeSet = new TreeSet<>(programsList);
            mChannelToPrograms.put(channel, programsTreeSet);
        } else {
            savedProgramsTreeSet.addAll(programsList);
        }
    }

    public void setDateDownloaded(DateTime dateDownloaded){
        // Eviction runs before adding, and only when more than 3 days are held, so the set settles
        // at 4 distinct days. It drops the earliest day unless that day is today, in which case it
        // drops the latest.
        final int WANTED_PROGRAM_TO_HOLD_NUMBER = 3;
        if (mDatesDownloaded.size() > WANTED_PROGRAM_TO_HOLD_NUMBER) {
            DateTime firstDownloadedDate = mDatesDownloaded.first();
            if (!firstDownloadedDate.withTimeAtStartOfDay().isEqual(Data.getInstance().getNow().withTimeAtStartOfDay())) {
                removeDataForDate(firstDownloadedDate);
            } else {
                DateTime lastDownloadedDate = mDatesDownloaded.last();
                removeDataForDate(lastDownloadedDate);
            }
        }
        mDatesDownloaded.add(dateDownloaded);
    }

    private void removeDataForDate (DateTime date){
        DateTime day = date.withTimeAtStartOfDay();
        Timber.d("removing old data for " + day);
        mDatesDownloaded.remove(day);
        Set<Map.Entry<Channel, TreeSet<Program>>> channelToTreeProgramSet = mChannelToPrograms.entrySet();
        for (Map.Entry<Channel, TreeSet<Program>> entry:channelToTreeProgramSet){
            List<Program> dayProgramsOnChannel = getDayProgramsOnChannel(entry.getKey(), day);
            if (dayProgramsOnChannel != null && !dayProgramsOnChannel.isEmpty()) {
                Program firstProgram = dayProgramsOnChannel.get(0);
                // Programs crossing into the neighbouring days are kept, so those days stay
                // complete.
                if (firstProgram.startTime.isBefore(day)) {
                    dayProgramsOnChannel.remove(firstProgram);
                }
                Program lastProgram = dayProgramsOnChannel.get(dayProgramsOnChannel.size() - 1);
                DateTime nextDay = day.plusDays(1);
                if (lastProgram.endTime.isEqual(nextDay) || lastProgram.endTime.isAfter(nextDay)) {
                    dayProgramsOnChannel.remove(lastProgram);
                }
            }
            entry.getValue().removeAll(dayProgramsOnChannel);
        }
    }

    public void deleteOldData(DateTime today) {
        // Rebuilds the map with only today's programs per channel, including one carried over from
        // yesterday. Every existing channel stays, possibly with an empty set. Anyone holding the
        // old map keeps the old data.
        Map<Channel, TreeSet<Program>> newChannelToPrograms = new HashMap<>(mChannelToPrograms.size());
        for (Channel channel : mChannelToPrograms.keySet()) {
            List<Program> todaysPrograms = getDayProgramsOnChannel(channel, today);
            if (todaysPrograms != null) {
                TreeSet<Program> treeSetPrograms = new TreeSet<>(todaysPrograms);
                newChannelToPrograms.put(channel, treeSetPrograms);
            }
        }
        mChannelToPrograms = newChannelToPrograms;
        // Afterwards only today is marked downloaded, stored as passed in.
        mDatesDownloaded.clear();
        if (!newChannelToPrograms.isEmpty()) {
            setDateDownloaded(today);
        }
    }

    // </editor-fold>
}
