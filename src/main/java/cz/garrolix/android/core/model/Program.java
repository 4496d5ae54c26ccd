/*
 * Represents one EPG broadcast entry and can be passed through a Parcel. Equality and hashing use
 * eventId, while the natural order used by sorted sets compares only startTime. Because of this, a
 * Program with only startTime set, built with the no-argument constructor, can act as a search key
 * in a sorted set of programs. The parcel writes the DateTime fields as Serializable and
 * Availability as an ordinal, and the Parcel constructor reads them back in the same order.
 */
package cz.garrolix.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class Program implements Comparable<Program>, Parcelable {

    public static enum Availability {
        PVR, TS, PVR_ALLOWED, NONE
    }

    // <editor-fold defaultstate="collapsed" desc="Member Attributes">
    public String eventId;
    public String channelId;
    public String title;
    public DateTime startTime;
    public DateTime endTime;
    public int duration;
    public Availability availability;
    public String description;
    public String rule;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Functions">
    public Program(String eventId, String channelId, String title, DateTime startTime,
            DateTime endTime, int duration, Availability availability, String description,
            String rule) {
        this.eventId = eventId;
        this.channelId = channelId;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.availability = availability;
        this.description = description;
        this.rule = rule;
    }

    public Program(){
    }

    /**
     * Two programs with the same eventId are equal; all other fields are ignored. A map keyed by
     * Program therefore finds an entry from any copy that carries the same eventId.
     */
    @Override
    public boolean equals (Object o){
        boolean result;
        if (this == o)
            result = true;
        else if (o == null || getClass() != o.getClass())
            result = false;
        else {
            Program program = (Program) o;
            result = eventId.equals(program.eventId);
        }
        return result;
    }
    /**
     * Hashes only eventId, which matches equals.
     */
    @Override
    public int hashCode(){
        return eventId.hashCode();
    }

    /**
     * Orders by startTime only: a program starting at 20:00 sorts before one starting at 21:00,
     * whatever their eventIds, and programs that share a start time compare as equal.
     */
    @Override
    public int compareTo(Program another) {
        return startTime.compareTo(another.startTime);
    }

    @Override
    public String toString() {
        return "Program{" +
                "eventId='" + eventId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", title='" + title + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", duration=" + duration +
                ", availability=" + availability +
                ", description='" + description + '\'' +
                ", rule='" + rule + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.eventId);
        dest.writeString(this.channelId);
        dest.writeString(this.title);
        // Joda DateTime is Serializable, so the start and end times go through Java serialization
        // inside the parcel.
        dest.writeSerializable(this.startTime);
        dest.writeSerializable(this.endTime);
        dest.writeInt(this.duration);
        // Availability is stored as its ordinal, with -1 for null; the Parcel constructor maps it
        // back through values(), so 1 becomes TS.
        dest.writeInt(this.availability == null ? -1 : this.availability.ordinal());
        dest.writeString(this.description);
        dest.writeString(this.rule);
    }

    public static final Creator<Program> CREATOR = new Creator<Program>() {
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a change on one side must be
     * made on the other too.
     */
    protected Program(Parcel in) {
        this.eventId = in.readString();
        this.channelId = in.readString();
        this.title = in.readString();
        this.startTime = (DateTime) in.readSerializable();
        this.endTime = (DateTime) in.readSerializable();
        this.duration = in.readInt();
        int tmpAvailability = in.readInt();
        this.availability = tmpAvailability == -1 ? null : Availability.values()[tmpAvailability];
        this.description = in.readString();
        this.rule = in.readString();
    }
    // </editor-fold>

}
