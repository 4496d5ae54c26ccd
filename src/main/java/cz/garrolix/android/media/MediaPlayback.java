/*
 * Describes one item to play, either live video, live radio or the non-live types TS and PVR. From
 * that item it derives the stream URL, format, duration and positions a player needs, with times
 * in milliseconds. Instances come from the Builder or from a Parcel. For live types, the current
 * programme is refreshed lazily from the shared Data programme guide once its end time has passed,
 * so getDuration, getCurrentPosition and getSecondaryPosition may replace mProgram as a side
 * effect. Non-live types take their URL and timing from the TimeShift.
 */
package cz.garrolix.android.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.StreamType;
import cz.garrolix.android.core.model.TimeShift;

import org.joda.time.DateTime;

import timber.log.Timber;

public class MediaPlayback implements Parcelable {

    public enum Type {
        LIVE_VIDEO,
        LIVE_RADIO,
        TS,
        PVR
    }

    public static class Builder {
        private Type mType;
        private Channel mChannel;
        private Program mProgram;
        private TimeShift mTimeShift;
        /**
         * Fields left unset stay null, and the start position defaults to 0.
         */
        private int mStartPosition = 0;

        public Builder type(Type type) {
            this.mType = type;
            return this;
        }

        public Builder channel(Channel channel) {
            this.mChannel = channel;
            return this;
        }

        public Builder program(Program program) {
            this.mProgram = program;
            return this;
        }

        public Builder timeShift(TimeShift ts) {
            this.mTimeShift = ts;
            return this;
        }

        public Builder startPosition(int position) {
            this.mStartPosition = position;
            return this;
        }

        public MediaPlayback build() {
            return new MediaPlayback(mType, mChannel, mProgram, mTimeShift, mStartPosition);
        }
    }

    @NonNull
    private Type mType;
    @NonNull
    private final Channel mChannel;
    @Nullable
    private Program mProgram;
    @Nullable
    private TimeShift mTimeShift;
    private int mStartPosition;

    private MediaPlayback(@NonNull Type type, @NonNull Channel channel, @Nullable Program program,
                          @Nullable TimeShift timeShift, int startPosition) {
        this.mType = type;
        this.mChannel = channel;
        this.mProgram = program;
        this.mTimeShift = timeShift;
        this.mStartPosition = startPosition;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public Channel getChannel() {
        return mChannel;
    }

    @Nullable
    public Program getProgram() {
        return mProgram;
    }

    @Nullable
    public TimeShift getTimeShift() {
        return mTimeShift;
    }

    public void setStartPosition(int position) { this.mStartPosition = position; }
    public int getStartPosition() {
        return mStartPosition;
    }

    @Nullable
    public String getPlaybackUrl() {
        // HLS time shifts always request position 0; every other stream uses the stored start
        // position.
        int truePositon = (mTimeShift != null && mTimeShift.streamType == StreamType.HLS) ? 0 : mStartPosition;

        // Live types play the channel stream directly. Other types append the position to the
        // time-shift URL, e.g. a non-HLS start of 120 gives url + "&position=120". They return
        // null when there is no time shift.
        return mType != Type.LIVE_VIDEO && mType != Type.LIVE_RADIO ? mTimeShift != null ? mTimeShift.url + "&position=" + truePositon : null : mChannel.stream;
    }

    public int getDuration() {
        int duration;

        // The programme duration is treated as minutes, so 90 becomes 5,400,000 ms; -1 means the
        // duration is unknown.
        if (mType == Type.LIVE_VIDEO || mType == Type.LIVE_RADIO) {
            assureFreshProgram();
            if (mProgram != null) {
                duration = mProgram.duration * 60 * 1000;
            } else duration = -1;
        } else {
            if (mTimeShift != null) {
                // The time-shift duration is treated as seconds, so 3600 becomes 3,600,000 ms.
                duration = mTimeShift.duration * 1000;
            } else if (mProgram != null) {
                duration = mProgram.duration * 60 * 1000;
            } else duration = -1;
        }

        return duration;
    }

    /**
     * Swaps an ended programme for whatever the guide reports as current on the channel; the
     * result may be null, which callers report as -1.
     */
    private void assureFreshProgram() {
        if (mProgram != null && mProgram.endTime != null && mProgram.endTime.isBefore(Data.getInstance().getNow())) {
            mProgram = Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(mChannel);
        }
    }

    /**
     * Non-live types return the argument unchanged. Live types ignore it and return the
     * milliseconds since the programme started, e.g. now 20:30 with a 20:00 start gives 1,800,000.
     */
    public int getCurrentPosition(int mPosition) {
        if (mType == Type.LIVE_VIDEO || mType == Type.LIVE_RADIO) {
            assureFreshProgram();
            if (mProgram != null && mProgram.startTime != null) {
                mPosition = (int) Math.abs(Data.getInstance().getNow().getMillis() - mProgram.startTime.getMillis());
            } else {
                mPosition = -1;
            }
        }

        return mPosition;
    }

    /**
     * Reports how far the source has progressed: for live types, the time elapsed since the
     * programme start. For time shifts, it is the elapsed time while the end time is still ahead,
     * or the full duration once it has passed. The result is -1 when nothing applies.
     */
    public int getSecondaryPosition() {
        int position = -1;

        if (mType == Type.LIVE_VIDEO || mType == Type.LIVE_RADIO) {
            assureFreshProgram();
            if (mProgram != null && mProgram.startTime != null) {
                position = (int) Math.abs(Data.getInstance().getNow().getMillis() - mProgram.startTime.getMillis());
            }
        } else {
            if (mTimeShift != null) {
                DateTime now = Data.getInstance().getNow();
                if (mTimeShift.endTime.isAfter(now)) {
                    position = (int) Math.abs(now.getMillis() - mTimeShift.startTime.getMillis());
                } else {
                    position = mTimeShift.duration * 1000;
                }
            }
        }
        return position;
    }

    public StreamType getFormat() {
        StreamType format;

        // Non-live playback without a time shift falls back to the channel's format.
        if (mType == Type.LIVE_VIDEO || mType == Type.LIVE_RADIO) {
            Timber.d("getFormat live");
            format = mChannel.streamType;
        } else {
            if (mTimeShift != null) {
                Timber.d("getFormat ts");
                format = mTimeShift.streamType;
            } else {
                Timber.d("getFormat fallback");
                format = mChannel.streamType;
            }
        }

        return format;
    }

    @Override
    public String toString() {
        return "MediaPlayback{" +
                "mType=" + mType +
                ", mChannel=" + mChannel +
                ", mProgram=" + mProgram +
                ", mTimeShift=" + mTimeShift +
                ", mStartPosition=" + mStartPosition +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its ordinal, or -1 for null; the write order here must match the
        // read order in the Parcel constructor.
        dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
        dest.writeParcelable(this.mChannel, 0);
        dest.writeParcelable(this.mProgram, 0);
        dest.writeParcelable(this.mTimeShift, 0);
        dest.writeInt(this.mStartPosition);
    }

    protected MediaPlayback(Parcel in) {
        int tmpMType = in.readInt();
        // -1 restores a null type; any other value indexes the enum constants by ordinal.
        this.mType = tmpMType == -1 ? null : Type.values()[tmpMType];
        this.mChannel = in.readParcelable(Channel.class.getClassLoader());
        this.mProgram = in.readParcelable(Program.class.getClassLoader());
        this.mTimeShift = in.readParcelable(TimeShift.class.getClassLoader());
        this.mStartPosition = in.readInt();
    }

    /**
     * Parcelable requires this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MediaPlayback> CREATOR = new Parcelable.Creator<MediaPlayback>() {
        @Override
        public MediaPlayback createFromParcel(Parcel source) {
            return new MediaPlayback(source);
        }

        @Override
        public MediaPlayback[] newArray(int size) {
            return new MediaPlayback[size];
        }
    };
}
