package com.intel.context.service;

import com.intel.context.service.IHistoricalBinder;
import com.intel.context.service.IPublisherBinder;
import com.intel.context.service.ISubscriptionBinder;

interface IAccessor {
	void setDummy(IBinder dummy);
	IHistoricalBinder getHistoricalInterface();
	ISubscriptionBinder getSubscriptionInterface();
	IPublisherBinder getPublisherInterface();
}
