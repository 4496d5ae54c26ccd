/*
 * Describes a playable channel and lets it pass between Android components as a Parcelable.
 * Identity rests on id alone: equals and hashCode both use it, so a Channel built with only an id,
 * as by the one-argument constructor, matches a fully filled one in hash-based maps and sets.
 * writeToParcel and the Parcel constructor must keep the same field order. Enums travel as
 * ordinals, with -1 for null.
 */
package cz.garrolix.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Channel implements Parcelable {

    public enum ChannelType {
        TV, RADIO
    }

    public enum Locked {
        NONE, NO_ACCESS, NETWORK_NOT_ALLOWED, PIN
    }

    // <editor-fold defaultstate="collapsed" desc="Member Attributes">
    public String id;
    public String stream;
    public String title;
    public ChannelType type;
    public StreamType streamType;
    public String logoUrl;
    public Locked locked;
    public String lockedMessage;
    public int timeshiftBeforeEvent;
    public int timeshiftAfterEvent;
    public boolean isEncrypted;
    public List<Locale> languages;
    public String availability;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Functions">
    public Channel(){
    }

    public Channel(String id) {
        this.id = id;
    }

    public Channel(String id, String stream, String title, ChannelType type, StreamType streamType, String logoUrl,
            Locked locked, String lockedMessage, int timeshiftBeforeEvent, int timeshiftAfterEvent,
            boolean isEncrypted, String availability) {
        this.id = id;
        this.stream = stream;
        this.title = title;
        this.type = type;
        this.streamType = streamType;
        this.logoUrl = logoUrl;
        this.locked = locked;
        this.lockedMessage = lockedMessage;
        this.timeshiftBeforeEvent = timeshiftBeforeEvent;
        this.timeshiftAfterEvent = timeshiftAfterEvent;
        this.isEncrypted = isEncrypted;
        this.availability = availability;
    }

    /**
     * Two channels are equal when their ids are equal, whatever their other fields hold; id needs
     * a value before this runs.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        Channel channel = (Channel) o;

        return id.equals(channel.id);
    }

    /**
     * Hashes only id, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.stream);
        dest.writeString(this.title);
        // Enums are stored as ordinals, so reordering the ChannelType, StreamType or Locked
        // constants changes what an ordinal reads back as; -1 marks null.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.streamType == null ? -1 : this.streamType.ordinal());
        dest.writeString(this.logoUrl);
        dest.writeInt(this.locked == null ? -1 : this.locked.ordinal());
        dest.writeString(this.lockedMessage);
        dest.writeInt(this.timeshiftBeforeEvent);
        dest.writeInt(this.timeshiftAfterEvent);
        // Booleans are written as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.isEncrypted ? (byte)1 : (byte)0);
        // The language list is written with writeList and read back with readList in the Parcel
        // constructor.
        dest.writeList(this.languages);
        dest.writeString(this.availability);
    }

    /**
     * CREATOR rebuilds a Channel through the protected Parcel constructor, as Android's Parcelable
     * contract requires.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @SuppressWarnings("unchecked")
    protected Channel(Parcel in) {
        this.id = in.readString();
        this.stream = in.readString();
        this.title = in.readString();
        int tmpType = in.readInt();
        // Maps the written ordinal back to a constant: for example 1 gives RADIO and -1 gives
        // null.
        this.type = tmpType == -1 ? null : ChannelType.values()[tmpType];
        int tmpStreamType = in.readInt();
        this.streamType = tmpStreamType == -1 ? null : StreamType.values()[tmpStreamType];
        this.logoUrl = in.readString();
        int tmpLocked = in.readInt();
        this.locked = tmpLocked == -1 ? null : Locked.values()[tmpLocked];
        this.lockedMessage = in.readString();
        this.timeshiftBeforeEvent = in.readInt();
        this.timeshiftAfterEvent = in.readInt();
        this.isEncrypted = in.readByte() != 0;
        // A fresh list is created here so readList has a list to fill.
        this.languages = new ArrayList<>();
        in.readList(this.languages, List.class.getClassLoader());
        this.availability = in.readString();
    }
    // </editor-fold>

}
