/*
 * Carries a time-shift playback source and makes it Parcelable: the stream URL, the time window,
 * the duration, the related Program and the stream type. writeToParcel and the Parcel constructor
 * use the same field order, with DateTimes serialized, the Program nested as a Parcelable and the
 * StreamType stored as an ordinal.
 */
package cz.garrolix.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class TimeShift implements Parcelable{

    // <editor-fold defaultstate="collapsed" desc="Member Attributes">
    public String url;
    public DateTime startTime;
    public DateTime endTime;
    public int duration;
    public Program eventEpg;
    public StreamType streamType;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Functions">
    public TimeShift () {
    }

    /**
     * Prints only url and streamType; the times, duration and eventEpg are left out.
     */
    @Override
    public String toString() {
        return "TimeShift{" +
                "url='" + url + '\'' +
                ", streamType=" + streamType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeSerializable(this.startTime);
        dest.writeSerializable(this.endTime);
        dest.writeInt(this.duration);
        dest.writeParcelable(this.eventEpg, 0);
        // Writes -1 for a null stream type, otherwise the ordinal: 0 for HLS, 1 for PROGRESSIVE.
        dest.writeInt(this.streamType == null ? -1 : this.streamType.ordinal());
    }

    /**
     * Must read in the write order above; eventEpg needs Program's class loader to find its
     * CREATOR.
     */
    protected TimeShift(Parcel in) {
        this.url = in.readString();
        this.startTime = (DateTime) in.readSerializable();
        this.endTime = (DateTime) in.readSerializable();
        this.duration = in.readInt();
        this.eventEpg = in.readParcelable(Program.class.getClassLoader());
        int tmpStreamType = in.readInt();
        this.streamType = tmpStreamType == -1 ? null : StreamType.values()[tmpStreamType];
    }

    public static final Creator<TimeShift> CREATOR = new Creator<TimeShift>() {
        public TimeShift createFromParcel(Parcel source) {
            return new TimeShift(source);
        }

        public TimeShift[] newArray(int size) {
            return new TimeShift[size];
        }
    };
    // </editor-fold>
}
