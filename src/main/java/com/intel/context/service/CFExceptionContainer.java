package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple wrapper for sending {@link CFException} as a parcelable
 * {@link Parcel} in inter process communication
 */
public class CFExceptionContainer implements Parcelable {

	/**
	 * A fresh container holds a default exception but set is false, so only an exception passed to
	 * setE travels over IPC.
	 */
	public CFExceptionContainer() {
		e = new CFException();
		set = false;
	}

	private CFExceptionContainer(Parcel b) {
		readFromParcel(b);
	}

	/**
	 * After a parcel read, e is null exactly when no exception was sent.
	 */
	public boolean isEmpty() {
		return (e == null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @return the e
	 */
	public CFException getE() {
		return e;
	}

	/**
	 * @param e
	 *            the e to set
	 */
	public void setE(CFException e) {
		if (e == null) {
			set = false;
		} else {
			set = true;
		}
		this.e = e;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A boolean marker precedes the exception; readFromParcel must read in the same order.
		dest.writeValue(new Boolean(set));
		if (set == true) {
			dest.writeValue(e);
		}
	}

	private CFException e;
	private boolean set; /* flag indicating if exception is set */

	public void readFromParcel(Parcel b) {
		set = (Boolean) b.readValue(Boolean.class.getClassLoader());
		if (set == true) {
			e = (CFException) b.readValue(CFException.class.getClassLoader());
		} else {
			e = null;
		}
	}

	public static final Creator<CFExceptionContainer> CREATOR = new Creator<CFExceptionContainer>() {

		@Override
		public CFExceptionContainer createFromParcel(Parcel source) {
			return new CFExceptionContainer(source);
		}

		@Override
		public CFExceptionContainer[] newArray(int size) {
			return new CFExceptionContainer[size];
		}
	};

}
