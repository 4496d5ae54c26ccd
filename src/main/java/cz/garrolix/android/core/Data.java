/*
 * Holds session state for the whole process in one lazily created instance: the user, partner, DRM
 * and PVR info, channel lists and id lookups, the program guide, time-shift entries and a clock
 * offset. After a playlist is read, Parser.parsePlaylist replaces the channel lists and maps all
 * at once, and Parser.parseEpg adds programs to the guide. Lookups such as getChannel and
 * getChannelNumberById read those maps, so they return null or -1 until a playlist has been
 * parsed. init sets the defaults and is run both by the constructor and by clearData.
 */
package cz.garrolix.android.core;

import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Drm;
import cz.garrolix.android.core.model.Partner;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.ProgramGuide;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.StreamQuality;
import cz.garrolix.android.core.model.TimeShift;
import cz.garrolix.android.core.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * This class contains data relevant to the application
 */
public class Data {

    private static Data sInstance;

    /**
     * Read by Parser.parsePlaylist to decide whether channels locked other than by PIN go into the
     * TV and radio lists; it is true after init.
     */
    private boolean showLockedChannels;

    private User user;

    private Partner partner;

    private Drm drm;

    private List<Channel> tvChannels, radioChannels;

    /**
     * Filled by the parser with every channel whose lock is PIN, including channels left out of
     * the TV and radio lists; getFirstUnlockedTVChannel skips these.
     */
    private Set<Channel> pinLockedChannels;

    private List<StreamQuality> streamQualities;

    private Map<String, Channel> channelIdToChannel;

    /**
     * Maps a TV channel id to its zero-based position in tvChannels as the parser built it; radio
     * channels get no entry.
     */
    public Map<String, Integer> channelIdToNumber;

    private ProgramGuide programGuide;

    /**
     * Keyed by Program through HashMap, so lookups depend on how Program defines equals and
     * hashCode.
     */
    private Map<Program, TimeShift> timeShifts;

    private Map<Record, TimeShift> recordTimeShifts;

    /**
     * Milliseconds added to the device clock by getNow and getSystemMidnight; it stays 0 until
     * setTimeDiff is called, and init does not reset it.
     */
    private long timeDiff;

    private Pvr pvr;

    public boolean endlessPlaying;

    public int streamQuality;

    private Data() {
        init();
    }

    public static Data getInstance() {
        if (sInstance == null) {
            sInstance = new Data();
        }
        return sInstance;
    }

    /**
     * Resets the collections to empty, the user, partner and channel lists to null, and the flags
     * and quality to their defaults; drm, pvr and timeDiff keep their values.
     */
    public void init() {
        endlessPlaying = true;
        showLockedChannels = true;
        programGuide = new ProgramGuide();
        timeShifts = new HashMap<>();
        recordTimeShifts = new HashMap<>();
        user = null;
        partner = null;
        channelIdToChannel = new HashMap<>();
        channelIdToNumber = new HashMap<>();
        // The lists stay null until a playlist is parsed; getFirstUnlockedTVChannel and
        // isRadioChannel check for this.
        tvChannels = null;
        radioChannels = null;
        pinLockedChannels = new HashSet<>();
        streamQualities = null;
        streamQuality = 20;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public Drm getDrm() {
        return drm;
    }

    public void setDrm(Drm drm) {
        this.drm = drm;
    }

    public List<Channel> getTvChannels() {
        return tvChannels;
    }

    public void setTvChannels(List<Channel> tvChannels) {
        this.tvChannels = tvChannels;
    }

    public List<Channel> getRadioChannels() {
        return radioChannels;
    }

    public void setRadioChannels(List<Channel> radioChannels) {
        this.radioChannels = radioChannels;
    }

    public boolean isShowLockedChannels() {
        return showLockedChannels;
    }

    public void setShowLockedChannels(boolean showLockedChannels) {
        this.showLockedChannels = showLockedChannels;
    }

    public Set<Channel> getPinLockedChannels() {
        return pinLockedChannels;
    }

    public void setPinLockedChannels(Set<Channel> pinLockedChannels) {
        this.pinLockedChannels = pinLockedChannels;
    }

    public Map<String, Channel> getChannelIdToChannel() {
        return channelIdToChannel;
    }

    public void setChannelIdToChannel(Map<String, Channel> channelIdToChannel) {
        this.channelIdToChannel = channelIdToChannel;
    }

    /**
     * Returns null when the id was not in the last parsed playlist.
     */
    public Channel getChannelById(String id) {
        return channelIdToChannel.get(id);
    }

    /**
     * Resolves through the program's channelId, which parseEpg fills from the EPG key, and returns
     * null for an id the playlist did not contain.
     */
    public Channel getChannel(Program program) {
        return channelIdToChannel.get(program.channelId);
    }

    public Channel getChannel(Record record) {
        return channelIdToChannel.get(record.channelId);
    }

    public ProgramGuide getProgramGuide() {
        return programGuide;
    }

    public Pvr getPvr() {
        return pvr;
    }

    public void setPvr(Pvr pvr) {
        this.pvr = pvr;
    }

    public TimeShift getTimeShift(Program program) {
        return timeShifts.get(program);
    }

    public void setTimeShift(Program program, TimeShift timeShift) {
        timeShifts.put(program, timeShift);
    }

    public TimeShift getTimeShift(Record record) {
        return recordTimeShifts.get(record);
    }

    public void setTimeShift(Record record, TimeShift timeShift) {
        recordTimeShifts.put(record, timeShift);
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }

    public int getStreamQuality() {
        return streamQuality;
    }

    public void setStreamQuality(int streamQuality) {
        this.streamQuality = streamQuality;
    }

    public DateTime getNow() {
        // With timeDiff at 60000, a device time of 12:00:00 gives 12:01:00.
        return DateTime.now().plus(timeDiff);
    }

    /**
     * Finds the start of tomorrow in the device zone and then shifts it by timeDiff. At 22:30 with
     * timeDiff 60000, the result is 00:01 the next day.
     */
    public DateTime getSystemMidnight() {
        Timber.d("getSystemMidnight " + DateTime.now().plusDays(1).withTimeAtStartOfDay().plus(timeDiff));
        return DateTime.now().plusDays(1).withTimeAtStartOfDay().plus(timeDiff);
    }

    public void clearData() {
        init();
    }

    public void clearTimeShifts() {
        timeShifts.clear();
        recordTimeShifts.clear();
    }

    /**
     * Gives -1 for radio channels, for channels filtered out of the TV list and before any
     * playlist has been parsed.
     */
    public int getChannelNumberById(String channelId) {
        Integer number = channelIdToNumber.get(channelId);
        if (number != null) {
            return number;
        } else {
            Timber.w("Cislo kanalu nenalezeno pro id " + channelId);
            return -1;
        }
    }

    public List<StreamQuality> getStreamQualities() {
        return streamQualities;
    }

    public void setStreamQualities(List<StreamQuality> streamQualities) {
        this.streamQualities = streamQualities;
    }

    /**
     * Works on a copy, so removeAll does not shrink the stored TV list. It returns the first
     * channel that is not PIN-locked and has a stream URL, or null when there is none or no
     * playlist has been loaded.
     */
    public Channel getFirstUnlockedTVChannel() {
        if (tvChannels != null) {
            List<Channel> unlockedChannels = new ArrayList<>(tvChannels);
            unlockedChannels.removeAll(pinLockedChannels);
            if (!unlockedChannels.isEmpty()) {
                for (Channel channel : unlockedChannels) {
                    if (channel.stream != null)
                        return channel;
                }
            }
        }
        return null;
    }

    public boolean isRadioChannel(Channel channel) {
        // Reports false while no playlist has been loaded.
        return radioChannels != null ? radioChannels.contains(channel) : false;
    }
}
