package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The reference location an Item may carry.
 */
public class LocationCoordinate implements Parcelable {
	public double longitude;
	public double latitude;

	public LocationCoordinate() {
	}

	private LocationCoordinate(Parcel b) {
		longitude = b.readDouble();
		latitude = b.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
	}

	public static final Creator<LocationCoordinate> CREATOR = new Creator<LocationCoordinate>() {

		@Override
		public LocationCoordinate createFromParcel(Parcel source) {
			return new LocationCoordinate(source);
		}

		@Override
		public LocationCoordinate[] newArray(int size) {
			return new LocationCoordinate[size];
		}
	};
}
