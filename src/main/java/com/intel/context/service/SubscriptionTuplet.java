/*
 * Carries a subscription request over binder: the identifier and its JSON options string are
 * written as two strings and read back by the private Parcel constructor that CREATOR calls.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a subscriber asks for: the context identifier and its options, a JSON string.
 */
public class SubscriptionTuplet implements Parcelable {
	public String identifier;
	public String options;

	public SubscriptionTuplet() {
	}

	/**
	 * Must read in writeToParcel's order, identifier first and then options; swapping either side
	 * would swap the two values.
	 */
	private SubscriptionTuplet(Parcel b) {
		identifier = b.readString();
		options = b.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identifier);
		dest.writeString(options);
	}

	public static final Creator<SubscriptionTuplet> CREATOR = new Creator<SubscriptionTuplet>() {

		@Override
		public SubscriptionTuplet createFromParcel(Parcel source) {
			return new SubscriptionTuplet(source);
		}

		@Override
		public SubscriptionTuplet[] newArray(int size) {
			return new SubscriptionTuplet[size];
		}
	};
}
