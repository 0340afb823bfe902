/*
 * Carries a data set's id string across binder calls: writeToParcel writes only id, and CREATOR
 * rebuilds an instance by reading that one string back through the private Parcel constructor.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies one data set that the service created for a subscription.
 */
public class DataSetIdent implements Parcelable {
	public String id;

	public DataSetIdent(String id) {
		this.id = id;
	}

	/**
	 * Reads the same single string that writeToParcel writes, so any field added here must be read
	 * and written in the same order in both places.
	 */
	private DataSetIdent(Parcel b) {
		id = b.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Creator<DataSetIdent> CREATOR = new Creator<DataSetIdent>() {

		@Override
		public DataSetIdent createFromParcel(Parcel source) {
			return new DataSetIdent(source);
		}

		@Override
		public DataSetIdent[] newArray(int size) {
			return new DataSetIdent[size];
		}
	};
}
