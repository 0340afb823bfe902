/*
 * Has no fields: writeToParcel writes nothing and CREATOR returns a new empty instance without
 * reading the Parcel, so a field added here must be written and read in both places, in the same
 * order.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The reference location an Item may carry.
 */
public class LocationCoordinate implements Parcelable {

	public LocationCoordinate() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<LocationCoordinate> CREATOR = new Creator<LocationCoordinate>() {

		@Override
		public LocationCoordinate createFromParcel(Parcel source) {
			return new LocationCoordinate();
		}

		@Override
		public LocationCoordinate[] newArray(int size) {
			return new LocationCoordinate[size];
		}
	};
}
