package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a date time value.
 */

public class DateTime implements Parcelable {
	/**
	 * unknownflag. Is set to true, timestamp is unknown
	 */
	public boolean unknown;

	/**
	 * timestamp in utc/gmt time
	 */
	public long gmtTime;

	/**
	 * offset to correspond local time
	 */
	public int offset;

	private DateTime(Parcel b) {
		readFromParcel(b);
	}
	/**
	 * Creates a DateTime with a gmtTime of 0
	 */
	public DateTime() {
		// unknown stays false and offset 0, so the default is a known timestamp at epoch zero.
		setGmtTime(0);
	}

	/**
	 * Initialize DateTime with a certain value
	 * 
	 * @param unknown
	 *            Indicates if the value is a known timestamp or not
	 * 
	 * @param gmtTime
	 *            UTC time, for which the timestamp should indicate
	 * @param offset
	 *            offset which defines the local timezone, 0 if GMT
	 */
	public DateTime(boolean unknown, long gmtTime, int offset) {
		setUnknown(unknown);
		setGmtTime(gmtTime);
		setOffset(offset);
	}

	/**
	 * @return unknownflag, type bool, is true if the time is unknown
	 */
	public boolean isUnknown() {
		return unknown;
	}

	/**
	 * @param unknown
	 *            the unknown to set
	 */
	public void setUnknown(boolean unknown) {
		this.unknown = unknown;
	}

	/**
	 * @return UTC time
	 */
	public long getGmtTime() {
		return gmtTime;
	}

	/**
	 * @param gmtTime
	 *            the gmtTime to set
	 */
	public void setGmtTime(long gmtTime) {
		this.gmtTime = gmtTime;
	}

	/**
	 * @return the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * @param offset
	 *            the offset to set
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Boxed write pairs with the readValue cast in readFromParcel; order is unknown, gmtTime,
		// offset.
		dest.writeValue(new Boolean(unknown));
		dest.writeLong(gmtTime);
		dest.writeInt(offset);
	}

	private void readFromParcel(Parcel b) {
		unknown = (Boolean) b.readValue(Boolean.class.getClassLoader());
		gmtTime = b.readLong();
		offset = b.readInt();
	}

	public static final Creator<DateTime> CREATOR = new Creator<DateTime>() {

		@Override
		public DateTime createFromParcel(Parcel source) {
			return new DateTime(source);
		}

		@Override
		public DateTime[] newArray(int size) {
			return new DateTime[size];
		}
	};

	/**
	 * Equal only when all three fields match; hashCode agrees.
	 */
	@Override
	public boolean equals(Object compareObj) {
		boolean ret = false;

		if (this == compareObj) {
			ret = true;
		} else if (compareObj == null) {

		} else if (!(compareObj instanceof DateTime)) {

		} else {
			DateTime temp = (DateTime) compareObj;
			if (this.isUnknown() == temp.isUnknown()
					&& this.getGmtTime() == temp.getGmtTime()
					&& this.getOffset() == temp.getOffset()) {

				ret = true;
			}
		}

		return ret;
	}

	@Override
	public int hashCode() {
		return ((unknown ? 31 : 0) + (int) (gmtTime ^ (gmtTime >>> 32))) * 31 + offset;
	}
}
