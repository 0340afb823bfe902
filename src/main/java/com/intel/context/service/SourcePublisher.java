package com.intel.context.service;

import android.os.RemoteException;
import android.util.Log;

/**
 * Given to a source with each activated data set: publishes the source's items to the service.
 */
public class SourcePublisher {
	private final IPublisherBinder binder;

	public SourcePublisher(IPublisherBinder binder) {
		this.binder = binder;
	}

	public void publishContextUpdate(DataSetIdent dataSet, Item item) {
		try {
			binder.publishContextUpdate(dataSet, item);
		} catch (RemoteException e) {
			Log.e("SourcePublisher", "Failed to publish: " + e.getMessage());
		}
	}
}
