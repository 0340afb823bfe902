package com.intel.context.service;

import android.os.RemoteException;

/**
 * Binder side of an ItemObserver. Two wrappers of the same observer are equal, which is how the
 * service finds the registrations that removeAllItemObservers drops.
 */
public class ItemObserverWrapper extends IItemObserver.Stub {
	private final ItemObserver observer;

	public ItemObserverWrapper(ItemObserver observer) {
		this.observer = observer;
	}

	@Override
	public void itemReceived(Item item) throws RemoteException {
		observer.itemReceived(item);
	}

	@Override
	public void subscriptionStatus(DataSetIdent dataSet, CFSubscriptionState state)
			throws RemoteException {
		observer.subscriptionStatus(dataSet, state);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ItemObserverWrapper)
				&& ((ItemObserverWrapper) o).observer == observer;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(observer);
	}
}
