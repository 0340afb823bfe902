package com.intel.aware.source.location.svc;

public interface ILocFetcher {
	/**
	 * Init the location fetcher module
	 * @param interval The initial retrieve interval
	 */
	void init(int interval);
	
	/**
	 * Update the retrieve interval
	 * @param interval The new retrieve interval
	 */
	void updateInterval(int interval);

	/**
	 * Registers a location data callback
	 * @param cb The callback, 
	 * when retrieve a new location successfully, this callback will be called
	 */
	void registerCallback(IDataCallback cb);
	
	/**
	 * Drops whichever callback is set; cb is not checked.
	 */
	void unregisterCallback(IDataCallback cb);
	
	/**
	 * Exit the service
	 */
	void exit();
}
