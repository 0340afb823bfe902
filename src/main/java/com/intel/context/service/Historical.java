package com.intel.context.service;

import android.os.RemoteException;

/**
 * Wraps the service's historical binder; service errors come back through a CFExceptionContainer
 * and are rethrown here.
 */
public class Historical {
	private IHistoricalBinder binder;
	private CFException genericException;

	public Historical(IHistoricalBinder binder) {
		this.binder = binder;
		this.genericException = new CFException(
				"There was a problem communicating with CAC",
				CFException.Source.CFERROR_SRC_INTERFACE,
				CFException.ErrorCode.CFERROR_INTERNAL);
	}

	/**
	 * Creates a data store which meets the given requirements.
	 * 
	 * 
	 * @param tuple
	 *            Storage requirements in the form of a DataStoreTuple.
	 * 
	 * @return dataSetID The ID of a data set stored in the store.
	 * 
	 * @throws CFException
	 *             thrown if any error occurs
	 * 
	 */
	public String createDataStore(DataStoreTuple tuple) throws CFException {
		if (tuple == null) {
			throw new IllegalArgumentException();
		}
		try {
			CFExceptionContainer temp = new CFExceptionContainer();

			String ret = binder.createDataStore(tuple, temp);
			// A non-empty container means the service reported an error, which takes precedence
			// over the returned value.
			if (!temp.isEmpty()) {
				throw temp.getE();
			}
			return ret;

		} catch (RemoteException e2) {

		}
		// Reached only after a RemoteException; the same exception instance is thrown each time.
		throw genericException;
	}

	/**
	 * Stores Item in a dataStore which has been previously created using a
	 * call to createDataStore()
	 * 
	 * 
	 * @param dataSet
	 *            The identifier of the dataStore in which the item
	 *            should be stored.
	 * 
	 * @param data
	 *            The Item to store.
	 * 
	 * @return result reported by the service
	 */
	public boolean storeData(String dataSet, Item data) throws CFException {
		
		if (dataSet == null || data == null) {
			throw new IllegalArgumentException();
		}
		try {
			CFExceptionContainer temp = new CFExceptionContainer();

			boolean ret = binder.storeData(dataSet, data, temp);
			if (!temp.isEmpty()) {
				throw temp.getE();
			}
			return ret;

		} catch (RemoteException e2) {

		}
		throw genericException;
	}

	/**
	 * Get data that fulfills the conditions of the given query from a data
	 * set which has been previously created using a call to
	 * createDataStore()
	 * 
	 * @param query
	 *            statement specifying conditions that must be fulfilled in
	 *            order to retrieve specified data.
	 * 
	 * @return resultList that contains all items that fulfill the specified
	 *         conditions.
	 */
	public ItemList getStoredData(String query) throws CFException {
		if (query == null) {
			throw new IllegalArgumentException();
		}
		try {
			CFExceptionContainer temp = new CFExceptionContainer();
			ItemList ret = binder.getStoredData(query, temp);
			if (!temp.isEmpty()) {
				throw temp.getE();
			}
			return ret;

		} catch (RemoteException e2) {

		}
		throw genericException;
	}
}
