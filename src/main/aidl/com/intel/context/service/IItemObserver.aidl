package com.intel.context.service;

import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;

interface IItemObserver {
	void itemReceived(in Item item);
	void subscriptionStatus(in DataSetIdent dataSet, in CFSubscriptionState state);
}
