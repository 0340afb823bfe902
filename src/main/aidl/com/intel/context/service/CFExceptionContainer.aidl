package com.intel.context.service;
parcelable CFExceptionContainer;
