/*
 * Packages a string value with its data set identity, a reference location and three timestamps
 * for passing between processes.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {
	public DataSetIdent dataSet;
	public LocationCoordinate referenceLocation;
	public DateTime referenceTime;
	public DateTime createdTime;
	public DateTime receivedTime;
	public String value;

	private Item(Parcel b) {
		readFromParcel(b);
	}

	public Item() {
	}

	public DateTime getCreatedTime() {
		return createdTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// writeValue tags each object with its type, so a null field is written and read back as
		// null. readFromParcel must read these five values, then the string, in exactly this
		// order.
		dest.writeValue(dataSet);
		dest.writeValue(referenceLocation);
		dest.writeValue(referenceTime);
		dest.writeValue(createdTime);
		dest.writeValue(receivedTime);
		dest.writeString(value);
	}

	private void readFromParcel(Parcel b) {
		// Each readValue is given a class loader that can resolve the class it expects. The cast
		// assumes the writer placed an object of that type at this position.
		dataSet = (DataSetIdent) b.readValue(DataSetIdent.class
				.getClassLoader());
		referenceLocation = (LocationCoordinate) b
				.readValue(LocationCoordinate.class.getClassLoader());
		referenceTime = (DateTime) b.readValue(DateTime.class.getClassLoader());
		createdTime = (DateTime) b.readValue(DateTime.class.getClassLoader());
		receivedTime = (DateTime) b.readValue(DateTime.class.getClassLoader());
		value = b.readString();
	}

	public static final Creator<Item> CREATOR = new Creator<Item>() {

		@Override
		public Item createFromParcel(Parcel source) {
			return new Item(source);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	public String getValue() {
		return value;
	}
}
