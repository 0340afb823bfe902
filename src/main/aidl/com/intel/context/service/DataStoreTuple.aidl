package com.intel.context.service;
parcelable DataStoreTuple;
