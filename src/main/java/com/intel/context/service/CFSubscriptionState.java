/*
 * Carries a subscription result between processes as a message plus two integer codes, with enums
 * that give names to those codes. writeToParcel and readFromParcel must keep the same order:
 * message, action_code, status_code. The getters turn the stored integers back into enum constants
 * by array index.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CFSubscriptionState implements Parcelable {
	public String message;
	public int action_code;
	public int status_code;

	/**
	 * Each code equals the constant's declaration position, 0 to 11. getActionStatus depends on
	 * this when it indexes values().
	 */
	public enum CFActionStatus {
		ASTATUS_SUBSCRIPTION_OK(0), ASTATUS_SUBSCRIPTION_REMOVED_OK(1), 
		ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK(2), ASTATUS_START_FRAMEWORK_OK(3), 
		ASTATUS_SUBSCRIPTION_ERROR(4),ASTATUS_SUBSCRIPTION_REMOVED_ERROR(5), 
		ASTATUS_SOURCE_NOT_ACTIVATED(6), ASTATUS_ALL_SUBSCRIPTION_REMOVED_ERROR(7), 
		ASTATUS_ACTIVATING_CONTEXT_ERROR(8), ASTATUS_LOADING_CONTEXT_ERROR(9), 
		ASTATUS_IDENTIFIER_NOT_AVAILABLE(10), ASTATUS_UNDEFINED_ACTION_STATUS(11);
		
		private int code;
		
		private CFActionStatus(int c){
			code = c;
		}
		
		public int getCode(){
			return code;
		}
	}
	
	public enum CFActionCode {
		ACODE_ADD_ITEM_OBSERVER(0), ACODE_REMOVE_ITEM_OBSERVER(1), ACODE_REMOVE_ALL_ITEM_OBSERVER(
				2), ACODE_IDENTIFIER_NOT_AVAILABLE(3), ACODE_UNDEFINED_ACTION_CODE(
				4);
		
		private int code;
		
		private CFActionCode(int c){
			code = c;
		}
		
		public int getCode(){
			return code;
		}
	}

	public CFSubscriptionState() {
		message = new String("Empty default message");
		action_code = CFActionCode.ACODE_UNDEFINED_ACTION_CODE.getCode();
		status_code = CFActionStatus.ASTATUS_UNDEFINED_ACTION_STATUS.getCode();
	}

	/**
	 * These defaults are overwritten at once by readFromParcel, which reads all three fields.
	 */
	private CFSubscriptionState(Parcel in) {
		action_code = CFActionCode.ACODE_UNDEFINED_ACTION_CODE.getCode();
		status_code = CFActionStatus.ASTATUS_UNDEFINED_ACTION_STATUS.getCode();
		readFromParcel(in);
	}

	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(message);
		out.writeInt(action_code);
		out.writeInt(status_code);

	}

	private void readFromParcel(Parcel in) {
		message = in.readString();
		action_code = in.readInt();
		status_code = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Indexing works because each code equals its ordinal. For example, action_code 2 yields
	 * ACODE_REMOVE_ALL_ITEM_OBSERVER. A value outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public CFActionCode getActionCode() {
		CFActionCode[] names = CFActionCode.values();
		return names[action_code];
	}

	public CFActionStatus getActionStatus() {
		CFActionStatus[] names = CFActionStatus.values();
		// Same lookup for status: status_code 6 yields ASTATUS_SOURCE_NOT_ACTIVATED, and a value
		// outside 0 to 11 throws.
		return names[status_code];
	}

	public static final Creator<CFSubscriptionState> CREATOR = new Creator<CFSubscriptionState>() {

		@Override
		public CFSubscriptionState createFromParcel(Parcel in) {
			return new CFSubscriptionState(in);
		}

		@Override
		public CFSubscriptionState[] newArray(int size) {
			return new CFSubscriptionState[size];
		}

	};
}
