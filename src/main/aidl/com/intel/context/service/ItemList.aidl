package com.intel.context.service;
parcelable ItemList;
