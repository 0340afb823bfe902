/*
 * Makes a list of Items parcelable: writeToParcel writes the list as a typed list, and CREATOR
 * reads it back through Item.CREATOR into a fresh list, so entries keep their order; count and at
 * give read access.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a query of the historical store returns, in the store's order.
 */
public class ItemList implements Parcelable {
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemList(List<Item> list) {
		// Copies the entries into this object's own list, so later changes to the caller's list do
		// not show here.
		items.addAll(list);
	}

	private ItemList(Parcel b) {
		b.readTypedList(items, Item.CREATOR);
	}

	public int count() {
		return items.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to count() - 1.
	 */
	public Item at(int index) {
		return items.get(index);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(items);
	}

	public static final Creator<ItemList> CREATOR = new Creator<ItemList>() {

		@Override
		public ItemList createFromParcel(Parcel source) {
			return new ItemList(source);
		}

		@Override
		public ItemList[] newArray(int size) {
			return new ItemList[size];
		}
	};
}
