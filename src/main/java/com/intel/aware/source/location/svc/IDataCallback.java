package com.intel.aware.source.location.svc;

import android.location.Location;

public interface IDataCallback {
	/**
	 * Called when a new location is available
	 * @param location The location data updated
	 */
	void onNewLocation(Location location);
}
