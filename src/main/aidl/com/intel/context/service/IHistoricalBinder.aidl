package com.intel.context.service;

import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

interface IHistoricalBinder {
	String createDataStore(in DataStoreTuple tuple, out CFExceptionContainer error);
	boolean storeData(String dataSet, in Item item, out CFExceptionContainer error);
	ItemList getStoredData(String query, out CFExceptionContainer error);
}
