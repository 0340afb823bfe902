/*
 * Holds three strings describing a data store's requirements and passes them between processes.
 * Only setters are provided, so the values are read back only through the parcel.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

public class DataStoreTuple implements Parcelable {
	private String type;
	private String options;
	private String valueSchema;

	private DataStoreTuple(Parcel b) {
		readFromParcel(b);
	}

	public DataStoreTuple() {
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setValueSchema(String valueSchema) {
		this.valueSchema = valueSchema;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(options);
		dest.writeString(valueSchema);
	}

	/**
	 * Must read in the same order writeToParcel writes: type, options, valueSchema. writeString
	 * and readString carry null, so an unset field arrives as null.
	 */
	private void readFromParcel(Parcel b) {
		type = b.readString();
		options = b.readString();
		valueSchema = b.readString();
	}

	public static final Creator<DataStoreTuple> CREATOR = new Creator<DataStoreTuple>() {

		@Override
		public DataStoreTuple createFromParcel(Parcel source) {
			return new DataStoreTuple(source);
		}

		@Override
		public DataStoreTuple[] newArray(int size) {
			return new DataStoreTuple[size];
		}
	};

}
