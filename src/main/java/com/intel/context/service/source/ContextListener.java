package com.intel.context.service.source;

/**
 * Concrete broadcast receiver for context source registration.
 * <p/>
 * This class simply forwards all the real handling of the event to
 * {@link com.intel.context.service.source.GenericContextListener}.
 */
public class ContextListener extends GenericContextListener {
}
