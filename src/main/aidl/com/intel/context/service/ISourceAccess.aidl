package com.intel.context.service;

import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.IPublisherBinder;
import com.intel.context.service.SubscriptionTuplet;

interface ISourceAccess {
	void init();
	boolean activateContext(in SubscriptionTuplet tuplet, in DataSetIdent dataSet, IPublisherBinder publisher, out CFExceptionContainer error);
	boolean deactivateContext(in DataSetIdent dataSet, out CFExceptionContainer error);
	void updateContext();
}
