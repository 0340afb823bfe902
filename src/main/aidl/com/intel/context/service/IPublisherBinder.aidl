package com.intel.context.service;

import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.ISourceAccess;
import com.intel.context.service.Item;

interface IPublisherBinder {
	void RegisterContextSource(String contextType, ISourceAccess source, out CFExceptionContainer error);
	boolean RegisterNewContextSource(String sourceID, String xmlRepresentation, String fileName, out CFExceptionContainer error);
	void publishContextUpdate(in DataSetIdent dataSet, in Item item);
}
