package com.intel.context.service;

import android.os.Binder;

/**
 * Token that an Accessor hands to the service, so that the service can tell when the client's
 * process dies.
 */
public class Dummy extends Binder {
}
