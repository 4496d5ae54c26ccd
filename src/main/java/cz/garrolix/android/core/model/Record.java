/*
 * Describes one stored recording, including the Program it came from, and can cross component
 * boundaries as a Parcelable. Equality and hashing use recordId only. writeToParcel and the Parcel
 * constructor must list fields in the same order: DateTimes as Serializable, booleans as single
 * bytes and eventProgram as a nested Parcelable.
 */
package cz.garrolix.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class Record implements Parcelable {

	public String recordId;
	public String title;
	public DateTime startTime;
	public DateTime endTime;
	public int duration;
	public int eventDuration;
	public DateTime created;
	public String channelId;
	public String channelName;
	public String ruleId;
	public boolean enabled;
	public boolean canProlong;
	public DateTime expires;
	public Program eventProgram;
	public boolean hasDrm;

	/**
	 * Records with the same recordId are equal whatever their other fields hold, so list contains
	 * and remove calls match by id.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (this == o)
			result = true;
		else if (o == null || getClass() != o.getClass())
			result = false;
		else {
			Record record = (Record) o;
			result = recordId.equals(record.recordId);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return recordId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.recordId);
		dest.writeString(this.title);
		dest.writeSerializable(this.startTime);
		dest.writeSerializable(this.endTime);
		dest.writeInt(this.duration);
		dest.writeInt(this.eventDuration);
		dest.writeSerializable(this.created);
		dest.writeString(this.channelId);
		dest.writeString(this.channelName);
		dest.writeString(this.ruleId);
		dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
		dest.writeByte(this.canProlong ? (byte) 1 : (byte) 0);
		dest.writeSerializable(this.expires);
		// eventProgram is flattened by its own writeToParcel; the reader needs Program's class
		// loader to find Program.CREATOR.
		dest.writeParcelable(this.eventProgram, 0);
		dest.writeByte(this.hasDrm ? (byte) 1 : (byte) 0);
	}

	public Record() {
	}

	/**
	 * Mirrors the write order field by field; reading out of order would shift every later value.
	 */
	protected Record(Parcel in) {
		this.recordId = in.readString();
		this.title = in.readString();
		this.startTime = (DateTime) in.readSerializable();
		this.endTime = (DateTime) in.readSerializable();
		this.duration = in.readInt();
		this.eventDuration = in.readInt();
		this.created = (DateTime) in.readSerializable();
		this.channelId = in.readString();
		this.channelName = in.readString();
		this.ruleId = in.readString();
		// Any nonzero byte reads as true, matching the 1 or 0 written earlier.
		this.enabled = in.readByte() != 0;
		this.canProlong = in.readByte() != 0;
		this.expires = (DateTime) in.readSerializable();
		this.eventProgram = in.readParcelable(Program.class.getClassLoader());
		this.hasDrm = in.readByte() != 0;
	}

	public static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {
		public Record createFromParcel(Parcel source) {
			return new Record(source);
		}

		public Record[] newArray(int size) {
			return new Record[size];
		}
	};
}
