package com.intel.context.service;

import android.os.RemoteException;

public class Subscription {

	ISubscriptionBinder binder;
	CFException genericException;
	
	public Subscription(ISubscriptionBinder binder) {
		this.binder = binder;
		this.genericException = new CFException("There was a problem communicating with CAC",
					CFException.Source.CFERROR_SRC_INTERFACE,
					CFException.ErrorCode.CFERROR_INTERNAL);
	}
	
	/**
	 * Adds an item observer to the list of item observers.
	 * 
	 * @param itemObserver
	 *            The observer to add.
	 * 
	 * @param options
	 *            {@link SubscriptionTuplet} interface holding subscription options determined by
	 *            user.
	 */
	public DataSetIdent addItemObserver(ItemObserver itemObserver,
			SubscriptionTuplet options) throws CFException {
		if (itemObserver == null || options == null) {
			throw new IllegalArgumentException();
		}
		
		// The service needs an identifier to key the subscription.
		if (options.identifier == null) {
			throw new IllegalArgumentException();
		}
		
		// A new wrapper is made on each call, so removal relies on the service matching wrappers
		// by the wrapped observer.
		IItemObserver observer = new ItemObserverWrapper(itemObserver);
		
		try {
			CFExceptionContainer temp = new CFExceptionContainer();
			DataSetIdent ret = binder.addItemObserver(observer,
					options,temp);
			if(!temp.isEmpty()){
				throw temp.getE();
			}
			return ret;
			
		} catch (RemoteException e2) {
			
		}
		// Reached only after a RemoteException.
		throw genericException;
	}

	/**
	 * Removes a certain item observer with all its registrations from the list
	 * of item observers.
	 * 
	 * @param itemObserver
	 *            The observer that should be removed.
	 * 
	 * @return result reported by the service
	 */
	public boolean removeAllItemObservers(ItemObserver itemObserver)
			throws CFException{
		
		if (itemObserver == null) {
			throw new IllegalArgumentException();
		}
		IItemObserver observer = new ItemObserverWrapper(itemObserver);
		
		try {
			CFExceptionContainer temp = new CFExceptionContainer();
			boolean ret  = binder.removeAllItemObservers(observer, temp);
			if(!temp.isEmpty()){
				throw temp.getE();
			}
			return ret;
			
		} catch (RemoteException e2) {
			
		}
		throw genericException;
	}

}
