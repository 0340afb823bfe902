package com.intel.context.service;

import com.intel.context.service.IAccessor;

interface IContextFramework {
	IAccessor getAccessor();
	void cleanAccessor(IAccessor accessor);
}
