package com.intel.context.service;

import android.os.RemoteException;

/**
 * What a subscriber implements: items of its data sets and the status of its subscription
 * requests. Subscription hands it to the service inside an ItemObserverWrapper.
 */
public interface ItemObserver {
	void itemReceived(Item item) throws RemoteException;

	void subscriptionStatus(DataSetIdent dataSet, CFSubscriptionState state) throws RemoteException;
}
