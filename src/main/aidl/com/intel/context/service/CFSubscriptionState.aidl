package com.intel.context.service;
parcelable CFSubscriptionState;
