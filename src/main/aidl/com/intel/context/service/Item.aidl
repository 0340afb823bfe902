package com.intel.context.service;
parcelable Item;
